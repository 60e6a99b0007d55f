/*
 * Wraps a REST cloud service for accounts, push-notification devices, device sharing, support
 * requests, firmware checks and in-app messages, plus the firmware dialogs that follow a check.
 * Every request goes through apiCommand: it runs on a new thread, sends JSON to the base URL plus
 * "/api/v3/" plus a command path with the stored access token, and gives the parsed reply or an
 * error object to a CompletionHandler. Login and register replies store tokens in preferences. An
 * automatic firmware check walks a filtered device list one device at a time, with each completion
 * starting the next. That walk keeps its state in static fields: the device list, the update and
 * survey lists, a reply cache, the user's choice and an in-progress flag.
 */
package com.cylevel.ihomecontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class iHomeAPI {
	/**
	 * Read from the "ihome.api.url" system property when set, otherwise the default host; baseURL
	 * uses it whenever staging mode is off.
	 */
	private static final String PRODUCTION_URL 				= System.getProperty("ihome.api.url", "https://www.vendor-cloud.example");
	public static final String STAGING_URL 					= null;
	/**
	 * Also the preset result of every request, so any exception before a reply is parsed still
	 * reaches the caller as {"error": ...}.
	 */
	private static final String IHOME_API_ERROR 			= "iHome Cloud is unreachable at this moment. Please " +
			                                                  "try again. If the problem persists please contact " +
			                                                  "customer support in the Settings section of this app.";
	private static final String SURVEY_URL					= "https://www.vendor-cloud.example/survey/fwupgrade4android/";

	/**
	 * Command paths are appended after "/api/v3/" and end in "/", so an ID can be added as
	 * "share/12/"; apiCommand and errorDescriptionForCommand compare against the login and
	 * register paths exactly.
	 */
	private static final String iHomeAPICommandLogin 				= "login/";
	private static final String iHomeAPICommandRegister 			= "register/";
	private static final String iHomeAPICommandUser 				= "user/";
	private static final String iHomeAPICommandPasswordReset 		= "password/reset/";
	private static final String iHomeAPICommandNotificationDevice 	= "notification/device/";
	private static final String iHomeAPICommandFirmwareCheck 		= "firmware/check/";
	private static final String iHomeAPICommandShare 				= "share/";
	private static final String iHomeAPICommandSupportRequest 		= "support/request/";
	private static final String iHomeAPICommandMessages 			= "messages/";

	/**
	 * Server ID of this device's push-token record; it stays 0 until registerDeviceToken finds or
	 * creates the record, and removeDeviceTokenWithCompletionHandler sends a DELETE only when it
	 * is above 0.
	 */
	private static int notificationDeviceID;

	/**
	 * Set while an automatic check walks the device list; it blocks a second autoCheckFirmware and
	 * tells checkFirmwareUpdateForDevice to omit the serial number and keep the cache.
	 */
	private static boolean autoCheckFirmwareInProgress;
	private static boolean autoCheckFirmwareAlertShowing;
	private static String fwNotificationTitle;
	/**
	 * Reset to None when an automatic check starts; once it becomes Cancel,
	 * checkFirmwareUpdateForDeviceAtIndex stops the walk at its next step.
	 */
	private static FWUpdateUserSelection firmwareUpdateUserSelection;
	private static ArrayList<iHomeDevice> devices;
	/**
	 * Devices that have new firmware but were offline during the automatic check, so no update
	 * could be sent to them.
	 */
	private static ArrayList<iHomeDevice> fwUpdateDevices = new ArrayList<iHomeDevice>();
	/**
	 * Plugs on the versions listed in checkFirmwareUpdateForDevice, collected for the
	 * critical-update dialog in showSurvey.
	 */
	private static ArrayList<iHomeDevice> fwSurveyDevices = new ArrayList<iHomeDevice>();
	/**
	 * Maps "model version" to the JSON text of a firmware-check reply; only automatic checks fill
	 * it, so devices of the same model and version share one request.
	 */
	private static Map<String, String> firmwareDataCache = new HashMap<String, String>();
	public static iHomeDevice newlyAddedAccessory;

	/**
	 * Logged in means only that an access token is stored; the token is not checked against the
	 * server.
	 */
	static boolean isLoggedIn() {
		return HomeCenter.getPreference("accessToken", true) != null;
	}

	/**
	 * Only the password goes through JSON.escapedString; on success apiCommand stores the returned
	 * token before the completion runs.
	 */
	static void login(String email, String password, CompletionHandler completion) {
		apiCommand(iHomeAPICommandLogin,
				   new JSON(String.format("{\"email\": \"%s\", \"password\": \"%s\"}",
						   					email, JSON.escapedString(password))),
			       "POST", completion);
	}

	/**
	 * As with login, only the password is escaped, and a reply holding "token" is stored as the
	 * new session.
	 */
	static void register(String firstName, String lastName, String email, String password, CompletionHandler completion) {
		apiCommand(iHomeAPICommandRegister,
				   new JSON(String.format("{\"first_name\": \"%s\", \"last_name\": \"%s\", \"email\": \"%s\", \"password\": \"%s\"}",
						   					firstName, lastName, email, JSON.escapedString(password))),
				   "POST", completion);
	}

	static void edit(String firstName, String lastName, String email, CompletionHandler completion) {
		apiCommand(iHomeAPICommandUser,
				   new JSON(String.format("{\"first_name\": \"%s\", \"last_name\": \"%s\", \"email\": \"%s\"}", 
						   					firstName, lastName, email)),
				   "PUT", completion);
	}

	/**
	 * False for null or empty input; otherwise the whole text must match the platform's email
	 * pattern.
	 */
	static boolean isValidEmail(CharSequence target) {
		return (!TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches());
	}

	static void accountUserWithCompletionHandler(CompletionHandler completion) {
		apiCommand(iHomeAPICommandUser, null, "GET", completion);
	}

	static void resetPassword(String email, CompletionHandler completion) {
		apiCommand(iHomeAPICommandPasswordReset,
				   new JSON(String.format("{\"email\": \"%s\"}", email)), "POST", completion);
	}

	/**
	 * Lists the server's notification devices first and reuses the record whose token matches,
	 * storing its id. Only when no record matches does it POST a new one with platform "A", and it
	 * keeps that id only if the reply echoes the same token. If the list reply is not an array,
	 * for example an error object, it does nothing.
	 */
	static void registerDeviceToken(final String token) {
		apiCommand(iHomeAPICommandNotificationDevice, null, "GET", new CompletionHandler() {
			@Override
			public void handle(Object data) {
				JSON json = new JSON(data);
				if (json.array != null) {
					for (int i = 0; i < json.length(); i++) {
						JSON dict = new JSON(json.get(i));
						if (dict.getString("token").equals(token)) {
							notificationDeviceID = dict.getInt("id");
							return;
						}
					}

					apiCommand(iHomeAPICommandNotificationDevice,
							   new JSON("{\"platform\": \"A\", \"token\": \"" + token + "\"}"),
							   "POST", new CompletionHandler() {
						@Override
						public void handle(Object data2) {
							JSON dict = new JSON(data2);
							if (dict.getString("token").equals(token)) {
								notificationDeviceID = dict.getInt("id");
							}
						}
					});
				}
			}
		});
	}

	/**
	 * With no known record ID, the completion runs at once on the caller's thread with null;
	 * otherwise it runs later, off the main thread, with the DELETE reply. The stored ID is not
	 * cleared.
	 */
	static void removeDeviceTokenWithCompletionHandler(final CompletionHandler completion) {
		if (notificationDeviceID > 0) {
			apiCommand(String.format("%s%d/", iHomeAPICommandNotificationDevice, notificationDeviceID), null, "DELETE", new CompletionHandler() {
				@Override
				public void handle(Object data) {
					completion.handle(data);
				}
			});
		}
		else completion.handle(null);
	}

	/**
	 * Deletes every notification-device record except this device's own. The DELETE replies are
	 * ignored, so the alert counts requests started, not requests completed: with three records of
	 * which one is ours, it reports "Deleting 2 notification devices ...".
	 */
	static void resetNotificationDevices() {
		apiCommand(iHomeAPICommandNotificationDevice, null, "GET", new CompletionHandler() {
			@Override
			public void handle(Object data) {
				JSON json = new JSON(data);
				int count = 0;
				if (json.array != null) {
					for (int i = 0; i < json.length(); i++) {
						JSON dict = new JSON(json.get(i));
						int ID = dict.getInt("id");
						if (notificationDeviceID != ID) {
							apiCommand(String.format("%s%d/", iHomeAPICommandNotificationDevice,
									   ID), null, "DELETE", new CompletionHandler() {
								@Override
								public void handle(Object data2) {
								}
							});
							count++;
						}
					}

					HomeCenter.alert(null,
									 (count > 0) ? String.format("Deleting %d notification devices ...", count) :
												   "All notification devices already reset");
				}
			}
		});
	}

	static void sharesWithCompletionHandler(CompletionHandler completion) {
		apiCommand(iHomeAPICommandShare, null, "GET", completion);
	}

	/**
	 * Sends {"email": ..., "devices": [ids]}; the ID list becomes a JSON array through JSONArray.
	 */
	static void shareDevicesWithUser(List<String> thngIDs, String email, CompletionHandler completion) {
		JSON json = new JSON(String.format("{\"email\": \"%s\"}", email));
		json.put("devices", new JSONArray(thngIDs));
		apiCommand(iHomeAPICommandShare, json, "POST", completion);
	}

	/**
	 * For shareID 12 the command is "share/12/add/", and the body holds only the devices array.
	 */
	static void updateShareIDAddDevices(int shareID, List<String> thngIDs, CompletionHandler completion) {
		String command = String.format("%s%d/add/", iHomeAPICommandShare, shareID);
		JSON json = new JSON("{}");
		json.put("devices", new JSONArray(thngIDs));
		apiCommand(command, json, "POST", completion);
	}

	static void deleteShareID(int shareID, CompletionHandler completion) {
		String command = String.format("%s%d/", iHomeAPICommandShare, shareID);
		apiCommand(command, null, "DELETE", completion);
	}

	/**
	 * Appends a device list and system info to the user's text before escaping it, so the server
	 * gets one free-text field. The model is always sent as "iSP5".
	 */
	static void submitSupportRequest(String firstName, String lastName, String email, String details, String reason, CompletionHandler completion) {
		details += "\n\n----------- User Devices -----------\n";
		if (HomeCenter.validRemoteDevices != null) {
			for (iHomeDevice device : HomeCenter.validRemoteDevices) {
				details += String.format("Model:%s Name:%s ThngID:%s Connected:%b Owner:%b\n",
										 device.model(), device.name,
										 device.thngID, device.connected, device.isOwner);
			}
		}

		details += "\n----------- System Info ------------\n";
		details += String.format("App Version: \t%s\n", HomeCenter.appVersion());
		details += String.format("Android Version: \t%s\n", HomeCenter.androidVersion());
		details += String.format("Device Model:\t%s\n", HomeCenter.getDeviceName());
		details += String.format("Carrier:     \t%s\n", HomeCenter.carrierName());
		details += "------------------------------------";

		// A reason of the form "a.b" is split into reason and reason_type; "3.1" gives "3" and
		// "1". Any other shape falls back to "0" and "0": "3" gives one part, and "3." also gives
		// one because split drops trailing empty strings.
		String[] r = reason.split("\\.");
		if (r.length != 2) r = new String[] {"0", "0"};
		apiCommand(iHomeAPICommandSupportRequest,
				   new JSON(String.format("{\"first_name\": \"%s\", \"last_name\": \"%s\", \"email\": \"%s\", \"model\": \"iSP5\", " +
						   "\"details\": \"%s\", \"reason\": \"%s\", \"reason_type\": \"%s\"}",
						   firstName, lastName, email, JSON.escapedString(details), r[0], r[1])),
				   "POST", completion);
	}

	private static String baseURL() {
		return HomeCenter.isStagingMode() ? STAGING_URL : PRODUCTION_URL;
	}

	/**
	 * Runs one request on its own new thread, so callers never block. The completion is called
	 * exactly once per request: from this thread, or from the cloud-status callback after an
	 * exception.
	 */
	private static void apiCommand(final String command, final JSON parameters, final String method, final CompletionHandler completion) {
		new Thread(new Runnable() {
			public void run() {
				JSON result = new JSON("{\"error\": \"" + IHOME_API_ERROR + "\"}");
				try {
					// For command "share/12/" the URL is the base plus "/api/v3/share/12/".
					String urlString = String.format("%s/api/v3/%s", baseURL(), command);
					HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
					conn.setRequestProperty("Content-Type", "application/json");
					// The User-Agent carries a fixed build number, 248, followed by the platform's
					// own http.agent value.
					conn.setRequestProperty("User-Agent", String.format("iHomeControl/%d %s",
							248, System.getProperty("http.agent")));

					// The token is read fresh for each request, so a token saved by login is used
					// by every later call.
					String accessToken = HomeCenter.getPreference("accessToken", true);
					if (accessToken != null) {
						conn.setRequestProperty("Authorization", String.format("token %s", accessToken));
					}
					conn.setRequestMethod(method);

					// The body, when there is one, is written before getResponseCode, which sends
					// the request and waits for the reply.
					if (parameters != null) {
						conn.getOutputStream().write(parameters.jsonString().getBytes("UTF-8"));
					}

					int responseCode = conn.getResponseCode();
					// Codes 200 to 206 are read from the normal stream; any other code is read
					// from the error stream, so the server's error JSON still reaches the caller
					// as the result.
					InputStream inputStream = (responseCode >= HttpURLConnection.HTTP_OK &&
											   responseCode <= HttpURLConnection.HTTP_PARTIAL) ?
												 conn.getInputStream() :
												 conn.getErrorStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
					String inputLine;
					StringBuilder response = new StringBuilder();
					while ((inputLine = br.readLine()) != null) {
						response.append(inputLine + "\n");
					}

					br.close();
					result = new JSON(response.toString());
					// Only exact login and register commands with a reply object holding "token"
					// update the stored credentials. All three values are saved before the
					// completion runs.
					if ((command.equals(iHomeAPICommandLogin) ||
						command.equals(iHomeAPICommandRegister)) &&
						result.object != null && result.object.has("token")) {
						HomeCenter.setPreference("accessToken", result.object.getString("token"), true);
						HomeCenter.setPreference("evrythngAPIKey", result.object.getString("everythng_api_key"), true);
						HomeCenter.setPreference("evrythngUserID", result.object.getString("evrythng_user_id"), true);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Without a network the caller gets the no-internet message, and the cloud
					// status is not checked.
					if (!HomeCenter.isNetworkAvailable()) {
						result = new JSON("{\"error\": \"" + HomeCenter.NO_INTERNET_ERROR + "\"}");
					} else {
						// If the cloud is not yet flagged as down, the status is refreshed first
						// and the message is chosen in that callback; the early return stops a
						// second completion call.
						if (!CloudStatusAPI.rackSpaceIsDown()) {
							CloudStatusAPI.updateCloudStatusWithCompletion(new CompletionHandler() {
								@Override
								public void handle(Object data) {
									// The status reply itself is discarded; the caller gets the
									// generic error, or the command-specific text if the refresh
									// now shows the cloud as down.
									data = new JSON("{\"error\": \"" + IHOME_API_ERROR + "\"}");
									if (CloudStatusAPI.rackSpaceIsDown()) {
										data = new JSON("{\"error\": \"" + errorDescriptionForCommand(command) + "\"}");
									}

									completion.handle(data);
								}
							});
							return;
						} else {
							result = new JSON("{\"error\": \"" + errorDescriptionForCommand(command) + "\"}");
						}
					}
				}

				completion.handle(result);
			}
		}).start();
	}

	/**
	 * Login and register get their own outage texts; every other command uses the cloud-status
	 * description.
	 */
	private static String errorDescriptionForCommand(String command) {
		if (command.equals(iHomeAPICommandLogin)) {
			return "Account login is temporarily unavailable while the iHome Control Cloud is reconnecting. We will be back online soon. Please try again in a bit. Thank you for your patience!";
		}
		else if (command.equals(iHomeAPICommandRegister)) {
			return "Account setup is temporarily unavailable while the iHome Control Cloud is reconnecting. We will be back online soon. Please try again in a bit. Thank you for your patience!";
		}

		return CloudStatusAPI.errorDescription();
	}

	/**
	 * With a null device the completion gets null. A manual check also needs the device to be
	 * connected unless it is BPS. The version checked is the pending one if set, else the
	 * installed one.
	 */
	static void checkFirmwareUpdateForDevice(final Context ctx, final iHomeDevice device, final boolean autoMode, final CompletionHandler completion) {
		if (device == null) {
			completion.handle(null);
			return;
		}

		if (!autoMode && !device.isBPS() && !device.connected) {
			HomeCenter.alert(ctx, "The Device is not connected to the cloud.");
			completion.handle(null);
			return;
		}

		String model = device.model();
		String version = (device.pendingFWVer != null) ?
						 device.pendingFWVer : device.firmwareVersion;
		// Keeps only digits and dots, so "v1.2.3b" becomes "1.2.3". SmartMonitor then uses
		// actualFirmwareVersion, or "1.3.4" when that is empty.
		version = version.replaceAll("[^\\d.]", "");
		if (device.deviceType() == DeviceType.SmartMonitor) {
			version = (device.actualFirmwareVersion.length() > 0) ?
					   device.actualFirmwareVersion : "1.3.4";
		}
		JSON params = new JSON(String.format("{\"product\": \"%s\", \"version\": \"%s\"}", model, version));
		// Cache key such as "ISP6 0.2.5"; it ignores the serial number, which only manual checks
		// send.
		final String key = String.format("%s %s", model, version);
		// Outside an automatic check, the request carries the serial number and the cache is
		// emptied, so a manual check always asks the server.
		if (!autoCheckFirmwareInProgress) {
			params = new JSON(String.format("{\"product\": \"%s\", \"version\": \"%s\", \"serial_number\": \"%s\"}",
											model, version, device.serialNumber));
			firmwareDataCache.clear();
		}

		// These plug models on these versions are not checked; in auto mode they are listed for the survey
		if ((version.equals("0.2.5") || version.equals("0.2.8")) &&
			(model.equalsIgnoreCase("isp6") || model.equalsIgnoreCase("isp8") ||
			model.equalsIgnoreCase("isp6x"))) {
			if (!autoMode) HomeCenter.alert(ctx, "Firmware is up to date");
			else fwSurveyDevices.add(device);

			completion.handle(null);
			return;
		}

		// A cached entry is used only if it parses back into an object; otherwise the server is
		// asked.
		JSON data = new JSON(firmwareDataCache.get(key));
		if (data.object != null) {
			firmwareUpdateDevice(ctx, device, data, autoMode, completion);
		} else {
			apiCommand(iHomeAPICommandFirmwareCheck, params, "POST", new CompletionHandler() {
				@Override
				public void handle(Object data) {
					final JSON json = new JSON(data);
					// The reply is handled on the main thread because firmwareUpdateDevice may
					// show alerts.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							// A failed request gives an error object, which is no reply either.
							if (json.object == null || json.error() != null) {
								if (!autoMode) {
									HomeCenter.alert(ctx,
													 "The firmware update could not be completed at this time. Please try again later.");
								}
								completion.handle(null);
							}
							else {
								if (autoMode) firmwareDataCache.put(key, json.jsonString());
								firmwareUpdateDevice(ctx, device, json, autoMode, completion);
							}
						}
					});
				}
			});
		}
	}

	/**
	 * When the reply's "NEW" flag is false, only a manual check alerts: "scheduled" if an update
	 * is pending, else "up to date". In automatic mode a connected non-BPS device is updated at
	 * once, and the completion is passed on. An offline one is queued in fwUpdateDevices, and BPS
	 * devices are skipped. A manual check asks the user with a Cancel/Update dialog.
	 */
	private static void firmwareUpdateDevice(final Context ctx, final iHomeDevice device, final JSON json, final boolean autoMode, final CompletionHandler completion) {
		if (!json.getBoolean("NEW")) {
			if (!autoMode) {
				if (device.pendingFWVer != null) {
					HomeCenter.alert(ctx,
									 "Your device is scheduled for a firmware update. You will be notified when the update is complete.");
				}
				else HomeCenter.alert(ctx, "Firmware is up to date");
			}

			completion.handle(null);
			return;
		}

		if (autoMode) {
			if (!device.isBPS()) {
				if (device.connected) {
					EvrythngAPI.updateDeviceFirmware(device, json, completion);
				} else {
					fwUpdateDevices.add(device);
					completion.handle(null);
				}
			} else completion.handle(null);
		} else {
			HomeCenter.alertWithCompletion(ctx, "New Firmware Version Available",
										   String.format("There is a new firmware version (%s : %s) for " +
												   		 "your iHome device \"%s\". Please update to the latest " +
												   		 "version to ensure best performance.",
										                 json.getString("version"), json.getString("details"),
										                 device.name), "Cancel", "Update",
										                 null, new CompletionHandler() {
																@Override
																public void handle(Object data) {
																	// Stored in the shared field that the automatic walk
																	// also reads, so choosing Cancel here stops a walk
																	// in progress at its next step.
																	firmwareUpdateUserSelection = FWUpdateUserSelectionFromString((String) data);
																	if (firmwareUpdateUserSelection == FWUpdateUserSelection.Update) {
																		EvrythngAPI.updateDeviceFirmware(device, json, new CompletionHandler() {
																			@Override
																			public void handle(Object data) {
																				// A non-null error text means the update request
																				// failed. Otherwise the message depends on the
																				// device: BPS devices are "scheduled", others finish
																				// "in around 20 seconds".
																				String msg = JSON.error(data);
																				HomeCenter.alert(ctx,
																								 (msg != null) ?
																								 "The firmware update could not be completed at this time. Please try again later." :
																								 device.isBPS() ? "Your device is scheduled for a firmware update. You will be notified when the update is complete." :
																												  "Firmware update is in progress and will complete in around 20 seconds. You will be notified when the update is complete.");
																				completion.handle(null);
																			}
																		});
																	} else {
																		completion.handle(null);
																	}
																}
										                 });
		}
	}

	/**
	 * Text starting with "Update" selects Update; any other text, including "Cancel", counts as
	 * Cancel.
	 */
	private static FWUpdateUserSelection FWUpdateUserSelectionFromString(String data) {
		return data.startsWith("Update") ? FWUpdateUserSelection.Update :
			   FWUpdateUserSelection.Cancel;
	}

	/**
	 * Does nothing while a check is running. Until remote devices are loaded it retries every 2
	 * seconds, each retry running on its timer's thread. It then skips devices tagged "Delete" or
	 * "Replaced", resets the result lists and walks the rest from index 0. With no devices left,
	 * the flag stays false and nothing is checked.
	 */
	static void autoCheckFirmware(final Context ctx, final String notificationTitle) {
		if (autoCheckFirmwareInProgress) return;

		if (!HomeCenter.remoteDevicesLoaded) {
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Each retry has its own timer, which ends with its one run.
					timer.cancel();
					autoCheckFirmware(ctx, notificationTitle);
				}
			}, 2000);

			return;
		}

		firmwareUpdateUserSelection = FWUpdateUserSelection.None;
		firmwareDataCache.clear();
		devices = new ArrayList<iHomeDevice>();
		List<String> tagsToSpare = Arrays.asList("Delete", "Replaced");
		for (iHomeDevice device : HomeCenter.validRemoteDevices) {
			boolean spare = false;
			for (String tag : tagsToSpare) {
				if (device.tags.contains(tag)) spare = true;
			}
			if (!spare) devices.add(device);
		}

		if (devices.size() > 0) {
			autoCheckFirmwareInProgress = true;
			autoCheckFirmwareAlertShowing = false;
			fwUpdateDevices = new ArrayList<iHomeDevice>();
			fwSurveyDevices = new ArrayList<iHomeDevice>();
			fwNotificationTitle = notificationTitle;
			checkFirmwareUpdateForDeviceAtIndex(ctx, 0);
		}
	}

	/**
	 * Each device's completion starts the next index, so checks run one after another, never in
	 * parallel. With three devices, indices 0, 1 and 2 are checked, and index 3 clears the flag. A
	 * Cancel choice or a missing list also ends the walk.
	 */
	private static void checkFirmwareUpdateForDeviceAtIndex(final Context ctx, final int index) {
		if (devices == null || index >= devices.size() ||
		    (firmwareUpdateUserSelection == FWUpdateUserSelection.Cancel)) {
			autoCheckFirmwareInProgress = false;
			return;
		}

		checkFirmwareUpdateForDevice(ctx, devices.get(index), true, new CompletionHandler() {
			@Override
			public void handle(Object data) {
				checkFirmwareUpdateForDeviceAtIndex(ctx, index+1);
			}
		});
	}

	/**
	 * A notification title with a non-empty list always answers false, so the notice is shown
	 * again. Otherwise it answers true only if every device has the "Acknowledged" tag; an empty
	 * list answers true.
	 */
	private static boolean allDevicesAcknowledged(ArrayList<iHomeDevice> devices) {
		if (fwNotificationTitle != null && devices.size() > 0) return false;

		boolean acknowledged = true;
		for (int i = 0; i < devices.size(); i++) {
			if (!devices.get(i).tags.contains("Acknowledged")) acknowledged = false;
		}
		return acknowledged;
	}

	/**
	 * The context must be an Activity for the finishing check; no dialog is shown once it is
	 * finishing. Acknowledging tags every queued offline device without waiting for replies, then
	 * moves on to showSurvey.
	 */
	private static void showAcknowledge(final Context ctx) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (((Activity)ctx).isFinishing()) return;
				AlertDialog alert = HomeCenter.buildAlertWithCompletion(ctx,
						"I acknowledge receipt of this notice", null,
						null, "Acknowledge", null, new CompletionHandler() {
							@Override
							public void handle(Object data) {
								for (int i = 0; i < fwUpdateDevices.size(); i++) {
									fwUpdateDevices.get(i).setTagWithCompletionHandler(
											"Acknowledged", new CompletionHandler() {
										@Override
										public void handle(Object data) {
										}
									});
								}
								showSurvey(ctx);
							}
						});
				alert.setIcon(R.drawable.large_check_icon);
				alert.show();
			}
		});
	}

	/**
	 * When nothing needs acknowledging, it just clears the in-progress flag. Otherwise it lists
	 * the survey plugs as numbered, HTML-encoded names in a WebView dialog, and acknowledging tags
	 * them all and clears the flag.
	 */
	private static void showSurvey(final Context ctx) {
		if (allDevicesAcknowledged(fwSurveyDevices)) {
			autoCheckFirmwareInProgress = false;
			return;
		}

		StringBuilder msg = new StringBuilder("There is a CRITICAL firmware update that is required IMMEDIATELY for your plug(s) listed below.<br><br>Failure to update will result in operational issues with these plug(s). Please click on <a href='" + SURVEY_URL + "'>this link</a> for firmware update instructions.<br>");
		int i = 1;
		for (iHomeDevice device : fwSurveyDevices) {
			msg.append(String.format("<br>%d. %s", i,
					device.name != null ? TextUtils.htmlEncode(device.name) : null));
			i++;
		}
		msg.append("<br><br><b>I acknowledge reading this message, and understand the repercussions of not updating my plug(s).</b>");
		final String finalMsg = msg.toString();

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				AlertDialog alert = HomeCenter.buildAlertWithCompletion(ctx,
						"Critical firmware update required", null,
						null, "Acknowledge", null, new CompletionHandler() {
							@Override
							public void handle(Object data) {
								for (int i = 0; i < fwSurveyDevices.size(); i++) {
									fwSurveyDevices.get(i).setTagWithCompletionHandler(
											"Acknowledged", new CompletionHandler() {
										@Override
										public void handle(Object data) {
										}
									});
								}
								autoCheckFirmwareInProgress = false;
							}
						});
				LayoutInflater inflater = LayoutInflater.from(ctx);
				View view = inflater.inflate(R.layout.survey_alert, null);
				WebView webView = (WebView) view.findViewById(R.id.webView1);
				webView.setBackgroundColor(Color.TRANSPARENT);
				// The message is HTML, so the WebView renders the survey link and the bold
				// acknowledgement line.
				webView.loadData(finalMsg, null, null);
				alert.setView(view);
				alert.show();
			}
		});
	}

	/**
	 * Fetches the app list, picks the entry named "iHome Control" with platform "A" (case
	 * ignored), then fetches that app's messages. If several entries match, the last one wins
	 * because the loop does not stop. The completion gets only the first message, or null when a
	 * list is empty or no app matches.
	 */
	public static void getInAppMessage(final CompletionHandler completion) {
		apiCommand(iHomeAPICommandMessages + "apps/", null, "GET", new CompletionHandler() {
			@Override
			public void handle(Object data) {
				JSON messages = new JSON(data);
				if (messages.length() > 0) {
					int app_id = -1;
					for (int i = 0; i < messages.length(); i++) {
						JSON app_details = new JSON(messages.get(i));
						if (app_details.getString("name").equalsIgnoreCase("iHome Control") &&
							app_details.getString("platform").equalsIgnoreCase("A")) {
							app_id = app_details.getInt("id");
						}
					}

					if (app_id < 0) completion.handle(null);
					else {
						apiCommand(iHomeAPICommandMessages + String.format("%d/", app_id), null, "GET", new CompletionHandler() {
							@Override
							public void handle(Object data) {
								JSON merchant_messages = new JSON(data);
								if (merchant_messages.length() > 0) {
									completion.handle(merchant_messages.get(0));
								} else {
									completion.handle(null);
								}
							}
						});
					}
				}
				else {
					completion.handle(null);
				}
			}
		});
	}
}

/*
 * Fetches a status summary over HTTP on a background thread and keeps the results in static fields
 * that the rest of the class reads. The fetch stores an overall status and two component statuses,
 * and collects incident and active-maintenance IDs into a set that flags any ID it has not seen
 * before. The is-down checks, the error text and the colour read those statuses. One-shot flags
 * are armed by setNeedToCheckStatusWithAlert or set from outside, and each needTo… query clears
 * the flag it consumes, so the order of the query calls decides which one sees a flag.
 */
package com.cylevel.ihomecontrol;

import android.graphics.Color;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

class CloudStatusAPI {
	/**
	 * The base URL can be overridden with the "status.api.url" system property, and the fixed
	 * status path is appended to it.
	 */
	private static final String apiUrl=System.getProperty("status.api.url", "https://api.status.io")+"/1.0/status/5a835662fd94f97d486ed109";
	/**
	 * These IDs are matched against the "id" field of the status entries and of the containers
	 * nested in them.
	 */
	private static final String appId="5a835c2a4833457d0b25a81e";
	private static final String rackSpaceId="5a835662fd94f97d486ed118";
	private static final String evtCloudId="5a835ab620d0fe7cd125d2c0";
	/**
	 * This stays null until the first update runs, which is why cloudStatusColor checks for null.
	 */
	private static IncidentStatus cloudStatus;
	private static IncidentStatus evtCloudStatus;
	private static IncidentStatus rackSpaceStatus;
	/**
	 * The set is never cleared, so an ID raises newIncidentFound only the first time any fetch in
	 * this process sees it.
	 */
	private static Set<String> incidentIDs=new HashSet<>();
	private static boolean newIncidentFound;
	/**
	 * needToShowAlert consumes this flag and returns false once for each time it is set.
	 */
	public static boolean skipAlert;
	private static boolean checkStatus;
	private static boolean showAlert;

	static void updateCloudStatusWithCompletion(CompletionHandler completion) {
		// The statuses are reset before the thread starts, so if the request fails or an ID is
		// absent they stay none and the is-down checks return false.
		cloudStatus=IncidentStatus.none;
		evtCloudStatus=IncidentStatus.none;
		rackSpaceStatus=IncidentStatus.none;

		// The completion runs on this worker thread, so callers must move back to the UI thread
		// themselves before touching views.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL url=new URL(apiUrl);
					HttpURLConnection conn=(HttpURLConnection)url.openConnection();
					conn.setRequestProperty("Content-Type", "application/json");
					conn.setRequestMethod("GET");

					//Read response
					int statusCode=conn.getResponseCode();
					InputStream inputStream;
					// Codes 200 through 206 read the body; any other code parses the error body,
					// and if that lacks the expected fields the catch below handles it.
					if (statusCode>=HttpURLConnection.HTTP_OK && statusCode<=HttpURLConnection.HTTP_PARTIAL) {
						inputStream=conn.getInputStream();
					} else {
						inputStream=conn.getErrorStream();
					}
					BufferedReader bufferedReader=new BufferedReader(new InputStreamReader(inputStream));
					StringBuilder stringBuilder=new StringBuilder();
					String output;
					while ((output=bufferedReader.readLine())!=null) {
						stringBuilder.append(output+"\n");
					}
					bufferedReader.close();

					//Check status from response
					JSON jsonStatus=new JSON(stringBuilder.toString());

					// Only the entry whose id equals appId sets cloudStatus, and only its
					// containers are searched for the two component IDs.
					JSON jsonArray=jsonStatus.getJSON("result").getJSON("status");
					for (int i=0;i<jsonArray.length();i++) {
						JSON jsonIncident=new JSON(jsonArray.get(i));
						String id=jsonIncident.getString("id");
						if (id.equals(appId)) {
							int value=jsonIncident.getInt("status_code");
							cloudStatus=IncidentStatus.valueOf(value);

							//Check containers for id and status
							JSON containers=jsonIncident.getJSON("containers");
							for (int j=0; j<containers.length();j++) {
								JSON jsonContainer=new JSON(containers.get(j));
								String containerId=jsonContainer.getString("id");
								if (containerId.equals(evtCloudId)) {
									int valueContainer=jsonContainer.getInt("status_code");
									evtCloudStatus=IncidentStatus.valueOf(valueContainer);
								} else if (containerId.equals(rackSpaceId)) {
									int valueContainer=jsonContainer.getInt("status_code");
									rackSpaceStatus=IncidentStatus.valueOf(valueContainer);
								}
							}
						}
					}

					//Check incidents

					JSON jsonIncidents=jsonStatus.getJSON("result").getJSON("incidents");
					//Add IDs
					for (int i=0;i<jsonIncidents.length();i++) {
						JSON jsonIncident=new JSON(jsonIncidents.get(i));
						String id=jsonIncident.getString("_id");
						if (!incidentIDs.contains(id)) {
							incidentIDs.add(id);
							// This flag stays true until needToShowAlert reports it, even if more
							// fetches run in between.
							newIncidentFound =true;
						}
					}

					JSON jsonMaintenances=jsonStatus.getJSON("result").getJSON("maintenance").getJSON("active");
					//Add IDs
					for (int i=0;i<jsonMaintenances.length();i++) {
						JSON jsonIncident=new JSON(jsonMaintenances.get(i));
						String id=jsonIncident.getString("_id");
						if (!incidentIDs.contains(id)) {
							incidentIDs.add(id);
							newIncidentFound =true;
						}
					}


				} catch (Exception e) {
					e.printStackTrace();
				}
				// The completion is called with null after both success and failure, so it signals
				// that the fetch is finished, not that it succeeded.
				completion.handle(null);
			}
		}).start();
	}

	static boolean cloudIsDown() {
		// A status counts as down only if it is known (not none) and is not operational.
		return cloudStatus!=IncidentStatus.none && cloudStatus!=IncidentStatus.operational;
	}

	static boolean evtCloudIsDown() {
		return evtCloudStatus!=IncidentStatus.none && evtCloudStatus!=IncidentStatus.operational;
	}

	static boolean rackSpaceIsDown() {
		return rackSpaceStatus!=IncidentStatus.none && rackSpaceStatus!=IncidentStatus.operational;
	}

	static String errorDescription() {
		// Returns an empty string whenever the overall status is not down; the maintenance text
		// applies only to plannedMaintenance.
		if (!cloudIsDown()) return "";
		return cloudStatus==IncidentStatus.plannedMaintenance ? "There is an ongoing cloud maintenance. Please click details for maintenance timeframe and expected device functionality during this time." :
				"There is an ongoing cloud incident.You may experience an interruption of service.Please click details for more info about expected device functionality during this time.";
	}

	/**
	 * This arms both checkStatus and showAlert at once.
	 */
	public static void setNeedToCheckStatusWithAlert(boolean showAlert) {
		checkStatus=true;
		CloudStatusAPI.showAlert=showAlert;
	}

	public static boolean needToCheckStatus() {
		if (checkStatus) {
			checkStatus=false;
			return true;
		}
		return false;
	}

	/**
	 * Reading this clears showAlert, whatever the date, so after it runs needToShowAlert sees no
	 * alert; it returns true only while the current time is before the fixed cutoff.
	 */
	public static boolean needToCheckFirmware() {
		if (showAlert) {
			showAlert=false;
			try {
				Date dateLimit=new SimpleDateFormat("dd/MM/yyyy").parse("22/8/2018");
				Date currentDate=new Date();
				if (currentDate.before(dateLimit)) return true;
			} catch (ParseException e) {
				// A parse failure falls through and returns false.
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * skipAlert wins and leaves showAlert untouched: with both set, the first call returns false
	 * and the next call can still return true, provided a new incident was found.
	 */
	public static boolean needToShowAlert() {
		if (skipAlert) {
			skipAlert=false;
			return false;
		}
		if (showAlert) {
			showAlert=false;
			if (newIncidentFound) {
				newIncidentFound=false;
				return true;
			}
		}
		return false;
	}

	public static int cloudStatusColor() {
		// Before any fetch this returns white; none and operational also give white through the
		// default case.
		if (cloudStatus==null) return Color.WHITE;
		switch (cloudStatus) {
			case plannedMaintenance: return Color.parseColor("#00AAF0");
			case degradedPerformance: return Color.parseColor("#FFA837");
			case partialServiceDisruption: return Color.parseColor("#FFA837");
			case serviceDisruption: return Color.parseColor("#C44031");
			case securityEvent: return Color.parseColor("#C44031");
			default: return Color.WHITE;
		}
	}
}

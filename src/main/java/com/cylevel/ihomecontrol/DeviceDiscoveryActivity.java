/*
 * Walks the user through putting one smart device onto the phone's current Wi-Fi network and
 * registering it with the cloud. Wi-Fi scan results are filtered into a pick list, and the phone
 * joins the chosen device's open access point. It then reads an 8-digit pin and hands the network
 * details to the device over HTTP, encrypting them with JavaScript helpers in a hidden WebView.
 * The phone then rejoins the home network and finds the device's new address through ARP lookups,
 * a port-80 sweep and DNS-SD discovery. Finally it reads the device serial, creates or reuses the
 * cloud record and writes the cloud credentials back to the device. The single provState field
 * orders every step: each callback checks it before acting and moves it forward, and
 * BackgroundTask picks its endpoint from it.
 */
package com.cylevel.ihomecontrol;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.cylevel.ihomecontrol.HomeCenter.alertWithCompletion;
import static com.cylevel.ihomecontrol.HomeCenter.allRemoteDevices;
import static com.cylevel.ihomecontrol.HomeCenter.deviceWithSerialNumber;
import static com.cylevel.ihomecontrol.HomeCenter.deviceWithThngID;
import static com.cylevel.ihomecontrol.HomeCenter.getPreference;
import static com.cylevel.ihomecontrol.HomeCenter.isStagingMode;
import static com.cylevel.ihomecontrol.HomeCenter.roundCornersWithColor;
import static com.cylevel.ihomecontrol.HomeCenter.setPreference;
import static com.cylevel.ihomecontrol.HomeCenter.textAlertWithCompletion;
import static com.cylevel.ihomecontrol.HomeCenter.unhideDevice;
import static com.cylevel.ihomecontrol.JSON.escapedString;

/**
 * Expects a "selectedType" string extra. Service discovery runs only between onResume and onPause,
 * while the Wi-Fi receiver stays registered until onDestroy.
 */
public class DeviceDiscoveryActivity extends AnalyticsActivity {

	private final String TAG = DeviceDiscoveryActivity.class.getSimpleName();
	private final String LOCATION_TITLE = "Missing Permission";
	private final String LOCATION_MESSAGE = "App need Location permission in order to setup a new device.";

	/**
	 * Listed in happy-path order. None is the device-picking phase, Success and Error are end
	 * states, and GetDeviceIpAddress becomes NetworkScan once the phone is back on the home
	 * network.
	 */
	private enum SetupState { None, Start, GetPin, SecureSession, Network, GetNetInfo, AckNetInfo, GetDeviceIpAddress, NetworkScan, GetDeviceCreds, AuthThngID, SetDeviceCreds, Success, Error }
	/**
	 * MobileData is set by BackgroundTask when Wi-Fi does not come back in time, and it changes
	 * the text and route that handleError uses.
	 */
	private enum SetupError { None, MobileData };
	
	/**
	 * Read on the main thread, the receiver, worker threads and NSD callbacks. Every step checks
	 * it before acting, so a late callback from an earlier state does nothing.
	 */
	private SetupState provState = SetupState.None;
	private SetupError provError = SetupError.None;
	
	private Button cancelButton, continueButton;
	private ImageView imageViewSpinner;
	private TextView statusTextView;
	private List<ScanResult> iHomeResults;
    private ListView listView;
    /**
     * ipAddress starts from the "device.ip" system property, which is the address the device's own
     * access point is expected to use. ipFoundAction replaces it with the address found on the
     * home network.
     */
    private String selectedType, macAddress, devicePin, wifiPassword, ipAddress = System.getProperty("device.ip", "192.168.10.1"), sessionID, addedThngID;
    private final String devicePort = System.getProperty("device.port", "80");
	private WifiManager wifiManager;
	private WebView webView;
	private WifiConfiguration currentNetwork;
	/**
	 * deviceNetworkId is the config id of the device access point, selectedIdx is -1 while no row
	 * is chosen, and lastResponseCode holds the HTTP status of the latest BackgroundTask request.
	 */
	private int deviceNetworkId, scanCount = 0, securityType, selectedIdx = -1, lastResponseCode = -1;
	/**
	 * debugLog builds up every log line so it can be shown and copied after a failure in staging
	 * mode.
	 */
	private String deviceNetworkSSID, debugLog = "";
	
	/**
	 * A new listener is created on each resume. stopServiceDiscovery must pass the same instance
	 * that started discovery.
	 */
	private NsdManager mNsdManager;
	private NsdManager.DiscoveryListener mDiscoveryListener;

	/**
	 * Requires the fixed SSID prefix, an "ESS" flag in the capabilities string and a match with
	 * the chosen device type.
	 */
	private boolean selectedTypeMatchScanResult(ScanResult s) {
		return s.SSID.startsWith("iHome") && s.capabilities.contains("ESS") && selectedTypeMatchSSID(s.SSID);
	}

	private boolean selectedTypeMatchSSID(String ssid) {
		// Splitting on '/' or space keeps only the first word. For "Door/Window Sensor", parts[0]
		// is "Door", so an SSID matches if it contains the whole type or the fixed prefix followed
		// by "-Door".
		String[] parts = selectedType.split("[/ ]");
		return ssid.contains(selectedType) || ssid.contains("iHome-" + parts[0]);
	}

	/**
	 * Row adapter for the device pick list. It shows each SSID, marks the row at selectedIdx with
	 * a check icon and adds a header only on row 0.
	 */
	class ListAdapter extends ArrayAdapter<Object> {
		public ListAdapter(Context context, List<ScanResult> objects) {
			// Built from an array copy of the list, so reloadData makes a new adapter whenever
			// iHomeResults changes.
			super(context, R.layout.list_item, R.id.textViewTitle, objects.toArray());
		}

		/**
		 * Together with getItemViewType returning the position, every row is its own view type. No
		 * row reuses another position's view, so the header made visible on row 0 never shows up
		 * on other rows.
		 */
		@Override 
		public int getViewTypeCount() {
			return getCount();
		}

		@SuppressWarnings("ConstantConditions")
		@NonNull
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = super.getView(position, convertView, parent);
			RelativeLayout headerLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutHeader);
			TextView headerView = (TextView) convertView.findViewById(R.id.textViewHeader);
			ImageView imageViewLeft = (ImageView) convertView.findViewById(R.id.imageViewLeft);

			if (position == 0) {
				headerLayout.setVisibility(View.VISIBLE);
				headerView.setText("CHOOSE A DEVICE TO SETUP");
			}
			TextView titleView = (TextView) convertView.findViewById(R.id.textViewTitle);
			ScanResult s = (ScanResult) getItem(position);
			titleView.setText(s.SSID);
			imageViewLeft.setBackgroundResource(position == selectedIdx ? R.drawable.check_icon : R.drawable.uncheck_icon);
			// Sets the icon width to its height so the check mark stays square.
			imageViewLeft.getLayoutParams().width = imageViewLeft.getLayoutParams().height;
			
			return convertView;
		}
		
		@Override
		public int getItemViewType(int position) {
			return position;
		}
	}

	/**
	 * One receiver handles both scan results and Wi-Fi connection changes; scanForNewDevices
	 * registers it once for each action.
	 */
	final private BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
        @SuppressWarnings("ConstantConditions")
		@Override
        public void onReceive(Context c, Intent intent) {
        	// Scan results only rebuild the list during picking (state None). Each new scan clears
        	// the selection and greys out Continue until a row is tapped again.
        	if ((provState == SetupState.None) && (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))) {
        		selectedIdx = -1;
				continueButton.setAlpha(0.5f);
				continueButton.setVisibility(View.VISIBLE);
        		
        		List<ScanResult> wifiResults = wifiManager.getScanResults();
        		iHomeResults = new ArrayList<ScanResult>();
        		for (ScanResult s : wifiResults) {
        			if (selectedTypeMatchScanResult(s)) {
        				// The serial was stored under "Serial-" + SSID during an earlier setup. A
        				// device is hidden if that serial maps to a cloud device that is connected
        				// and not tagged "Inactive".
        				iHomeDevice existingDevice = deviceWithSerialNumber(getPreference("Serial-" + s.SSID, true));
						// Add device to list only if it's inactive or not in cloud
        				if (existingDevice == null || !existingDevice.connected || existingDevice.tags.contains("Inactive"))
        					iHomeResults.add(s);
        			}
        		}

				reloadData();
           	}

        	// Reacts to the phone's connection changes in two phases: joining the device access
        	// point after a pick, and rejoining the home network after the device got its Wi-Fi
        	// details.
        	if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
	   			NetworkInfo netInfo = (NetworkInfo) intent
	   					.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (netInfo != null && netInfo.isConnected()) {
					WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
					WifiInfo wifiInfo = wifi.getConnectionInfo();
					log("Network change : " + provState + " => " + wifiInfo.getSSID());
					// Joining the device network in Start records its BSSID, which lookupArpTable
					// later searches for, and starts the pin step.
					if (wifiInfo.getNetworkId() == deviceNetworkId && provState == SetupState.Start) {
						macAddress = wifiInfo.getBSSID();
						configureDevice();
					} else if (currentNetwork != null && currentNetwork.networkId == wifiInfo.getNetworkId()) { 
        				if (provState == SetupState.GetDeviceIpAddress) {
							// Switching to NetworkScan first also makes the port sweep and ARP
							// checks keep running, because they loop only while this state holds.
							provState = SetupState.NetworkScan;
							/* Waits 15 seconds before scanning the network */
							(new Handler()).postDelayed(new Runnable() { @Override public void run() { scanNetworkForIpAddress(); }}, 15000);
        				} else if (provState == SetupState.Start || provState == SetupState.GetPin || 
        						provState == SetupState.SecureSession || provState == SetupState.Network || provState == SetupState.GetNetInfo) {
							// Reached for Start through GetNetInfo, when the phone falls back to
							// the home network before the device has confirmed its network
							// details.
							handleError("Lost connection. Please try again. (If the problem persist, please try to turn of mobile data)");
        				}
					}
				}
        	}
        }
    };
    
    /**
     * Sets up the views and loads the JavaScript helpers into the WebView. Scanning starts only
     * once coarse location is granted on Android 6 and later; refusing it closes the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_discovery);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Used for SSID matching, for the QR-versus-keypad pin choice (types ending in " Sensor")
        // and in messages.
        selectedType = getIntent().getStringExtra("selectedType");

        statusTextView = (TextView) findViewById(R.id.textViewStatus);
		updateStatusText("Searching for " + selectedType + " device in the area...");
        imageViewSpinner = (ImageView) findViewById(R.id.imageViewSpinner);
        imageViewSpinner.setVisibility(View.VISIBLE);
        imageViewSpinner.setBackgroundResource(R.drawable.spinner_animation);
        ((AnimationDrawable) imageViewSpinner.getBackground()).run();
        cancelButton = (Button) findViewById(R.id.buttonCancel);
        roundCornersWithColor(cancelButton, R.color.red);
		// After success the button reads "Continue" and opens a follow-up screen chosen by SSID or
		// device kind. Otherwise it cancels through handleError, which also removes saved device
		// networks. Either way it closes the screen.
		cancelButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (provState == SetupState.Success) {
					iHomeDevice newDevice = deviceWithThngID(addedThngID);
	                if (deviceNetworkSSID.contains("SmartPlug")) {
	                    Intent intent = new Intent(DeviceDiscoveryActivity.this, ServiceTypeActivity.class);
	                    intent.putExtra("thngID", addedThngID);
	                    startActivity(intent);
	                } else if (newDevice.isBPS()) {
	                    Intent intent = new Intent(DeviceDiscoveryActivity.this, BPSSetupResultActivity.class);
	                    intent.putExtra("thngID", addedThngID);
	                    startActivity(intent);
	                }
				} else
					handleError("Canceled.");
				finish();
			}
		});
		
        continueButton = (Button) findViewById(R.id.buttonContinue);
    	// Half alpha marks Continue as inactive until a row is picked; the click handler ignores
    	// taps while selectedIdx is -1.
    	continueButton.setAlpha(0.5f);
        roundCornersWithColor(continueButton, R.color.green);
        continueButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedIdx >= 0)
					addDevice(selectedIdx);
			}
		});
        
        listView = (ListView) this.findViewById(R.id.listView1);
        listView.setVisibility(View.INVISIBLE);
        // Tapping a row only selects it and redraws the check marks; setup starts with Continue.
        listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				continueButton.setAlpha(1f);
				selectedIdx = position;
				reloadData();
			}
		});
        
    	// Loads the page that defines secure_session, generate_shared_secret, encrypt_secure_data
    	// and decrypt_secure_data, which later steps call through evaluateJavascript.
    	webView = (WebView) findViewById(R.id.webView1);
    	WebSettings webSettings = webView.getSettings();
    	webSettings.setJavaScriptEnabled(true);
    	webView.loadUrl("file:///android_asset/js/js.htm");
    	
        /* Android 6 Marshmallow permission for location must be granted */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Request code 101 is the one onRequestPermissionsResult checks before continuing
                // to scan.
                alertWithCompletion(this, LOCATION_TITLE, LOCATION_MESSAGE, "Cancel", "Grant access", null, new CompletionHandler() {

                    @SuppressLint("NewApi")
					@Override
                    public void handle(Object result) {
                        if ("Grant access".equalsIgnoreCase((String) result)) {
                            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 101);
                        } else
                            finish();
                    }
                });
            } else
			    scanForNewDevices();
        } else
			scanForNewDevices();
    }
	 
    /**
     * Finds the saved config for the network the phone is on now, works out its security type,
     * then clears leftover device configs and starts a Wi-Fi scan. With no match for the current
     * network, an error is shown instead.
     */
    void scanForNewDevices() {
		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// currentNetwork is needed later to reconnect, to look up or save the password and to send
		// the SSID. It stays null if no saved config has the current network id.
		List<WifiConfiguration> wifi = wifiManager.getConfiguredNetworks();
		if (wifi != null) {
			for (WifiConfiguration w : wifi) {
				if (w.networkId == wifiInfo.getNetworkId()) {
					currentNetwork = w;
					break;
				}
			}
		}
		// Returns -1 when the current SSID is not among the scan results. If Wi-Fi is on, that is
		// treated as missing location access.
		securityType = getSecurityType();
		if (securityType < 0) {
		    if (!wifiManager.isWifiEnabled()) {
                handleError("Please make sure you are connected to WiFi, and try again.");
            } else {
                // "Open Settings" opens the location-source settings if the network location
                // provider is off or cannot be queried, and the app's own settings page otherwise.
                // The screen finishes whichever button is pressed.
                handleError("Please make sure iHome Control App has access to location, and try again.");
                alertWithCompletion(this, LOCATION_TITLE, LOCATION_MESSAGE, "Cancel", "Open Settings", null, new CompletionHandler() {
                    @Override
                    public void handle(Object result) {
                        if ("Open Settings".equalsIgnoreCase((String) result)) {
                            boolean isNetworkEnabled = false;
                            try {
                                LocationManager locMgr = (LocationManager) getSystemService(LOCATION_SERVICE);
                                isNetworkEnabled = locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                            } catch (Exception ignored) {
                            }
                            if (!isNetworkEnabled)
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            else {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivity(intent);
                            }
                        }
                        finish();
                    }
                });
            }
		}
		else {
			// Removes device access point configs left from earlier attempts without switching
			// networks, so they cannot be rejoined by mistake.
			clearNetworks(false, false);
			registerReceiver(wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			registerReceiver(wifiScanReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
			wifiManager.startScan();
		}
    }
    
    /**
     * Discovery stops here and restarts in onResume, so it is also paused while the QR scanner
     * screen or another activity covers this one.
     */
    @Override
    protected void onPause() {
		stopServiceDiscovery();
    	super.onPause();
    }

    @Override
    protected void onResume() {
    	super.onResume();
		startServiceDiscovery();
    }
    
    /**
     * reset rejoins the saved home network first. error puts the screen into its final Error look
     * with a "Close" button.
     */
    private void clearNetworks(final boolean reset, boolean error) {
    	if (error) {
    		provState = SetupState.Error;
    		imageViewSpinner.setVisibility(View.INVISIBLE);
    		cancelButton.setText("Close");
    	}
    	// The Wi-Fi changes run on a new thread, so this returns at once and the UI changes above
    	// take effect before any reconnect happens.
    	new Thread() {
    		public void run() {
	    	 	// Re-connect to current network
		    	if (currentNetwork != null && reset) {
		    		wifiManager.enableNetwork(currentNetwork.networkId, true);
		    		wifiManager.reconnect();
		    	}
		    	// Every saved network whose SSID matches the selected type is removed, with the
		    	// configuration saved after each removal.
		    	List<WifiConfiguration> inConfiguredList = wifiManager.getConfiguredNetworks();
				if (inConfiguredList != null) {
					for (WifiConfiguration configuredNet : inConfiguredList) {
						if (configuredNet.SSID != null && selectedTypeMatchSSID(configuredNet.SSID)) {
							wifiManager.removeNetwork(configuredNet.networkId);
							wifiManager.saveConfiguration();
						}
					}
				}
    		}
    	}.start();
    }
    
	@Override 
	protected void onDestroy() {
	  super.onDestroy();
    	// The receiver is registered only if scanning actually started, so unregistering may
    	// throw; that is ignored.
    	try { unregisterReceiver(wifiScanReceiver); } catch (Exception e) {}
	}

	/**
	 * Posts to the main looper so it can be called from any thread. It updates the status count
	 * and swaps in a fresh adapter while keeping the scroll position.
	 */
	void reloadData() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
        		int cnt = iHomeResults.size();
        		if (cnt == 0)
        			updateStatusText("Did not find any devices.");
        		else if (cnt == 1)
					updateStatusText("One device found.");
        		else 
        			updateStatusText("Several devices were found.");

				imageViewSpinner.setVisibility(View.INVISIBLE);
        		if (cnt > 0) {
        			// Stores the first visible index and its pixel offset before the adapter is
        			// replaced, and restores them with setSelectionFromTop afterwards.
        			int index = listView.getFirstVisiblePosition();
        			View v = listView.getChildAt(0);
        			int top = (v == null) ? 0 : (v.getTop());

					ListAdapter adapter = new ListAdapter(DeviceDiscoveryActivity.this, iHomeResults);
	   	     	  	listView.setAdapter(adapter);

					listView.setSelectionFromTop(index, top);
					listView.setVisibility(View.VISIBLE);
        		}
            }
        });
	}
	
	/**
	 * Joins the picked device's open access point and enters Start. The receiver then sees the
	 * connection and continues with configureDevice.
	 */
	private void addDevice(final int idx) {
		listView.setVisibility(View.INVISIBLE);
		imageViewSpinner.setVisibility(View.VISIBLE);
		continueButton.setVisibility(View.GONE);

		WifiConfiguration wifiConfig = new WifiConfiguration();
		ScanResult s = iHomeResults.get(idx);
		deviceNetworkSSID = s.SSID;
		// Android keeps configured SSIDs wrapped in double quotes; KeyMgmt NONE marks the network
		// as open.
		wifiConfig.SSID = String.format("\"%s\"", s.SSID);
		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		deviceNetworkId = wifiManager.addNetwork(wifiConfig);
		// addNetwork reports failure as -1; a result of 0 is also refused here.
		if (deviceNetworkId <= 0) {
			handleError("An error occurred. Please select forget network in WiFi settings for this device, and then try again.");
		} else {
			// disconnect, then enableNetwork with true to disable the other networks, a 500 ms
			// pause on this thread and reconnect, so the phone moves to the device network.
			wifiManager.disconnect();
			wifiManager.enableNetwork(deviceNetworkId, true);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			wifiManager.reconnect();
			// Set after the reconnect request. The receiver only acts on the device network while
			// the state is Start.
			provState = SetupState.Start;
			updateStatusText("Setting up \"" + deviceNetworkSSID + "\"...");
		}
	}
		
    /**
     * Accepts HTTP 200 through 206. BackgroundTask uses it to choose between the body and error
     * stream, and processResult uses it as a fallback when the body has no known key.
     */
    private boolean isValidResponseCode() {
        return lastResponseCode >= HttpURLConnection.HTTP_OK && lastResponseCode <= HttpURLConnection.HTTP_PARTIAL;
    }
    
    // ========================================
    // ============ SETUP PROCESS =============

	private void setupNetwork(final String secureSession) {
		// The whole secure-session response goes to generate_shared_secret. A "msg" starting with
		// "Success" means the pin matched, and only then are the Wi-Fi details encrypted and
		// posted in state Network.
		webView.evaluateJavascript("generate_shared_secret(JSON.stringify(" + new JSON(secureSession).jsonString() + "))", new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String result) {
				JSON json = new JSON(stripResultString(result));
				if (json.getString("msg").startsWith("Success")) {
					webView.evaluateJavascript("encrypt_secure_data(JSON.stringify(" + wifiJsonString() + "))", new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String encrypt) {
							new BackgroundTask().execute(stripResultString(encrypt));
						}
					});
				} else
					handleError("Incorrect Pin. Please try again.");
			}
		});
	}

	/**
	 * evaluateJavascript returns results as a JSON string literal. Unescaping \" and dropping the
	 * outer quotes turns "{\"msg\":\"Success\"}" into {"msg":"Success"}. The raw result is logged
	 * as well.
	 */
	private String stripResultString(String str) {
		log("result = " + str);
		return str.replace("\\\"", "\"").replaceAll("^\"|\"$", "");
	}

    /**
     * Handles the decrypted or plain device reply. In Network state only "success" counts;
     * otherwise the keys are checked in this order: "configured", "success", "serial_no". A bare
     * 2xx status is then accepted for SetDeviceCreds and AckNetInfo, and anything else is an
     * error.
     */
    private void processResult(String result) {
    	JSON json = new JSON(stripResultString(result));
    	// After the network details are accepted, a GET to net-info follows; the argument is not
    	// read for GET requests.
    	if (provState == SetupState.Network) {
    		if (json.has("success")) {
    			provState = SetupState.GetNetInfo;
    			new BackgroundTask().execute(result);
    		} else {
    			handleError("An error occurred. Please reset device and try again.");
    		}
    	} else if (json.has("configured")) {
    		provState = SetupState.AckNetInfo;

    		String postData = "{\"prov_client_ack\":1}";
    		final JSON ackJSON = new JSON(postData);
    		webView.evaluateJavascript("encrypt_secure_data(JSON.stringify(" + ackJSON.jsonString() + "))", new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String result) {
					new BackgroundTask().execute(stripResultString(result));
				}
			});
    	} else if (json.has("success")) {
    		// An acknowledged net-info sends the phone back to the home network and drops the
    		// device configs. The receiver then moves on to NetworkScan.
    		if (provState == SetupState.AckNetInfo) {
    			provState = SetupState.GetDeviceIpAddress;
    			updateStatusText("Verifying device connection...");
    			clearNetworks(true, false);
    		} else if (provState == SetupState.SetDeviceCreds) {
    			notifySuccess();
    		}
    	} else if (json.has("serial_no")) {
   			// Only the device-creds GET, which starts from ipFoundAction, may move on to the
   			// cloud.
   			if (provState == SetupState.GetDeviceCreds) {
				provState = SetupState.AuthThngID;
				updateStatusText("Connecting device to Cloud...");
   				String serialNo = json.getString("serial_no");
	        	// Saved so a later scan can hide this access point once the serial maps to a
	        	// connected cloud device.
	        	setPreference("Serial-" + deviceNetworkSSID, serialNo, true);
    			// A serial already in the cloud reuses that record. Otherwise a new one is
    			// created, and setDeviceCreds is called for it once created.
    			iHomeDevice existingDevice = deviceWithSerialNumber(serialNo);
    			if (existingDevice != null) {
    				/* Device is already in cloud */
    				log("Device name: " + existingDevice.name);
    				setDeviceCreds(existingDevice);
    			} else {
					// An empty model falls back to one model for SSIDs containing "SmartPlug" and
					// another for all other SSIDs.
					String model = json.getString("model");
					if (model.length() == 0)
						model = deviceNetworkSSID.contains("SmartPlug") ? "iSP5" : "iSS50";
    				addNewDevice(serialNo, model);
    			}
    		}
    	} else if (provState == SetupState.SetDeviceCreds && isValidResponseCode()) {
    		notifySuccess();
		} else if (provState == SetupState.AckNetInfo && isValidResponseCode()) {
			provState = SetupState.GetDeviceIpAddress;
			updateStatusText("Verifying device connection...");
			clearNetworks(true, false);
		} else {
    		// Also reached for "success" or "serial_no" replies that arrive in a state they do not
    		// belong to.
    		handleError("An error occurred. Please try again.");
    	}
    }

	/**
	 * Unhides the new device in the account, then shows success or opens the sensor result screen,
	 * and clears the "Delete" tag. A "factoryreset" property update to "0" is sent alongside
	 * without waiting.
	 */
	private void notifySuccess() {
        final iHomeDevice device = deviceWithThngID(addedThngID);
        // Published through a static field so other screens can pick up the device just added.
        iHomeAPI.newlyAddedAccessory = device;
		// The completion may run off the main thread, so the state change and UI updates are
		// posted to the main looper.
		unhideDevice(device, new CompletionHandler() {
        	@Override
			public void handle(Object result) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        provState = SetupState.Success;
                        if (device.isBPS()) {
                            Intent intent = new Intent(DeviceDiscoveryActivity.this, BPSSetupResultActivity.class);
                            intent.putExtra("thngID", addedThngID);
                            startActivity(intent);
                            finish();
                        } else {
                            updateStatusText("Device was added successfully.");
                            imageViewSpinner.setVisibility(View.INVISIBLE);
                            cancelButton.setText("Continue");
                        }
                        // One model also gets an alert that it will update its firmware and reboot
                        // within five minutes.
                        if (device.model().equalsIgnoreCase("iSP100")) {
                            HomeCenter.alert(DeviceDiscoveryActivity.this, "Setup successful! Within the next 5 minutes your " + selectedType
                                    + " will automatically update to the latest firmware and then reboot as a result of the update process. We appreciate your patience.");
                        }
                    }
                });
				
				device.unsetTagWithCompletionHandler("Delete", new CompletionHandler() {
		        	@Override
					public void handle(Object result) {}
				});
			}
        });
        
		EvrythngAPI.updateDeviceProperty(device, "factoryreset", "0", new CompletionHandler() {
			@Override
			public void handle(Object result) {
			}
		});
	}
	
	/**
	 * Records addedThngID, fetches a per-device API key from the cloud and sends the key and thing
	 * id to the device's device-creds endpoint in state SetDeviceCreds.
	 */
	private void setDeviceCreds(final iHomeDevice device) {
		addedThngID = device.thngID;
		EvrythngAPI.authThngID(device.thngID, new CompletionHandler() {
			@Override
			public void handle(Object result) {
				JSON json = new JSON(result);
				if (json.has("thngApiKey")) {
					String thngApiKey = json.getString("thngApiKey");
					provState = SetupState.SetDeviceCreds;
					// Both values are inserted as they are with String.format, without escaping.
					final JSON cloudJsonResponse = new JSON(String.format("{\"evrythng.api_key\": \"%s\", \"evrythng.thng_id\": \"%s\"}", thngApiKey, device.thngID));
					// SSIDs containing "SmartPlug" get the credentials as plain JSON; other
					// devices get them encrypted through the WebView.
					if (deviceNetworkSSID.contains("SmartPlug"))
						new BackgroundTask().execute(cloudJsonResponse.jsonString());
					else
						runOnUiThread(new Runnable() {
							// The cloud callback may run off the main thread, and
							// evaluateJavascript must be called on the WebView's thread.
							@Override
							public void run() {
								webView.evaluateJavascript("encrypt_secure_data(JSON.stringify(" + cloudJsonResponse.jsonString() + "))", new ValueCallback<String>() {
									@Override
									public void onReceiveValue(String result) {
										new BackgroundTask().execute(stripResultString(result));
									}
								});
							}
						});
				} else
					handleError("Error connecting to cloud. Please try again.");
			}
		});
	}

	/**
	 * Matches the reported model case-insensitively against a fixed list and uses the list's
	 * spelling. It creates a cloud record named "<kind> <model>" and then sends credentials.
	 */
	private void addNewDevice(final String serialNo, String model) {
		String[] models = {"iSP5", "iSP6", "iSP8", "iSP100", "iSS50", "iSP6X", "iSB01", "iSB02", "iSB04"};
		boolean found = false;
		for (String m : models) {
			if (m.equalsIgnoreCase(model)) {
				model = m;
				found = true;
			}
		}
		// Any model not in the list stops setup here, before anything is created in the cloud.
		if (!found) {
			handleError("Device model " + model + " is not supported.");
		} else {
			String productId = EvrythngAPI.productIDWithModel(model);
			DeviceType type = iHomeDevice.deviceTypeByModel(model);
			// The kind prefix comes from the device type: monitor, motion, leak, or door/window
			// sensor, and plug for everything else.
			String name = type == DeviceType.SmartMonitor ? "Smart Monitor " : "Smart Plug ";
			if (type == DeviceType.MotionBPS)
				name = "Motion Sensor ";
			else if (type == DeviceType.LeakBPS)
				name = "Leak Sensor ";
			else if (type == DeviceType.DoorBPS)
				name = "Door/Window Sensor ";
			EvrythngAPI.addDevice(name + model, productId, serialNo, new CompletionHandler() {
				@Override
				public void handle(Object result) {
					JSON json = new JSON(result);
					if (json.error() != null) {
						handleError("Error connecting to cloud. Please try again.");
					} else {
						iHomeDevice device = new iHomeDevice(json);
						// Added to the shared device list before credentials are sent;
						// notifySuccess later looks the device up by addedThngID.
						allRemoteDevices.add(device);
						setDeviceCreds(device);
					}
				}
			});
		}
	}
	
	/**
	 * Logs the message, then on the UI thread always resets the screen to Error and rejoins the
	 * home network. Failures past the pin step go to the result screen; earlier failures or a lost
	 * connection stay on this screen with a message.
	 */
	private void handleError(final String err) {
		log("Error: " + err);
		runOnUiThread (new Runnable() {
		  public void run() {
			  	// True only from SecureSession onward, when the device may already have received
			  	// data.
			  	Boolean afterStart = provState != SetupState.None && provState != SetupState.Start && provState != SetupState.GetPin;
			  	clearNetworks(true, true);
			  	// A MobileData failure stays on this screen even after the pin step, so the user
			  	// can turn mobile data off and retry.
			  	if (afterStart && provError == SetupError.None) {
	               	// Clears the saved password for the home network so the next attempt prompts
	               	// for it again.
	               	if (currentNetwork != null)
	               		setPreference(currentNetwork.SSID, null, true);
	               	// In staging mode the collected debugLog is shown first, with a button that
	               	// copies it before moving on.
	               	if (HomeCenter.isStagingMode()) {
						alertWithCompletion(DeviceDiscoveryActivity.this, "Log", debugLog, null, "Copy to clipboard", null, new CompletionHandler() {
							@Override
							public void handle(Object o) {
								ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
								ClipData clip = ClipData.newPlainText("Log", debugLog);
								clipboard.setPrimaryClip(clip);
								startActivity(new Intent(DeviceDiscoveryActivity.this, BPSSetupResultActivity.class));
								finish();
							}
						});
					} else {
						startActivity(new Intent(DeviceDiscoveryActivity.this, BPSSetupResultActivity.class));
						finish();
					}
	            } else {
					if (provError == SetupError.MobileData)
						updateStatusText("Lost connection. Please turn off Mobile Data and try again.");
					else
                    	updateStatusText(err);
                	continueButton.setVisibility(View.GONE);
	            }
		  }
		});
	}

	/**
	 * Runs only from Start and moves to GetPin at once, so repeated connection broadcasts do not
	 * open a second prompt.
	 */
	private void configureDevice() {
		if (provState == SetupState.Start) {
			provState = SetupState.GetPin;
			
            // Types ending in " Sensor" read the pin from a QR code, and the result comes back in
            // onActivityResult; other types enter it on a number pad.
            if (selectedType.endsWith(" Sensor")) {
            	Intent intent = new Intent(this, QRScannerActivity.class);
            	intent.putExtra("selectedType", selectedType);
            	startActivityForResult(intent, 101);
            } else
				textAlertWithCompletion(this, "Add Device", "Please enter " + deviceNetworkSSID + " 8 digits pin:", InputType.TYPE_CLASS_NUMBER, "Continue", new CompletionHandler() {

					@Override
					public void handle(Object result) {
						processDevicePin((String) result);
					}
				});
		}
	}

	/**
	 * null means the user cancelled. Non-digits are stripped before the length check, so
	 * "1234-5678" becomes "12345678" and passes.
	 */
	private void processDevicePin(String pin) {
		devicePin = pin;
		if (devicePin == null)
			handleError("Canceled.");
		else {
			devicePin = devicePin.replaceAll("[^\\d]", "");
			if (devicePin.length() != 8) {
				handleError("Pin is invalid. Please try again.");
			} else {
				getWifiPassword();
			}
		}
	}

	private void getWifiPassword() {
		// Logs only a masked pin, with each digit replaced by '*'.
		log("pin: " + devicePin.replaceAll("\\d", "*"));
		if (currentNetwork == null)
			handleError("An error occurred. Please try again. (Wifi)");
		else {
			// The password is stored under the quoted SSID. Open networks (security 0) skip it; a
			// stored non-empty password is used without asking.
			wifiPassword = getPreference(currentNetwork.SSID, true);
			if (securityType == 0)
				startProvisioning();
			else if (wifiPassword == null || wifiPassword.length() <= 0)
				textAlertWithCompletion(this, "Wi-Fi password", "Please enter " + currentNetwork.SSID + " password:",  InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "Continue", new CompletionHandler() {

					@Override
					public void handle(Object result) {
						wifiPassword = (String) result;
						if (wifiPassword == null)
							handleError("Canceled.");
						else if (wifiPassword.length() == 0)
							handleError("Password is invalid. Please try again.");
						else {
							setPreference(currentNetwork.SSID, wifiPassword, true);
							startProvisioning();
						}
					}
				});
			else
				startProvisioning();
		}
	}
	
	/**
	 * Moves to SecureSession and asks the JavaScript helper to build the session request from the
	 * pin; the stripped result is posted to /prov/secure-session.
	 */
	private void startProvisioning() {
		provState = SetupState.SecureSession;
		webView.evaluateJavascript("secure_session(\"" + devicePin + "\")", new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String result) {
				new BackgroundTask().execute(stripResultString(result));
			}
		});
	}
    
    private String wifiJsonString() {

        // The network name is sent without the quotes Android keeps around it.
        String ssid = currentNetwork.SSID.replaceAll("^\"|\"$", "");
        JSON json;
        // Open networks send only ssid and security 0; others also send the password as "key",
        // with both strings escaped.
        if (securityType != 0) 
        	json = new JSON(String.format("{\"ssid\": \"%s\", \"security\": %d, \"key\": \"%s\"}", 
        		escapedString(ssid), securityType, escapedString(wifiPassword)));
        else
        	json = new JSON(String.format("{\"ssid\": \"%s\", \"security\": 0}", escapedString(ssid)));
        return json.jsonString();
    }
    
    /**
     * Looks up the current SSID (quotes removed) in the latest scan results. The "WPA2" check must
     * come before "WPA", since "WPA" also matches WPA2 capability strings.
     */
    private int getSecurityType() {
        if (currentNetwork != null && currentNetwork.SSID != null) {
            List<ScanResult> scanResults = wifiManager.getScanResults();
			String SSID = currentNetwork.SSID.replaceAll("^\"|\"$", "");
            for (ScanResult s : scanResults) {
                String capabilities = s.capabilities;
                if (SSID.equals(s.SSID)) {
                	log(s.SSID + " capabilities : " + capabilities);
					if (capabilities.contains("WPA2"))
                        return 4;
                    if (capabilities.contains("WPA"))
                        return 5;
                    if (capabilities.contains("WEP"))
                        return 1;
                    // A matching network with none of the three markers is treated as open.
                    return 0;
                }
            }
        }
    	// -1 when there is no current network or its SSID is not in the scan results;
    	// scanForNewDevices then shows an error.
    	return -1;
    }
    
    /**
     * Runs on its own thread and stops at the first ARP check that finds the state has left
     * NetworkScan. If the device is still missing after two sweeps and two 5-second waits,
     * non-sensor users are asked to power-cycle it and a final 20-second grace period follows.
     */
    private void scanNetworkForIpAddress() {
		/*
		 * Check the ARP table around two network scans (forward, then backward),
		 * waiting 5 seconds between attempts.
		 */
		(new Thread(new Runnable() { 
			@Override 
			public void run() {
				if (lookupArpTable())
					return;
				scanNetwork(1);
				if (lookupArpTable())
					return;
				try { Thread.sleep(5000); } catch (InterruptedException ignored) { }
				if (lookupArpTable())
					return;
				scanNetwork(2);
				if (lookupArpTable())
					return;
				try { Thread.sleep(5000); } catch (InterruptedException ignored) { }
				if (!lookupArpTable()) {
					
					// Sensors skip the power-cycle prompt and go straight to the grace period,
					// during which service discovery can still find them.
					if (selectedType.endsWith(" Sensor")) {
						finalizeNetworkScan();
					} else
						alertWithCompletion(DeviceDiscoveryActivity.this, null, String.format("Please remove the %s from power outlet, and then put it back in. Press OK to continue.", selectedType), null, "OK", null, new CompletionHandler() {
	
							@Override
							public void handle(Object result) {
								finalizeNetworkScan();
							}
						});
				}
			}
		})).start();
    }
    
    /**
     * Gives other discovery 20 seconds more. If the state is still NetworkScan afterwards, setup
     * fails.
     */
    private void finalizeNetworkScan() {
    	(new Thread(new Runnable() {
			
			@Override
			public void run() {
				try { Thread.sleep(20000); } catch (InterruptedException ignored) { }
				if (provState == SetupState.NetworkScan) {
					handleError("Couldn't verify device connection, please try again.");
				}
			}
		})).start();
	}

	/**
	 * Probes every host address on the subnet with a 10 ms TCP connect to port 80, so that their
	 * MAC addresses show up in the ARP table. Method 1 counts up from the base address and method
	 * 2 counts down.
	 */
	private void scanNetwork(int method) {
		DhcpInfo wifiDhcpInfo = wifiManager.getDhcpInfo();
		// Both DHCP values come back from ipToLong with the first octet as the top byte.
		long gatewayIp = ipToLong(wifiDhcpInfo.gateway);
		long subNetMaskIp = ipToLong(wifiDhcpInfo.netmask);
		long baseIp = subNetMaskIp & gatewayIp;
		long rangeMask = ~subNetMaskIp & 0xFFFF;

		/* Netmask unknown: derive the range from the interface prefix length */
		if (subNetMaskIp == 0) {
			// If there is more than one IPv4 address, the last one processed sets the range.
			long ipAddrLong = ipToLong(wifiDhcpInfo.ipAddress);
			try {
				NetworkInterface networkInterface = NetworkInterface.getByInetAddress(InetAddress.
						getByName(longToIpString(ipAddrLong)));
				for (InterfaceAddress ia : networkInterface.getInterfaceAddresses()) {
					if (!(ia.getAddress() instanceof Inet4Address)) continue;
					/* networkPrefixLength holds value for # of subnet ones */
					short networkPrefixLength = ia.getNetworkPrefixLength();
					// lower is the number of host bits. For a /24 it is 8: the base becomes
					// network + 1, the highest host 255 - 1 = 254, and rangeMask = 253.
					int lower = 32 - networkPrefixLength;
					// /31 and /32 have no network or broadcast address to skip, so the plain
					// network and top address are used.
					if (networkPrefixLength < 31) {
						baseIp = (((ipAddrLong >> lower) << lower)) + 1;
						long highestIp = baseIp | ((1 << lower) - 1);
						highestIp -= 1;
						rangeMask = highestIp - baseIp;
					} else {
						baseIp = ((ipAddrLong >> lower) << lower);
						long highestIp = baseIp | ((1 << lower) - 1);
						rangeMask = highestIp - baseIp;
					}
				}
			} catch (Exception ignored) { }
		}
		// The state check ends the sweep as soon as another path finds the device.
		for (long lpAdd = 1; lpAdd < rangeMask && provState == SetupState.NetworkScan; ++lpAdd) {
			try {
		       // Method 1 gives base+1, base+2, and so on; method 2 gives base+rangeMask-1
		       // downward.
		       String ip = longToIpString(baseIp + (method == 1 ? lpAdd : rangeMask - lpAdd));
		       Socket sock = new Socket();
		       sock.connect(new InetSocketAddress(InetAddress.getByName(ip), 80), 10);
		       sock.close();
		   } catch (Exception ignored) { }
		}
    }

	/**
	 * Reads the kernel ARP table looking for the BSSID recorded when the phone joined the device
	 * access point. Each call adds one to scanCount and logs the row count and highest address
	 * seen.
	 */
	private boolean lookupArpTable() {
		++scanCount;
		long maxIp = 0;
		int count = 0;

		try {
			BufferedReader br = new BufferedReader(new FileReader("/proc/net/arp"));
			String line;
			while ((line = br.readLine()) != null) {
				String[] arp = line.split("\\s+");
				// The header row does not split into four dotted parts, so it converts to 0 and
				// never raises maxIp.
				long ip = ipStringToLong(arp[0]);
				if (ip > maxIp)
					maxIp = ip;
				++count;
				if (line.contains(macAddress))  {
					log("ARP IP found : " + arp[0]);
					// Sensor types only log the match; their address has to come from service
					// discovery.
					if (!selectedType.endsWith(" Sensor"))
						ipFoundAction(arp[0]);
				}
			}
			log(String.format("Network scan #%d count = %d max = %s", scanCount, count, longToIpString(maxIp)));
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns true once provState has left NetworkScan, whether from this call, an NSD hit or
		// an error.
		return provState != SetupState.NetworkScan;
	}

	/**
	 * Only a service whose name equals the device access point SSID is resolved, and its host
	 * address is passed to ipFoundAction. Resolve failures are ignored.
	 */
	private void nsdServiceFoundAction(NsdServiceInfo service) {
		log(service.getServiceName() + " " + deviceNetworkSSID);

		if (service.getServiceName().equals(deviceNetworkSSID)) {
			log("=====> " + deviceNetworkSSID + " : " + provState);
			// Service found, resolve it to learn its IP
			mNsdManager.resolveService(service, new NsdManager.ResolveListener() {

				@Override
				public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) { }

				@Override
				public void onServiceResolved(NsdServiceInfo serviceInfo) {
					ipFoundAction(serviceInfo.getHost().getHostAddress());
				}
			});
		}
	}

	/**
	 * Synchronized because the ARP thread and the NSD resolve callback can both report an address.
	 * The first call moves the state to GetDeviceCreds, so a second call fails the check and does
	 * nothing.
	 */
	private synchronized void ipFoundAction(String ip) {
		log("=====> ipFoundAction : " + ip + " provState = " + provState);

		// AckNetInfo is accepted too, so discovery can move setup on even when the ack reply was
		// unparsable or has not arrived yet.
		if ((provState == SetupState.AckNetInfo) || (provState == SetupState.GetDeviceIpAddress) || (provState == SetupState.NetworkScan)) {
			provState = SetupState.GetDeviceCreds;
			ipAddress = ip;
			new BackgroundTask().execute();
			stopServiceDiscovery();
		}
	}

	/**
	 * Dotted text to a number with the first part as the most significant byte; anything without
	 * exactly four parts gives 0.
	 */
	private long ipStringToLong(String ipString) {
		String[] ipNums = ipString.split("\\.");
		if (ipNums.length == 4)
			return Long.parseLong(ipNums[0]) * 256 * 256 * 256 + 
			Long.parseLong(ipNums[1]) * 256 * 256 +
			Long.parseLong(ipNums[2]) * 256 + Long.parseLong(ipNums[3]);
		return 0;
	}

	/**
	 * DhcpInfo keeps the first octet in the lowest byte. The bytes are read low to high and
	 * printed in that order as hex, so 0x04030201 becomes "01020304", which parses to 0x01020304.
	 */
	private long ipToLong(int ipAddress) {
		int ip = ipAddress;
		byte[] b = new byte[4];
		for (int k = 0; k < 4; ++k) {
			b[k] = (byte)(ip & 255);
			ip >>>= 8;
		}
		return Long.parseLong(String.format("%02X%02X%02X%02X", b[0], b[1], b[2], b[3]), 16);
	}

	/**
	 * Prints the four bytes from most to least significant, so 0x01020304 gives the octets 1, 2, 3
	 * and 4 joined by dots.
	 */
	private String longToIpString(long ip) {
		return 	((ip >> 24) & 0xFF) + "." + 
				((ip >> 16) & 0xFF) + "." + 
				((ip >> 8) & 0xFF) + "." + 
				(ip & 0xFF);
	}

	/**
	 * Starts DNS-SD browsing for "_hap._tcp." services. Each found service goes to
	 * nsdServiceFoundAction, which looks for one named after the device access point.
	 */
	private void startServiceDiscovery() {
		mNsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);

		mDiscoveryListener =
				new NsdManager.DiscoveryListener() {
					@Override
					public void onDiscoveryStarted(String regType) {
						log("onDiscoveryStarted");
					}

					@Override
					public void onServiceFound(NsdServiceInfo service) {
						nsdServiceFoundAction(service);
					}

					@Override
					public void onServiceLost(NsdServiceInfo service) {
						log("onServiceLost");
					}

					@Override
					public void onDiscoveryStopped(String serviceType) {
						log("onDiscoveryStopped");
						// A discovery started since then keeps its manager.
						if (mDiscoveryListener == this)
							mNsdManager = null;
					}

					@Override
					public void onStartDiscoveryFailed(String serviceType, int errorCode) {
						// Also called on failure, so it relies on stopServiceDiscovery doing
						// nothing once mNsdManager is null.
						stopServiceDiscovery();
						log("onStartDiscoveryFailed");
					}

					@Override
					public void onStopDiscoveryFailed(String serviceType, int errorCode) {
						stopServiceDiscovery();
						log("onStopDiscoveryFailed");
					}
				};
		// mDiscoveryListener must already hold this listener, since the stop callback compares
		// against it.
		mNsdManager.discoverServices("_hap._tcp.", NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
	}

	/**
	 * Does nothing if discovery was never started or its stop has already completed.
	 */
	private void stopServiceDiscovery() {
		if (mNsdManager != null)
			mNsdManager.stopServiceDiscovery(mDiscoveryListener);
	}

	private void updateStatusText(String status) {
		statusTextView.setText(status);
		log(status);
	}

	/**
	 * Every line goes into debugLog with a millisecond timestamp and a blank line after it; Logcat
	 * gets it only in staging mode.
	 */
	private void log(String str) {
		if (isStagingMode())
			Log.d(TAG, str);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		debugLog += df.format(new Date()) + " " + str + "\n\n";
	}

	/**
	 * The request code is not checked; only a result while waiting for a pin is used. A missing
	 * "SCAN_RESULT" extra counts as cancelling.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (provState == SetupState.GetPin) {
			if (intent != null && intent.hasExtra("SCAN_RESULT")) {
				String result = intent.getStringExtra("SCAN_RESULT");
				processDevicePin(result);
			} else {
				processDevicePin(null);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 101 matches the location request made in onCreate; a denial or empty result closes the
		// screen.
		if (requestCode == 101) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				scanForNewDevices();
			else
				finish();
		}
	}

    /**
     * Runs one HTTP exchange with the device. The endpoint and method come from provState when the
     * task runs, and the response is passed back to the main thread as text.
     */
    private class BackgroundTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }
		
		@Override
		protected String doInBackground(String... jsonInfo) {
			try {
				HttpURLConnection conn = null;
				String url = "", method = "POST";
				JSON json = null;

				// POST states send their argument as the body. GetNetInfo and GetDeviceCreds are
				// GETs without a body; any other state makes no request and returns "State =
				// <state>".
				if (provState == SetupState.SecureSession) {
					url = "http://" + ipAddress + ":" + devicePort + "/prov/secure-session";
					json = new JSON(jsonInfo[0]);
				} else 	if (provState == SetupState.Network) {
					url = "http://" + ipAddress + ":" + devicePort + "/prov/network?session_id=" + sessionID;
					json = new JSON(jsonInfo[0]);
				} else if (provState == SetupState.GetNetInfo) {
					method = "GET";
					url = "http://" + ipAddress + ":" + devicePort + "/prov/net-info?session_id=" + sessionID;
				} else if (provState == SetupState.AckNetInfo) {
					url = "http://" + ipAddress + ":" + devicePort + "/prov/net-info?session_id=" + sessionID;
					json = new JSON(jsonInfo[0]);
				} else if (provState == SetupState.GetDeviceCreds) {
					method = "GET";
					url = "http://" + ipAddress + ":" + devicePort + "/device-creds?session_id=" + sessionID;
				} else if (provState == SetupState.SetDeviceCreds) {
    				url = "http://" + ipAddress + ":" + devicePort + "/device-creds?session_id=" + sessionID;
    				json = new JSON(jsonInfo[0]);
				} else
					return "State = " + provState;

				log("BackgroundTask : " + provState + " => " + method + " " + url);

				// Waits 100 ms, then checks that Wi-Fi is the active connected network before
				// sending.
				Thread.sleep(100);

                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                boolean connectedToWifi = networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
				log(String.format("connectedToWifi = %b", connectedToWifi));
				int cnt = 0;
                // Rechecks every 500 ms and gives up after 11 waits (5.5 s), returning "ERR" with
                // provError set to MobileData.
                while (!connectedToWifi) {
					Thread.sleep(500);
                    networkInfo = connMgr.getActiveNetworkInfo();
                    connectedToWifi = networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
					log(String.format("connectedToWifi = %b", connectedToWifi));
					/* Displays error with language set to off mobile data */
					if (++cnt > 10) {
						provError = SetupError.MobileData;
						return "ERR";
					}
				}
				conn = (HttpURLConnection) (new URL(url).openConnection());
				conn.setRequestMethod(method);

				// The body is written as UTF-8 only for the POST states that built a JSON value
				// above.
				if (json != null) {
					conn.getOutputStream().write(json.jsonString().getBytes("UTF-8"));
				}
				lastResponseCode = conn.getResponseCode();
				// 2xx replies are read from the normal stream, everything else from the error
				// stream; lines are rejoined with "\n".
				InputStream is = isValidResponseCode() ? conn.getInputStream() : conn.getErrorStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append((line + "\n"));
				}
				reader.close();
				log("OK ===> " + sb.toString());
				return sb.toString();
			} catch (Exception e) {
				// The exception message, which may be null, becomes the result, and onPostExecute
				// treats it as a failed reply.
				e.printStackTrace();
				log("ERR ===> " + e.getMessage());
				return e.getMessage();
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		/**
		 * Runs on the main thread. The secure-session reply sets the session id; other replies are
		 * decrypted through the WebView when they carry a "data" field, or passed straight to
		 * processResult.
		 */
		@Override
		protected void onPostExecute(String result) {
			if (provState == SetupState.SecureSession) {
				// The state advances before the reply is checked, so the encrypted network POST
				// started by setupNetwork goes to /prov/network.
				provState = SetupState.Network;
				updateStatusText("Connecting device to WiFi...");
				JSON json = new JSON(result);
				if (json.has("session_id")) {
					sessionID = json.getString("session_id");
					setupNetwork(result);
				} else {
					handleError("An error occurred. Please reset device and try again.");
				}
			} else {
				JSON js = new JSON(result);
				// An unparsable ack reply is left alone and setup waits in AckNetInfo, where
				// ipFoundAction can still pick it up.
				if (js.object == null) {
					// An unparsable response is tolerated in AckNetInfo
					if (provState != SetupState.AckNetInfo)
						// Invalid or null data
						handleError("An error occurred. Please reset device and try again.");
				} else {
					if (js.has("data")) {
						webView.evaluateJavascript("decrypt_secure_data(JSON.stringify(" + js.jsonString() + "))", new ValueCallback<String>() {
							@Override
							public void onReceiveValue(String result) {
								processResult(result);
							}
						});
					} else {
						// Unencrypted data
						processResult(result);
					}
				}
			}
		}
	}
}

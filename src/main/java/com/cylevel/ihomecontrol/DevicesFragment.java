/*
 * Shows the user's remote devices in a list whose rows come from HomeCenter.validRemoteDevices,
 * with one trailing "Add Device..." row. reloadData rebuilds the adapter on the main thread, and
 * updateBPSData fetches recent property values from EvrythngAPI for BPS devices in the background.
 * Those values land in two timestamp maps, which the inner ListAdapter reads each time it redraws
 * a row to build BPS descriptions and connection icons. Tapping a device row toggles its power,
 * tapping the last row starts the add-device flow, and each row's accessory button opens an editor
 * chosen by device type.
 */
package com.cylevel.ihomecontrol;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DevicesFragment extends Fragment {
    private ListView listView;
    private ProgressBar spinner;
    private ImageView imageViewCloudStatus;
    /**
     * Counts reloadData calls that report a network failure in a row; it is reset on any
     * successful reload and after the alert, so the alert shows on every third failure in a row.
     */
    private int networkFailCount = 0;
    /**
     * Maps thngID to the timestamp of the latest "autohealthcheck" value. It is static so the
     * static isBpsConnected can read it, and entries persist across instances of this fragment.
     */
    private static Map<String,Long> deviceLastUpdate = new HashMap<String,Long>();
    /**
     * Maps thngID to the timestamp of the first fetched "motiondetected" value equal to 1; only
     * motion BPS devices get entries.
     */
    private Map<String,Long> deviceLastDetect = new HashMap<String,Long>();

    /**
     * isBpsConnected reports true only while the last health check is at most this many whole
     * hours old.
     */
    static final int bpsMinHoursForConnectedDisplay = 6;
    /**
     * Timestamps older than this many whole hours are shown with a date as well as a time.
     */
    static final int bpsMaxHoursForHourDisplay = 23;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_devices, container, false);

        spinner = (ProgressBar) view.findViewById(R.id.progressBar1);
        listView = (ListView) view.findViewById(R.id.listView1);
        imageViewCloudStatus = (ImageView) view.findViewById(R.id.imageViewCloudStatus);
        imageViewCloudStatus.setColorFilter(CloudStatusAPI.cloudStatusColor());

        ImageButton buttonCloudIcon = (ImageButton) view.findViewById(R.id.imageButtonCloudStatus);
        buttonCloudIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), CloudStatusActivity.class));
                // Opening the status screen clears the CloudStatusAPI alert flag.
                CloudStatusAPI.setNeedToCheckStatusWithAlert(false);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions below the device count are devices because the adapter list is
                // validRemoteDevices in order with the add row appended last.
                if (position < HomeCenter.validRemoteDevices.size()) {
                    powerButtonAction(position);
                }
                else {
                    addDevice();
                }
            }
        });

        final SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The completion is posted to the main looper because it stops the refresh
                // indicator and rebuilds views; a swipe refresh does not refetch BPS data.
                HomeCenter.updateRemoteDevices(new CompletionHandler() {
                    @Override
                    public void handle(Object response) {
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                swipeContainer.setRefreshing(false);
                                reloadData(false, false);
                            }
                        });
                    }
                });
            }
        });

        // The first load is the one that also fetches BPS data.
        reloadData(false, true);

        return view;
    }

    /**
     * A failure call only counts and returns: three calls in a row take the counter 1, 2, 3, then
     * raise the no-internet alert and reset it to 0. Any other call resets the counter and
     * schedules a rebuild.
     */
    void reloadData(boolean networkFailure, boolean updateBPSData) {
        if (networkFailure) {
            networkFailCount++;
            if (networkFailCount > 2) {
                HomeCenter.alert(getActivity(), HomeCenter.NO_INTERNET_ERROR);
                networkFailCount = 0;
            }
            return;
        }
        networkFailCount = 0;

        // Posting to the main looper lets callers invoke reloadData from any thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                // The runnable can run after the fragment has lost its activity; views are then
                // left alone.
                if (activity == null) { return; }

                imageViewCloudStatus.setColorFilter(CloudStatusAPI.cloudStatusColor());
                spinner.setVisibility(HomeCenter.remoteDevicesLoaded ? View.INVISIBLE : View.VISIBLE);

                List<Object> list = new ArrayList<>();
                list.addAll(HomeCenter.validRemoteDevices);
                // The adapter tells this row apart from devices with an instanceof String check.
                list.add("Add Device...");

                // The first visible position and its pixel offset are saved and restored after the
                // new adapter is set, so a rebuild keeps the scroll spot: if row 3 is first and
                // scrolled 20 px up, top is -20 and setSelectionFromTop(3, -20) puts it back.
                int index = listView.getFirstVisiblePosition();
                View v = listView.getChildAt(0);
                int top = (v == null) ? 0 : v.getTop();

                ListAdapter adapter = new ListAdapter(activity, list);

                listView.setAdapter(adapter);
                listView.setSelectionFromTop(index, top);

                if (HomeCenter.validRemoteDevices.size() > 0 && updateBPSData) { updateBPSData(); }

                // The newly added accessory is marked connected and gets one firmware check;
                // clearing it keeps later reloads from repeating that.
                if (iHomeAPI.newlyAddedAccessory != null) {
                    iHomeAPI.newlyAddedAccessory.connected = true;
                    iHomeAPI.checkFirmwareUpdateForDevice(activity, iHomeAPI.newlyAddedAccessory, true, new CompletionHandler() {
                        @Override
                        public void handle(Object response) { }
                    });
                    iHomeAPI.newlyAddedAccessory = null;
                }
            }
        };

        mainHandler.post(runnable);
    }

    /**
     * For each BPS device, issues a health-check request and, for motion devices, a motion
     * request. Callbacks only fill the timestamp maps and call invalidateViews, which redraws rows
     * so getView reads the maps again without rebuilding the adapter.
     */
    private void updateBPSData() {
        for (final iHomeDevice device : HomeCenter.validRemoteDevices) {
            if (!device.isBPS()) { continue; }

            EvrythngAPI.getRecentValuesForDevice(device, "autohealthcheck", new CompletionHandler() {
                @Override
                public void handle(Object response) {
                    JSON json = new JSON(response);

                    // Only the entry at index 0 is used; an empty response leaves any earlier
                    // timestamp in place and skips the redraw.
                    if (json.length() > 0) {
                        JSON healthCheckJson = new JSON(json.get(0));
                        deviceLastUpdate.put(device.thngID, healthCheckJson.getLong("timestamp"));

                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                listView.invalidateViews();
                            }
                        };
                        mainHandler.post(runnable);
                    }
                }
            });

            String propertyName = "";
            DeviceType devType = device.deviceType();
            if (devType == DeviceType.DoorBPS) {
                propertyName = "doorstate";
            } else if (devType == DeviceType.LeakBPS) {
                propertyName = "leakdetected";
            } else if (devType == DeviceType.MotionBPS) {
                propertyName = "motiondetected";
            }

            // Only a MotionBPS device reaches the second request; every other type continues to
            // the next device here.
            if (!propertyName.equals("motiondetected")) {
                continue;
            }

            EvrythngAPI.getRecentValuesForDevice(device, propertyName, new CompletionHandler() {
                @Override
                public void handle(Object response) {
                    JSON json = new JSON(response);

                    // Entries are scanned in response order and the first one with value 1 sets
                    // the timestamp; if none match, the earlier timestamp stays, but the rows are
                    // still redrawn.
                    for (int i = 0; i < json.length(); i++) {
                        JSON jsonObj = new JSON(json.get(i));

                        if (jsonObj.getInt("value") == 1) {
                            deviceLastDetect.put(device.thngID, jsonObj.getLong("timestamp"));
                            break;
                        }
                    }

                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            listView.invalidateViews();
                        }
                    };
                    mainHandler.post(runnable);
                }
            });
        }
    }

    /**
     * Builds the row text: a state word for door and leak devices, then, once a health-check time
     * is known, either "Last Motion - " with the motion time or " as of " with the health-check
     * time.
     */
    private String bpsDeviceDescription(iHomeDevice device) {
        String description = "";
        DeviceType devType = device.deviceType();

        if (devType == DeviceType.DoorBPS) {
            description += device.doorState ? "Open" : "Closed";
        } else if (devType == DeviceType.LeakBPS) {
            description += device.leakDetected ? "Leak Detected" : "No Leak Detected";
        }

        if (deviceLastUpdate.containsKey(device.thngID)) {
            long time = deviceLastUpdate.get(device.thngID);
            Date date = new Date(time);
            // Integer division floors to whole hours: 5,999,999 ms gives 5999 s and then 1 hour.
            long hours = ((System.currentTimeMillis() - time) / 1000) / 3600;

            if (deviceLastDetect.containsKey(device.thngID)) {
                long detectTime = deviceLastDetect.get(device.thngID);
                Date detectDate = new Date(detectTime);
                long detectHours = ((System.currentTimeMillis() - detectTime) / 1000) / 3600;
                // The format here depends on the age of the motion time, not the health check: 30
                // hours gives "M/d/yy h:mma", 5 hours gives "h:mma"; toLowerCase turns "3:05PM"
                // into "3:05pm".
                String detectDateFormat = detectHours > bpsMaxHoursForHourDisplay ? "M/d/yy h:mma" : "h:mma";

                description += "Last Motion - " + new SimpleDateFormat(detectDateFormat).format(detectDate).toLowerCase();
            } else {
                String dateFormat = hours > bpsMaxHoursForHourDisplay ? "M/d/yy h:mma" : "h:mma";
                description += " as of " + new SimpleDateFormat(dateFormat).format(date).toLowerCase();
            }
        }

        return description;
    }

    /**
     * Returns false until a health check has been fetched; otherwise true while its age in floored
     * hours is at most 6, so 6h59m counts as connected and 7h does not.
     */
    static boolean isBpsConnected(iHomeDevice device) {
        if (deviceLastUpdate.containsKey(device.thngID)) {
            long time = deviceLastUpdate.get(device.thngID);
            long hours = ((System.currentTimeMillis() - time) / 1000) / 3600;

            return hours <= bpsMinHoursForConnectedDisplay;
        }
        return false;
    }

    /**
     * Requests the opposite of the current power state for any tapped device row, whatever its
     * type. The local flag flips only when the response carries no error, followed by a rebuild
     * without a BPS refetch.
     */
    private void powerButtonAction(int index) {
        final iHomeDevice device = HomeCenter.validRemoteDevices.get(index);

        EvrythngAPI.enableDevice(device, !device.powerState, new CompletionHandler() {
            @Override
            public void handle(Object response) {
                if (JSON.error(response) == null) {
                    device.powerState = !device.powerState;
                    reloadData(false, false);
                }
            }
        });
    }

    /**
     * Plugs and BPS devices get their own editors; anything else falls back to the sensor editor.
     * The editor receives the device's thngID.
     */
    private void infoButtonAction(iHomeDevice device) {
        Intent intent;

        if (device.isPlug()) {
            intent = new Intent(getActivity(), EditDeviceActivity.class);
        } else if(device.isBPS()){
            intent = new Intent(getActivity(), EditBPSActivity.class);
        } else {
            intent = new Intent(getActivity(), EditSensorActivity.class);
        }

        intent.putExtra("thngID", device.thngID);
        startActivity(intent);
    }

    private void addDevice() {
        // Taps are ignored until the device list has loaded; past this guard the analytics event
        // is logged whether or not Wi-Fi is available.
        if (!HomeCenter.remoteDevicesLoaded) { return; }

        if (wifiOnAndConnected()) {
            startActivity(new Intent(getActivity(), AddNewDeviceActivity.class));
        } else {
            String message = "In order to add a device, please make sure you are connected to Wi-Fi";
            HomeCenter.alert(getActivity(), message);
        }
        FabricAnalytics.logEvent(FabricEvent.AddDevice, null);
    }

    private boolean wifiOnAndConnected() {
        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            // getNetworkId returns -1 when Wi-Fi is on but not associated with a network.
            return (wifiInfo != null && wifiInfo.getNetworkId() != -1);
        }
        return false;
    }

    /**
     * ArrayAdapter inflates device_list_item and fills textViewTitle; getView then adapts each row
     * to the add row, BPS, plug or sensor layout.
     */
    class ListAdapter extends ArrayAdapter<Object> {
        public ListAdapter(Context context, List<Object> values) {
            super(context, R.layout.device_list_item, R.id.textViewTitle, values.toArray());
        }

        @Override
        public int getViewTypeCount() {
            // With one view type per position, a recycled view is only reused at its own position.
            // getView makes sensor-only views visible and never hides them, so sharing views
            // across positions would carry them into other rows.
            return getCount();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public @NonNull View getView(final int index, View convertView, ViewGroup parent) {
            View view = super.getView(index, convertView, parent);
            TextView title = (TextView) view.findViewById(R.id.textViewTitle);
            TextView description = (TextView) view.findViewById(R.id.textViewDescription);
            ImageView left = (ImageView) view.findViewById(R.id.imageViewLeft);
            Button button = (Button) view.findViewById(R.id.buttonAccessory);
            Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/AvenirNextLTPro-Regular.otf");

            Object forty = getItem(index);

            // The add row drops the accessory button background and shows the add icon.
            if (forty instanceof String) {
                title.setText((String) forty);
                button.setBackground(null);
                left.setImageResource(R.drawable.add_icon);
            } else {
                final iHomeDevice device = (iHomeDevice) forty;
                title.setText(device.name);
                boolean isConnected = device.connected;

                if (device.isBPS()) {
                    description.setText(bpsDeviceDescription(device));
                    description.setVisibility(View.VISIBLE);
                    left.setImageBitmap(device.bpsIcon(getActivity().getApplicationContext()));
                    title.setFocusable(true);
                    // For BPS rows, connection comes from the health-check age, not
                    // device.connected.
                    isConnected = isBpsConnected(device);

                    boolean deviceStatus = device.bpsState();
                    title.setTypeface(font, deviceStatus ? Typeface.BOLD : Typeface.NORMAL);
                } else {
                    if (device.isPlug()) {
                        String serviceType = device.serviceTypeKey;
                        // An empty or "other" service type falls back to "outlet", so an unpowered
                        // device of that kind loads "service_type_icons/outlet_off.png".
                        if (serviceType.length() <= 0 || serviceType.equals("other")) { serviceType = "outlet"; }
                        String powerString = device.powerState ? "bolt" : "off";
                        String filePath = String.format("service_type_icons/%s_%s.png", serviceType, powerString);
                        AssetManager assetManager = getResources().getAssets();

                        title.setTypeface(font, device.powerState ? Typeface.BOLD : Typeface.NORMAL);
                        try {
                            InputStream is = assetManager.open(filePath);
                            Bitmap bitmap = BitmapFactory.decodeStream(is);
                            is.close();
                            left.setImageBitmap(bitmap);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        view.findViewById(R.id.linearLayoutSensor).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.viewSeparator).setVisibility(View.VISIBLE);
                        // Sensor rows narrow the left icon to 15 dip to make room for the
                        // readings.
                        left.getLayoutParams().width = HomeCenter.dipToPixels(15);

                        // The temperature shows one decimal and a degree sign, and humidity is
                        // printed with %d plus a percent sign, e.g. 45 becomes "45%".
                        String tempString = String.format("%.1f\u00B0", device.temperature());
                        ((TextView) view.findViewById(R.id.textViewTemperature)).setText(tempString);

                        String humiString = String.format("%d%%", device.humidity);
                        ((TextView) view.findViewById(R.id.textViewHumidity)).setText(humiString);

                        // Prints up to four fraction digits with no trailing zeros: 12.5 becomes
                        // "12.5" and 3.14159 becomes "3.1416".
                        DecimalFormat formatter = new DecimalFormat("######.####");
                        ((TextView) view.findViewById(R.id.textViewLight)).setText(formatter.format(device.lightLevel));

                        ((ImageView) view.findViewById(R.id.imageViewMotion)).setImageResource(device.motionDetected ? R.drawable.sensor_motion_on : R.drawable.sensor_motion_off);
                        ((ImageView) view.findViewById(R.id.imageViewSound)).setImageResource(device.soundDetected ? R.drawable.sensor_sound_on : R.drawable.sensor_sound_off);

                        title.setFocusable(true);
                    }
                }

                // The info icon marks a connected device and the exclamation icon one that is not;
                // both open the same editor.
                button.setBackgroundResource(isConnected ? R.drawable.info_icon : R.drawable.exclamation_icon);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        infoButtonAction(device);
                    }
                });
            }

            return view;
        }
    }
}

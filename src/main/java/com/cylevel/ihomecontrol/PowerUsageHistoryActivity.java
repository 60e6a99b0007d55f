/*
 * Lists a device's state changes over the last 30 days; the device is looked up from the "thngID"
 * intent extra. The history property is chosen from the device type: door state, leak, motion, or
 * power state 1. Its values are fetched through EvrythngAPI, and each datapoint's value becomes a
 * readable label. Runs of equal labels collapse into "timestamp|label" strings. reloadData posts
 * these to the main thread into a ListAdapter, which splits each one into a formatted date and the
 * label. An API error shows an alert that closes the screen.
 */
package com.cylevel.ihomecontrol;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class PowerUsageHistoryActivity extends AnalyticsActivity {

    private iHomeDevice device;
    private ListView listView;
    private ProgressBar pb;

    private ArrayList<String> usageHistoryList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_power_usage_history);

        device = HomeCenter.deviceWithThngID(getIntent().getStringExtra("thngID"));

        // BPS devices report sensor states rather than power, so the title changes for them.
        if (device.isBPS())
            ((TextView)findViewById(R.id.textViewTitle)).setText("State History");

        listView = (ListView)findViewById(R.id.listView1);

        // cancel
        ImageButton imageButtonCancel = (ImageButton)findViewById(R.id.imageButtonCancel);
        imageButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        getDeviceUsage();
    }

    private void getDeviceUsage() {
        pb = (ProgressBar)findViewById(R.id.progressBar1);
        pb.setVisibility(View.VISIBLE);
        long endTime = System.currentTimeMillis();
        // last 30 days
        long startTime = endTime - 2592000000L;

        final DeviceType deviceType = device.deviceType();
        String propertyName = deviceType == DeviceType.DoorBPS ? "doorstate" : deviceType == DeviceType.LeakBPS ? "leakdetected" : deviceType == DeviceType.MotionBPS ? "motiondetected" : "currentpowerstate1";
        EvrythngAPI.getValuesForDevice(device, propertyName, startTime, endTime, new CompletionHandler() {
            public void handle(Object jsonString) {
                JSON results = new JSON(jsonString);
                if (results.error() != null) {
                    String alertTitle = null;
                    String alertMessage = results.error();
                    // An error may be packed as "title///message". For example, "Offline///Not
                    // reachable" gives the title "Offline" and the message "Not reachable". Only
                    // the first two parts are used.
                    if (alertMessage.contains("///")) {
                        String[] errorDetails = alertMessage.split(Pattern.quote("///"));
                        alertTitle = errorDetails[0];
                        alertMessage = errorDetails[1];
                    }
                    HomeCenter.alertWithCompletion(PowerUsageHistoryActivity.this, alertTitle, alertMessage, null, "OK", null, new CompletionHandler() {
                        public void handle(Object error) {
                            finish();
                        }
                    });
                }

                // The list is built even after an error alert. It is shown only when the result is
                // an array.
                usageHistoryList = new ArrayList<>();

                if (results.array != null) {
                    String prevTimestamp = "";
                    String prevLabel = "";
                    for (int i=0; i<results.length(); i++) {
                        JSON datapoint = new JSON(results.get(i));
                        String timestamp = datapoint.getString("timestamp");
                        // A value of exactly "1" maps to the active label for the type, and
                        // anything else maps to the inactive one. For a door sensor, "1" becomes
                        // "Door open" and "0" becomes "Door closed".
                        String label = datapoint.getString("value").equals("1")? (deviceType== DeviceType.DoorBPS ? "Door open" : deviceType== DeviceType.LeakBPS ? "Leak detected" : deviceType== DeviceType.MotionBPS ? "Motion detected" : "On") :(deviceType== DeviceType.DoorBPS ? "Door closed" : deviceType== DeviceType.LeakBPS ? "No leak detected" : deviceType== DeviceType.MotionBPS ? "No motion detected" : "Off");
                        // A point is added only when a different label follows it. For On at t1,
                        // On at t2 and Off at t3, the list gets just "t2|On". The final run is
                        // never added inside this loop.
                        if (!label.equals(prevLabel) && !prevLabel.equals(""))
                            usageHistoryList.add(prevTimestamp + "|" + prevLabel);
                        prevTimestamp = timestamp;
                        prevLabel = label;
                    }
                    reloadData();
                }
            }
        });
    }

    /**
     * The base adapter writes each item's text into textViewTitle. getView then overwrites it for
     * "timestamp|label" items. Items without exactly one "|" keep their raw text as the title.
     */
    class ListAdapter extends ArrayAdapter<Object> {
        public ListAdapter(Context context, List<String> titles) {
            super(context, R.layout.list_item, R.id.textViewTitle, titles.toArray());
        }

        @NonNull
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView textViewTitle = (TextView)view.findViewById(R.id.textViewTitle);
            TextView textViewDetails = (TextView)view.findViewById(R.id.textViewDetails);
            String obj = (String)getItem(position);
            // items are "timestamp|label"
            String[] parts = obj.split("\\|");
            if (parts.length == 2) {
                // The timestamp part is parsed as milliseconds since the epoch. A non-numeric part
                // would throw here.
                Date date = new Date(Long.valueOf(parts[0]));
                // Two-digit month, day and year, then 12-hour time with an AM/PM marker. The
                // default locale and time zone are used.
                String dateText = new SimpleDateFormat("MM/dd/yy hh:mm a").format(date);
                textViewTitle.setText(dateText);
                textViewTitle.setFocusable(true);
                textViewDetails.setText(parts[1]);
            }
            return view;
        }
    }

    /**
     * Posting to the main looper lets this be called from the API callback while the views are
     * still changed on the UI thread.
     */
    void reloadData() {
        if (usageHistoryList != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // An empty history gets a single placeholder. It has no "|", so getView shows
                    // it as plain title text.
                    if (usageHistoryList.size() == 0)
                        usageHistoryList.add("No Events Reported");
                    pb.setVisibility(View.INVISIBLE);
                    ListAdapter adapter = new ListAdapter(PowerUsageHistoryActivity.this, usageHistoryList);
                    listView.setAdapter(adapter);
                }
            });
        }
    }
}

/*
 * Shows the settings screen for one sensor, picked by the "thresholdType" and "thngID" intent
 * extras, as a list built from the strings in items. Light and sound get a "Buttons" row with one
 * button per threshold option. Sound and motion get duration rows, which set how many minutes
 * without detection pass before the room counts as unoccupied, followed by a "Footer" row that
 * explains the current value. A tap on a button or a duration row sends an action through
 * EvrythngAPI. On success, a main-thread runnable writes the new value into the shared iHomeDevice
 * and rebuilds the list, so the highlights and checkmarks follow it.
 */
package com.cylevel.ihomecontrol;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * View/Activity class for the "setting options" of a Sensor
 */
public class SensorThresholdActivity extends AnalyticsActivity  {

    /**
     * Row keys for the adapter: "Buttons" and "Footer" are markers that getView turns into special
     * rows, and any other string is shown as text and parsed for its minutes when tapped.
     */
    private List<String> items;
    /**
     * Threshold sent for each entry of options at the same index; selectedOption walks these in
     * order, so they must stay ascending.
     */
    private Integer[] values;
    private String[] options;
    /**
     * Action names passed to updateDeviceSendAction; each is set only for the types that have that
     * kind of row, so motion has no buttonsAction and light has no tableAction.
     */
    private String buttonsAction, tableAction, thresholdType;
    private iHomeDevice sensor;

    private ProgressBar progressBar;
    private ListView listView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_threshold);

        progressBar = (ProgressBar)findViewById(R.id.progressBar1);

        final Intent intent = getIntent();
        thresholdType = intent.getStringExtra("thresholdType");
        sensor = HomeCenter.deviceWithThngID(intent.getStringExtra("thngID"));

        TextView title = (TextView) findViewById(R.id.textViewTitle);
        title.setText(thresholdType);

        items = new ArrayList<>();
        // Durations in minutes, each turned into a row such as "30 minutes (recommended)";
        // itemSelectedAction later reads back the number before the first space.
        int thresholds[] = {5, 10, 15, 30, 60, 120};

        // Types are matched by prefix; a type matching none of the three branches leaves items
        // empty and options and values null.
        if (thresholdType.startsWith("Light")) {
            options = new String[] {"Indoor Light", "Daylight", "Direct Sunlight"};
            values = new Integer[] {20, 800, 5000};
            buttonsAction = "_setLightThreshold";
            items.add("Buttons");
        }
        else if (thresholdType.startsWith("Sound")) {
            options = new String[] {"High", "Medium", "Low"};
            values = new Integer[] {3, 6, 9};
            buttonsAction = "_setSoundThreshold";
            tableAction = "_setSoundDetectorSilenceDuration";
            items.add("Buttons");

            for (int i : thresholds)
                items.add(String.format("%d minutes%s", i, (i == 30 ? " (recommended)" : "")));

            // Added after the duration rows so the explanation of the current delay appears
            // beneath them.
            items.add("Footer");
        }
        else if (thresholdType.startsWith("Motion")) {
            tableAction = "_setMotionDetectorSilenceDuration";
            for (int i : thresholds)
                items.add(String.format("%d minutes%s", i, (i == 30 ? " (recommended)" : "")));

            items.add("Footer");
        }

        listView = (ListView) findViewById(R.id.listView1);
        // The "Buttons" row also has no "minutes" in its key, so its own buttons, not this
        // listener, handle its taps.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Only the duration rows carry minutes; the footer row is text alone.
                if (items.get(position).contains("minutes"))
                    itemSelectedAction(items.get(position));
            }
        });
        ListAdapter listAdapter = new ListAdapter(this, items);
        listView.setAdapter(listAdapter);
    }

    //reloads the list view
    private void reloadList() {
        // Posting to the main looper runs the rebuild on the UI thread whatever thread calls it.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // The first visible position and its pixel offset are saved so that swapping the
                // adapter does not scroll the list back to the top.
                int index = listView.getFirstVisiblePosition();
                View v = listView.getChildAt(0);
                int top = (v == null) ? 0 : v.getTop();

                // A fresh adapter makes every row run getView again, so rows re-read the updated
                // sensor fields.
                ListAdapter listAdapter = new ListAdapter(SensorThresholdActivity.this, items);
                listView.setAdapter(listAdapter);

                listView.setSelectionFromTop(index, top);
            }
        };
        mainHandler.post(myRunnable);
    }

    //Returns the index of the selected option button
    private int selectedOption() {

        // Any type not starting with "Light" reads the sound threshold; only light and sound build
        // the row that calls this.
        int threshold = thresholdType.startsWith("Light") ? sensor.lightLevelThreshold : sensor.soundDetectionThreshold;

        // Finds the first value not below the current threshold. Example: light at 500 with values
        // {20, 800, 5000}: 500 > 20 so i becomes 1, 500 > 800 is false, and index 1 "Daylight" is
        // chosen. At 9000, i runs to 3 and is clamped to 2 below.
        int i = 0;
        while (i < values.length && threshold > values[i])
            i++;

        return i <= (values.length - 1) ? i : (values.length - 1);
    }

    private void selectedButtonAction(final int selection) {

        progressBar.setVisibility(View.VISIBLE);

        // The local sensor field changes only after the reply carries no error, so a failed
        // request leaves the highlight on the old option.
        EvrythngAPI.updateDeviceSendAction(sensor, buttonsAction, "desired_value", values[selection], new CompletionHandler() {
            @Override
            public void handle(Object object) {
                // The completion may arrive off the UI thread, so the view and model updates are
                // posted to the main looper.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {

                        progressBar.setVisibility(View.INVISIBLE);
                        String err = JSON.error(object);
                        if (err != null)
                            HomeCenter.alert(SensorThresholdActivity.this, err);
                        else {
                            // Here anything not light is sound, the only other type that has
                            // option buttons.
                            if (thresholdType.startsWith("Light"))
                                sensor.lightLevelThreshold = values[selection];
                            else
                                sensor.soundDetectionThreshold = values[selection];
                            reloadList();
                        }
                    }
                };
                mainHandler.post(myRunnable);
            }
        });
    }

    private void itemSelectedAction(final String line) {
        // Example: "30 minutes (recommended)" splits to "30", which parses to 30.
        String[] tokens = line.split(" ");
        final int value = Integer.parseInt(tokens[0]);

        progressBar.setVisibility(View.VISIBLE);

        EvrythngAPI.updateDeviceSendAction(sensor, tableAction, "desired_value", value, new CompletionHandler() {
            @Override
            public void handle(Object object) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.INVISIBLE);
                        String err = JSON.error(object);
                        if (err != null)
                            HomeCenter.alert(SensorThresholdActivity.this, err);
                        else {
                            // Here anything not sound is motion, the only other type with duration
                            // rows.
                            if (thresholdType.startsWith("Sound"))
                                sensor.soundDetectorSilenceDuration = value;
                            else
                                sensor.motionDetectorSilenceDuration = value;
                            reloadList();
                        }
                    }
                };
                mainHandler.post(myRunnable);
            }
        });

        //log to analytics service
        Map<FabricAttribute, Object> args = new HashMap<FabricAttribute, Object>();
        args.put(FabricAttribute.Selection, value);
        args.put(FabricAttribute.Type, thresholdType);
        FabricAnalytics.logEvent(FabricEvent.OccupancyChange, args);
    }

    /**
     * One view type per position (count types, type = position) means a recycled convertView only
     * ever comes back to the same row, which matters because getView shows, hides and adds
     * sub-views without resetting them.
     */
    class ListAdapter extends ArrayAdapter<Object> {
        public ListAdapter(Context context, List<String> items) {
            super(context, R.layout.list_item, R.id.textViewTitle, items.toArray());
        }

        @Override
        public int getViewTypeCount() {
            return getCount();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The superclass inflates list_item and fills textViewTitle, giving a base view to
            // customise.
            View view = super.getView(position, convertView, parent);

            //layout elements
            RelativeLayout relativeLayoutFooter = (RelativeLayout) view.findViewById(R.id.relativeLayoutFooter);
            TextView textViewFooter = (TextView) view.findViewById(R.id.textViewFooter);
            TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);

            String item = (String) getItem(position);
            textViewTitle.setText(item);

            // Light reads the motion field here, but the value is used only by duration and footer
            // rows, which light never has.
            int silenceDelay;
            if (thresholdType.startsWith("Sound"))
                silenceDelay = sensor.soundDetectorSilenceDuration;
            else
                silenceDelay = sensor.motionDetectorSilenceDuration;

            if (item.equals("Buttons")) {

                view.findViewById(R.id.relativeLayoutContent).setVisibility(View.GONE);
                relativeLayoutFooter.setVisibility(View.VISIBLE);

                if (thresholdType.startsWith("Light")) {
                    textViewFooter.setText("\nThe sensor will report the actual light level (in Lux) and can also " +
                            "determine when light is detected based on the Lux value crossing a certain threshold, " +
                            "like lights turning on in a room. The light detected property can then be used to " +
                            "set up automations.\n\nFor example \"When light is detected, turn off my SmartPlug\" " +
                            "(see the Rules section).\n\nPlease choose your preferred threshold:\n");
                }
                else if (thresholdType.startsWith("Sound")) {
                    textViewFooter.setText("\nThis sensor detects SPL (sound pressure level) in decibels, a " +
                            "measurement of sound. The sensor can determine when sound is detected based on " +
                            "measuring sudden changes in SPL. The sound detected property can then be used " +
                            "to set up notifications.\n\nFor example \"Notify me when sound is detected\" (see " +
                            "the Rules section).\n\nChoose your preferred sensitivity threshold:\n");
                }

                LinearLayout linearLayoutButtons = (LinearLayout) view.findViewById(R.id.linearLayoutButtons);
                linearLayoutButtons.getLayoutParams().height = HomeCenter.dipToPixels(60);
                linearLayoutButtons.setOrientation(LinearLayout.HORIZONTAL);
                // Cleared before adding buttons so a reused view for this row does not gain a
                // second set.
                linearLayoutButtons.removeAllViews();

                int strokeWidth = HomeCenter.dipToPixels(1);

                int bgColor = HomeCenter.getColorWithID(SensorThresholdActivity.this, R.color.list_view_bg);
                int textColor = HomeCenter.getColorWithID(SensorThresholdActivity.this, R.color.green);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                params.weight = 1.0f;

                // The selected option gets white text on a green fill; the others get green text
                // on the list background; all get a 1dp green border.
                int selectedOption = selectedOption();

                for (int i = 0; i < options.length; i++) {
                    // Copied to a final local so each listener keeps its own button's index.
                    final int index = i;
                    String title = options[i];

                    Button button = new Button(SensorThresholdActivity.this);
                    button.setText(title);
                    button.setTextColor((i == selectedOption ? Color.WHITE : textColor));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            selectedButtonAction(index);
                        }
                    });

                    GradientDrawable drawable = new GradientDrawable();

                    drawable.setColor(i == selectedOption ? textColor : bgColor);
                    drawable.setStroke(strokeWidth, textColor);

                    button.setBackground(drawable);
                    linearLayoutButtons.addView(button, params);
                }

            }
            else if (item.startsWith("5 min")) {

                relativeLayoutFooter.setVisibility(View.VISIBLE);
                view.findViewById(R.id.viewFooterSeparator).setVisibility(View.VISIBLE);

                if (thresholdType.startsWith("Sound")) {
                    textViewFooter.setText("\nSound detection can also be used to determine room occupancy. " +
                            "Occupancy can then be used as a variable for setting up automations.\n\nFor example " +
                            "\"When humidity drops, turn on my humidifier, but ONLY if room is occupied\".\n\nChoose " +
                            "your preferred occupancy threshold:\n");
                }
                else if (thresholdType.startsWith("Motion")) {
                    textViewFooter.setText("\nMotion is detected using an infrared sensor. For optimal performance " +
                            "position the SmartMonitor such that a subject can pass in front of it. The motion detected property " +
                            "can be used to set up notifications.\n\nFor example \"Notify me when motion is detected\" " +
                            "(see the Rules section).\n\nChoose your preferred occupancy threshold:\n");
                }
            }
            else if (item.startsWith("Footer")) {

                view.findViewById(R.id.relativeLayoutContent).setVisibility(View.GONE);
                relativeLayoutFooter.setVisibility(View.VISIBLE);
                // Example: motion with a delay of 30 reads "...considered unoccupied, if no motion
                // is detected for 30 minutes."
                textViewFooter.setText(String.format("\nSetting the threshold above means that the room will be considered " +
                        "unoccupied, if no %s is detected for %d minutes.\n\n",
                        (thresholdType.startsWith("Sound") ? "sound" : "motion"), silenceDelay));
            }
            
            if (item.contains("minutes")) {

                Button button = (Button) view.findViewById(R.id.buttonSwitch);
                // The check icon goes on the row whose text begins with the current delay's
                // digits, e.g. 30 checks "30 minutes (recommended)".
                button.setBackgroundResource(item.startsWith(String.format("%d", silenceDelay)) ? R.drawable.check_icon : R.drawable.uncheck_icon);
                // Width is set to height so the icon is square.
                button.getLayoutParams().width = button.getLayoutParams().height;
                // The icon is only an indicator; the row's item-click listener performs the
                // selection.
                button.setClickable(false);
            }

            return view;
        }
    }
}

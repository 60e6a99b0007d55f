/*
 * Shows a settings screen for the one sensor device named by the "thngID" intent extra. The screen
 * is a list whose rows are fixed string labels, and each label decides both how
 * ListAdapter.getView draws its row and what itemSelectedAction does on a tap. While the screen is
 * resumed, HomeCenter periodic updates call reloadData, which looks the device up again on the
 * main thread and redraws the rows, or closes the screen if the device is gone. Renaming,
 * switching units and removing go through HomeCenter dialogs and EvrythngAPI calls, and a success
 * updates the local device and reloads. The skipAutoUpdate flag links onResume, the periodic
 * callback, the threshold launch and the unit switch.
 */
package com.cylevel.ihomecontrol;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EditSensorActivity extends AnalyticsActivity {

    /**
     * Set true after opening a threshold screen or after a successful unit switch. onResume passes
     * its value to startPeriodicUpdates and clears it, and the periodic callback drops one reload
     * while it is true, then clears it.
     */
    private boolean skipAutoUpdate;

    /**
     * Kept so that reloadData can look the device up again on each update instead of reusing the
     * object found in onCreate.
     */
    private String thngID;
    private iHomeDevice device;
    private ProgressBar progressBar;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_sensor);

        progressBar = findViewById(R.id.progressBar1);

        thngID = getIntent().getStringExtra("thngID");
        device = HomeCenter.deviceWithThngID(thngID);
        // finish does not stop onCreate, so the return is needed to keep the list from being built
        // around a null device.
        if (device == null) {
            finish();
            return;
        }

        // The order of the labels is the order of the rows. getView and itemSelectedAction compare
        // these exact strings, so a renamed label must change in all three places. "Device" and
        // "Footer" are layout rows, not settings.
        final List<String> items = new ArrayList<>();
        items.add("Device");

        items.add("Device Name");
        items.add("Firmware Version");
        items.add("Check for update");
        items.add("Units");

        items.add("Light Threshold");
        items.add("Sound Threshold");
        items.add("Motion Threshold");

        items.add("Footer");

        listView = findViewById(R.id.listView1);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The adapter is built from this same list, so a position indexes straight into
                // items.
                String header = items.get(position);
                itemSelectedAction(header);
            }
        });

        ListAdapter adapter = new ListAdapter(this, items);
        listView.setAdapter(adapter);

        ImageButton cancelButton = findViewById(R.id.imageButtonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is copied and cleared before updates start, so one threshold visit affects only
        // the next resume.
        boolean skip = skipAutoUpdate;
        skipAutoUpdate = false;

        HomeCenter.startPeriodicUpdates(skip, new CompletionHandler() {
            public void handle(Object o) {
                // A flag set since resume (by a unit switch, or by opening a threshold screen
                // before pause) makes this callback skip one reload and clear the flag.
                if (!skipAutoUpdate) {
                    reloadData();
                } else {
                    skipAutoUpdate = false;
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stopping here keeps update callbacks from redrawing or finishing the screen while it is
        // not in the foreground.
        HomeCenter.stopPeriodicUpdates();
    }

    private void reloadData() {
        // Posting to the main looper lets update and API callbacks on any thread call this,
        // because view work and finish must run on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                device = HomeCenter.deviceWithThngID(thngID);
                // A device removed elsewhere leaves nothing to show, as in onCreate.
                if (device == null) {
                    finish();
                    return;
                }
                // Makes every visible row run getView again, so it reads the freshly fetched
                // device.
                listView.invalidateViews();
            }
        });
    }

    class ListAdapter extends ArrayAdapter<Object> {
        public ListAdapter(Context context, List<String> items) {
            // toArray gives an Object[], which is why the adapter is typed on Object and getView
            // casts each item back to String.
            super(context, R.layout.list_item, R.id.textViewTitle, items.toArray());
        }

        @Override
        public int getViewTypeCount() {
            // Each position is its own view type (nine rows give nine types), so a recycled
            // convertView always comes from the same row. getView depends on this: it only turns
            // sections visible and adds the footer buttons once.
            return getCount();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass inflates list_item or reuses convertView, then puts the item's text
            // into textViewTitle.
            View view = super.getView(position, convertView, parent);

            RelativeLayout relativeLayoutFooter = view.findViewById(R.id.relativeLayoutFooter);
            RelativeLayout relativeLayoutHeader = view.findViewById(R.id.relativeLayoutHeader);

            TextView textViewFooter = view.findViewById(R.id.textViewFooter);
            TextView textViewHeader = view.findViewById(R.id.textViewHeader);

            ImageView imageViewLeft = view.findViewById(R.id.imageViewLeft);
            TextView textViewTitle = view.findViewById(R.id.textViewTitle);
            TextView textViewDetails = view.findViewById(R.id.textViewDetails);

            String header = (String) getItem(position);
            textViewTitle.setText(header);

            // The Device row hides the normal content, shows the sensor readings panel and uses an
            // empty footer with a separator as spacing.
            if (header.equals("Device")) {
                view.findViewById(R.id.relativeLayoutContent).setVisibility(View.GONE);
                view.findViewById(R.id.linearLayoutSensor).setVisibility(View.VISIBLE);

                relativeLayoutFooter.setVisibility(View.VISIBLE);
                textViewFooter.setText("");
                view.findViewById(R.id.viewFooterSeparator).setVisibility(View.VISIBLE);

                TextView textViewTemperature = view.findViewById(R.id.textViewTemperature);
                // Shows one decimal and a degree sign, using the default locale, e.g. 21.46
                // becomes "21.5°".
                textViewTemperature.setText(String.format("%.1f\u00B0", device.temperature()));

                TextView textViewHumidity = view.findViewById(R.id.textViewHumidity);
                // %d needs an integer humidity; 45 becomes "45%".
                textViewHumidity.setText(String.format("%d%%", device.humidity));

                TextView textViewLight = view.findViewById(R.id.textViewLight);
                // Shows up to four decimals and drops trailing zeros, e.g. 12.5 gives "12.5", 3.0
                // gives "3" and 12.345678 gives "12.3457".
                DecimalFormat fmt = new DecimalFormat("######.####");
                textViewLight.setText(fmt.format(device.lightLevel));

                ImageView imageViewMotion = view.findViewById(R.id.imageViewMotion);
                imageViewMotion.setImageResource(device.motionDetected ? R.drawable.sensor_motion_on :
                        R.drawable.sensor_motion_off);

                ImageView imageViewSound = view.findViewById(R.id.imageViewSound);
                imageViewSound.setImageResource(device.soundDetected ? R.drawable.sensor_sound_on :
                        R.drawable.sensor_sound_off);

            } else if (header.equals("Device Name")) {
                relativeLayoutFooter.setVisibility(View.VISIBLE);
                // The footer shows two lines: the cloud connection status, then the model.
                String connected = device.connected ? "Connected to iHome Cloud" : "Not Connected";
                textViewFooter.setText(String.format("%s\nModel: %s", connected, device.model()));

                relativeLayoutHeader.setVisibility(View.VISIBLE);
                textViewHeader.setText("DETAILS");

                textViewDetails.setText(device.name);

            } else if (header.equals("Firmware Version")) {
                relativeLayoutHeader.setVisibility(View.VISIBLE);
                textViewHeader.setText("FIRMWARE");

                textViewDetails.setText(device.firmwareVersion);
                textViewTitle.setFocusable(true);

            } else if (header.equals("Units")) {
                relativeLayoutHeader.setVisibility(View.VISIBLE);
                textViewHeader.setText("PREFERENCES");

                imageViewLeft.setImageResource(R.drawable.sensor_temperature);
                // Setting the width equal to the height makes the icon square; the threshold rows
                // below do the same.
                imageViewLeft.getLayoutParams().width = imageViewLeft.getLayoutParams().height;

                Button button = view.findViewById(R.id.buttonSwitch);
                // A value of 1 shows the Fahrenheit switch image, and any other value shows
                // Celsius. The button is then stretched to three times its height.
                button.setBackgroundResource(device.temperatureDisplayUnits == 1 ? R.drawable.switch_f :
                        R.drawable.switch_c);
                button.getLayoutParams().width = button.getLayoutParams().height * 3;

                // Tapping the switch sends the unit change; tapping the row itself does nothing,
                // since itemSelectedAction has no Units branch.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchTempUnits();
                    }
                });

                textViewTitle.setFocusable(true);

            } else if (header.endsWith(" Threshold")) {
                if (header.equals("Light Threshold")) {
                    imageViewLeft.setImageResource(R.drawable.sensor_light);
                    imageViewLeft.getLayoutParams().width = imageViewLeft.getLayoutParams().height;

                } else if (header.equals("Sound Threshold")) {
                    imageViewLeft.setImageResource(R.drawable.sensor_sound_on);
                    imageViewLeft.getLayoutParams().width = imageViewLeft.getLayoutParams().height;

                } else if (header.equals("Motion Threshold")) {
                    imageViewLeft.setImageResource(R.drawable.sensor_motion_on);
                    imageViewLeft.getLayoutParams().width = imageViewLeft.getLayoutParams().height;

                }

            } else if (header.equals("Footer")) {
                view.findViewById(R.id.relativeLayoutContent).setVisibility(View.GONE);
                relativeLayoutFooter.setVisibility(View.VISIBLE);
                textViewFooter.setText("");

                LinearLayout linearLayoutButtons = view.findViewById(R.id.linearLayoutButtons);
                // Because each position has its own view type, a reused footer view already holds
                // its buttons; this check keeps them from being added again.
                if (linearLayoutButtons.getChildCount() == 0) {

                    Button addRuleButton = HomeCenter.newButton(getApplicationContext(), "Add a Rule", R.color.green);
                    LinearLayout.LayoutParams addRuleButtonLayoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Both buttons share this LayoutParams object, so both get 15dp margins on
                    // every side.
                    int tmargin = HomeCenter.dipToPixels(15);
                    addRuleButtonLayoutParams.setMargins(tmargin, tmargin, tmargin, tmargin);
                    addRuleButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Records the request in MainActivity's static field before closing.
                            // This screen opens nothing itself.
                            MainActivity.requestedAction = RequestedAction.AddRule;
                            finish();
                        }
                    });
                    linearLayoutButtons.addView(addRuleButton, addRuleButtonLayoutParams);

                    Button removeDeviceButton = HomeCenter.newButton(getApplicationContext(), "Remove Device", R.color
                            .red);
                    removeDeviceButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            hideDeviceAction();
                        }
                    });

                    linearLayoutButtons.addView(removeDeviceButton, addRuleButtonLayoutParams);
                }
            }
            return view;
        }
    }

    private void itemSelectedAction(String header) {
        // Taps on the Device, Firmware Version, Units and Footer rows match no action branch and
        // do nothing.
        if (header.equals("Device")) {
            // nothing to do here

        } else if (header.equals("Device Name")) {
            editDeviceName();

        } else if (header.equals("Check for update")) {
            // The manual check passes an empty completion handler, and it logs an analytics event
            // tagged with the device type name.
            iHomeAPI.checkFirmwareUpdateForDevice(EditSensorActivity.this, device, false, new CompletionHandler() {
                public void handle(Object response) {
                }
            });
            HashMap<FabricAttribute, Object> params = new HashMap<>();
            params.put(FabricAttribute.Type, device.deviceType().name());
            FabricAnalytics.logEvent(FabricEvent.FirmwareUpdateManual, params);

        } else if (header.endsWith(" Threshold")) {
            Intent intent = new Intent(this, SensorThresholdActivity.class);
            intent.putExtra("thresholdType", header);
            intent.putExtra("thngID", device.thngID);
            startActivity(intent);
            // Set after launching, so the flag is still true when onResume runs on return and is
            // passed to startPeriodicUpdates.
            skipAutoUpdate = true;
        }
    }

    /**
     * Opens a text prompt. A null response means the user canceled; otherwise the typed string
     * becomes the new name.
     */
    void editDeviceName() {
        HomeCenter.textAlertWithCompletion(this, "Rename \"" + device.name + "\":", "Enter a new name", 0,
                "Rename", new CompletionHandler() {
                    public void handle(Object response) {
                        if (response == null) {
                            // canceled
                            return;
                        }

                        final String name = (String) response;
                        // Nothing is sent unless the name is non-empty, differs from the current
                        // name and passes both HomeCenter validators. Because && short-circuits,
                        // the validators run only on a changed, non-empty name.
                        if (name.length() > 0 &&
                                !name.equals(device.name) &&
                                HomeCenter.validateAlphanumericString(name, EditSensorActivity.this) &&
                                HomeCenter.validateUniqueDeviceName(name, EditSensorActivity.this)) {
                            EvrythngAPI.updateDeviceName(device, name, new CompletionHandler() {
                                public void handle(Object response) {
                                    String errorMessage = JSON.error(response);
                                    if (errorMessage != null) {
                                        HomeCenter.alert(EditSensorActivity.this, errorMessage);
                                    } else {
                                        // The local name is changed only after the server reports
                                        // no error, then the list is redrawn.
                                        device.name = name;
                                        reloadData();
                                    }
                                }
                            });
                        }
                    }
                });
    }

    void switchTempUnits() {
        // An unconnected sensor is refused before the progress bar appears, so nothing is left
        // spinning.
        if (!device.connected) {
            HomeCenter.alert(this, "Sensor must be connected to iHome Cloud in order to change preferences.");
            return;
        }

        progressBar.setVisibility(View.VISIBLE);

        // Toggles between 0 and 1: a current 1 sends 0, and a current 0 sends 1.
        final int value = 1 - device.temperatureDisplayUnits;

        EvrythngAPI.updateDeviceSendAction(
                device,
                "_setTemperatureDisplayUnits",
                "desired_value",
                value,
                new CompletionHandler() {
                    @Override
                    public void handle(final Object result) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            public void run() {
                                // Hidden on success and on error alike, before the error check can
                                // return.
                                progressBar.setVisibility(View.INVISIBLE);

                                String errorMessage = JSON.error(result);
                                if (errorMessage != null) {
                                    HomeCenter.alert(EditSensorActivity.this, errorMessage);
                                    return;
                                }
                                // The change is applied locally and redrawn right away; the flag
                                // makes the next periodic callback skip its reload.
                                skipAutoUpdate = true;

                                device.temperatureDisplayUnits = value;
                                reloadData();
                            }
                        });
                    }
                }
        );
    }

    private void hideDeviceAction() {
        HomeCenter.alertRemoveDeviceWithCompletion(this, device, new CompletionHandler() {
            public void handle(Object response) {
                // A null response means removal succeeded and the screen closes. The string
                // "Cancel" means the user backed out and nothing happens. Any other string is
                // shown as an error.
                if (response == null) {
                    // ok
                    finish();

                } else if (!response.equals("Cancel")) {
                    // error
                    HomeCenter.alert(EditSensorActivity.this, (String) response);
                }
            }
        });
    }
}

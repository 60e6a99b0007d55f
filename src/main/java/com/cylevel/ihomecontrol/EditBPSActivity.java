/*
 * Shows a settings screen for one battery-powered sensor, found by the "thngID" intent extra, as a
 * single list whose rows are identified by their label strings. onCreate builds the label list
 * once. The adapter draws each row by its label and position, and item clicks are routed by the
 * same labels to actions. While the screen is resumed, periodic updates call reloadData, which
 * refreshes the device from HomeCenter, may offer notification setup, and fetches recent readings
 * into lastUpdate and lastDetect before redrawing. Rows read the shared device, timestamp and
 * occupancy fields each time they are drawn, so changes appear only after invalidateViews.
 */
package com.cylevel.ihomecontrol;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.Html;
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

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class EditBPSActivity extends AnalyticsActivity {

    /**
     * Shown while a buzzer change is pending and hidden again when its reply arrives.
     */
    private ProgressBar progressBar;
    private ListView listView;
    /**
     * Key used both to look up the device and to pass to the history and time zone screens.
     */
    private String thngID;
    /**
     * Replaced from HomeCenter on every reload; a null lookup closes the screen.
     */
    private iHomeDevice device;
    /**
     * Timestamp of the newest "autohealthcheck" reading in epoch milliseconds; zero means none has
     * been seen, which hides the connected text and the "as of" time.
     */
    private long lastUpdate = 0;
    /**
     * Timestamp of the newest reading with value 1 for the sensor's state property; zero means no
     * detection is known.
     */
    private long lastDetect = 0;
    /**
     * Becomes true once a readings reply has been handled; until then the statistics footer stays
     * empty instead of showing the not-connected text.
     */
    private boolean isLoaded = false;

    /**
     * Occupancy choices in minutes, offered only to motion sensors; each becomes a row label such
     * as "30 minutes (recommended)" whose leading number is parsed back when tapped.
     */
    private int occupancy[] = {5, 10, 15, 30};
    /**
     * List position of the first occupancy row; it stays 0 for other sensor types, and the adapter
     * reads a value above zero as meaning occupancy rows exist.
     */
    private int occupancyIdx = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_edit_bps);

        this.progressBar = (ProgressBar)this.findViewById(R.id.progressBar1);

        this.thngID = this.getIntent().getStringExtra("thngID");
        device = HomeCenter.deviceWithThngID(this.thngID);
        // Without a known device no row can be drawn, so the screen closes before any views are
        // wired.
        if (device == null) {
            this.finish();
            return;
        }

        // Labels double as row identifiers: itemSelectedAction and the adapter compare against
        // these exact strings, so renaming one here must be matched there. Order matters too,
        // since the adapter adds the STATISTICS header at position 1.
        final List<String> items = new ArrayList<String>();

        items.add("Device");
        items.add("State History");
        items.add("Device Name");
        items.add("Battery Status");
        items.add("Time Zone");

        if (device.deviceType() == DeviceType.MotionBPS) {

            // Taken before the choices are added, so it equals their first position: after the
            // five rows above it is 5, and the choices sit at positions 5 to 8.
            occupancyIdx = items.size();
            // Only the 30-minute choice gets the suffix; parsing on tap splits on whitespace, so
            // the suffix never reaches the number.
            for (int i = 0; i < occupancy.length; i++)
                items.add(String.format("%d minutes%s",occupancy[i],(occupancy[i] == 30)?" (recommended)":""));

        } else if (device.deviceType() == DeviceType.DoorBPS) {

            // Door sensors get a buzzer toggle row in place of the occupancy choices; leak sensors
            // get neither.
            items.add("Buzzer");

        }

        items.add("Firmware Version");
        items.add("Check for update");
        // Placeholder row that the adapter turns into the "Add a Rule" and "Remove Device"
        // buttons.
        items.add("Footer");

        listView = (ListView)this.findViewById(R.id.listView1);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowID) {
                // Clicks are resolved through the label, not the position, so the varying number
                // of middle rows needs no offset math.
                EditBPSActivity.this.itemSelectedAction(items.get(position));
            }
        });

        // The adapter receives a new array made from the labels, so later changes to items would
        // not show in the list.
        final ListAdapter adapter = new ListAdapter(this,items);
        listView.setAdapter(adapter);

        ImageButton cancel = (ImageButton)this.findViewById(R.id.imageButtonCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each completed update reloads this screen's data; onPause stops the updates so no
        // reloads arrive while the screen is hidden.
        HomeCenter.startPeriodicUpdates(false, new CompletionHandler() {
            @Override
            public void handle(final Object result) {
                EditBPSActivity.this.reloadData();
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();

        HomeCenter.stopPeriodicUpdates();
    }

    private void reloadData() {

        // Posting to the main looper lets this be called from any thread, since the body touches
        // views and may finish the activity.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                device = HomeCenter.deviceWithThngID(thngID);
                // A device removed elsewhere leaves nothing to show, as in onCreate.
                if (device == null) {
                    finish();
                    return;
                }
                listView.invalidateViews();

                // Called on each reload, but its flag and the empty-rules check limit the prompt
                // to at most one per screen instance.
                showSuccessAlert();

                // Only the first entry of the reply is read, taken as the newest health check; an
                // empty reply leaves lastUpdate and isLoaded unchanged.
                EvrythngAPI.getRecentValuesForDevice(device, "autohealthcheck", new CompletionHandler() {
                    @Override
                    public void handle(Object result) {
                        JSON json = new JSON(result);
                        if (json.length() > 0) {
                            JSON value = new JSON(json.get(0));
                            lastUpdate = value.getLong("timestamp");
                            // The redraw goes through the main looper because view updates must
                            // run there and the reply's thread is not assumed.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    isLoaded = true;
                                    listView.invalidateViews();
                                }
                            });
                        }
                    }
                });

                // Picks the property whose value 1 means the sensor fired; other device types
                // leave the key empty and skip the detection request.
                String key = "";
                DeviceType type = device.deviceType();
                if (type == DeviceType.DoorBPS)
                    key = "doorstate";
                else if (type == DeviceType.LeakBPS)
                    key = "leakdetected";
                else if (type == DeviceType.MotionBPS)
                    key = "motiondetected";
                if (!key.equals("")) {

                    EvrythngAPI.getRecentValuesForDevice(device, key, new CompletionHandler() {
                        @Override
                        public void handle(Object result) {
                            JSON resp = new JSON(result);
                            // Example: values 0, 1, 1 set lastDetect from the second entry; a
                            // reply with no 1 keeps the earlier lastDetect.
                            for (int i = 0; i < resp.length(); i++) {
                                JSON dict = new JSON(resp.get(i));
                                // first entry with value 1 is the latest detection
                                int value = dict.getInt("value");
                                if (value == 1) {
                                    lastDetect = dict.getLong("timestamp");
                                    break;
                                }
                            }

                            // Runs even when nothing matched, so isLoaded still becomes true and
                            // the footer can show its not-connected text.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    isLoaded = true;
                                    listView.invalidateViews();
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the subtitle for the Device row: a state word for door and leak sensors, then a time.
     * Door or leak sensors with lastUpdate 0 show only the word; motion sensors show nothing until
     * both timestamps are known.
     */
    private String bpsDeviceDescription(iHomeDevice bps) {

        String text = "";
        switch (bps.deviceType()) {
            case DoorBPS:
                text = text + (bps.doorState ? "Open" : "Closed");
                break;
            case LeakBPS:
                text = text + (bps.leakDetected ? "Leak Detected" : "No Leak Detected");
                break;
            default:
                break;
        }

        // Times older than DevicesFragment.bpsMaxHoursForHourDisplay hours include the date; newer
        // ones show only the clock time.
        if (lastUpdate > 0) {
            Date updated = new Date(lastUpdate);
            // Whole hours by integer division: 90 minutes ago is 5,400,000 ms, which gives 1.
            long hours = (System.currentTimeMillis() - lastUpdate) / 1000 / 3600;
            if (bps.deviceType() == DeviceType.MotionBPS) {
                if (lastDetect > 0) {
                    Date detected = new Date(lastDetect);
                    long detectHours = (System.currentTimeMillis() - lastDetect) / 1000 / 3600;
                    SimpleDateFormat fmt = new SimpleDateFormat((detectHours > DevicesFragment.bpsMaxHoursForHourDisplay) ? "M/d/yy h:mma" : "h:mma");
                    // The formatted time is lowercased so "PM" reads "pm"; motion sensors have no
                    // state word, so the text starts with "Last Motion - ".
                    text = text + "Last Motion - " + fmt.format(detected).toLowerCase();
                }
            } else {
                SimpleDateFormat fmt = new SimpleDateFormat((hours > DevicesFragment.bpsMaxHoursForHourDisplay) ? "M/d/yy h:mma" : "h:mma");
                // Example: a closed door checked two hours ago reads "Closed as of 3:05pm" when
                // two does not exceed the threshold.
                text = text + " as of " + fmt.format(updated).toLowerCase();
            }
        }

        return text;
    }

    /**
     * Routes a tapped row by its label; labels with no branch here, such as "Device", "Battery
     * Status", "Buzzer" and "Firmware Version", do nothing on tap.
     */
    private void itemSelectedAction(String item) {

        if (item.equals("State History")) {

            Intent activity = new Intent(this,PowerUsageHistoryActivity.class);
            activity.putExtra("thngID",this.thngID);
            startActivity(activity);

            final HashMap<FabricAttribute, Object> logEventAttrs = new HashMap<FabricAttribute, Object>();
            logEventAttrs.put(FabricAttribute.Type,device.deviceType().name());
            // The analytics event records the sensor type name, for example "DoorBPS".
            FabricAnalytics.logEvent(FabricEvent.StateHistory, logEventAttrs);

        } else if (item.equals("Device Name")) {
            this.editDeviceName();
        } else if (item.equals("Time Zone")) {

            Intent activity = new Intent(this,TimeZoneActivity.class);
            activity.putExtra("thngID",this.thngID);
            startActivity(activity);

        } else if (item.equals("Check for update")) {

            // The completion does nothing with its result.
            iHomeAPI.checkFirmwareUpdateForDevice(this, device, false, new CompletionHandler() {
                @Override
                public void handle(Object result) {
                }
            });
            
            final HashMap<FabricAttribute, Object> logEventAttrs = new HashMap<FabricAttribute, Object>();
            logEventAttrs.put(FabricAttribute.Type,this.device.deviceType().name());
            FabricAnalytics.logEvent(FabricEvent.FirmwareUpdateManual, logEventAttrs);
        } else if (item.contains("minutes")) {

            // Only occupancy labels contain "minutes". Example: "30 minutes (recommended)" splits
            // into "30", "minutes" and "(recommended)", so fields[0] is "30", which is sent as the
            // cooldown text and parsed to 30 for the local copy.
            final String[] fields = item.split("\\s+");
            final int minutes = Integer.parseInt(fields[0]);

            EvrythngAPI.updateDeviceProperty(device, "cooldown", fields[0], new CompletionHandler() {
                @Override
                public void handle(Object result) {
                    String error = JSON.error(result);
                    if (error != null) {
                        HomeCenter.alert(EditBPSActivity.this,error);
                    } else {
                        // The local cooldown changes only after the request succeeds; reloadData
                        // then redraws the check marks and the header text.
                        device.cooldown = minutes;
                        reloadData();
                    }
                }
            });

        }
    }

    /**
     * Asks for a new name and sends it only if it is non-empty, differs from the current one, and
     * passes both HomeCenter checks.
     */
    void editDeviceName() {
        HomeCenter.textAlertWithCompletion(this, "Rename \"" + device.name + "\":", "Enter a new name", 0, "Rename", new CompletionHandler() {
            @Override
            public void handle(final Object result) {

                // A null result means the prompt was dismissed.
                if (result == null)
                    return;

                final String name = (String) result;
                if ((name.length() > 0) && !name.equals(device.name)) {

                    // The uniqueness check runs only when the alphanumeric check passes; both
                    // receive this activity.
                    if (HomeCenter.validateAlphanumericString(name, EditBPSActivity.this) && HomeCenter.validateUniqueDeviceName(name, EditBPSActivity.this)) {

                        EvrythngAPI.updateDeviceName(device, name, new CompletionHandler() {

                            @Override
                            public void handle(final Object response) {
                                String error = JSON.error(response);
                                if (error != null)
                                    HomeCenter.alert(EditBPSActivity.this, error);
                                else {
                                    // As with cooldown, the local name is set only after the
                                    // request succeeds, then reloaded so the Device and Device
                                    // Name rows show it.
                                    device.name = name;
                                    reloadData();
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * The completion value encodes the outcome: null means the device was removed and the screen
     * closes, "Cancel" means the user backed out and nothing is shown, and any other value is
     * shown as an error text.
     */
    private void hideDeviceAction() {
        HomeCenter.alertRemoveDeviceWithCompletion(this, device, new CompletionHandler() {
            @Override
            public void handle(final Object error) {

                if (error == null) {

                    finish();

                } else if (!error.equals("Cancel")) {

                    HomeCenter.alert(EditBPSActivity.this, (String) error);

                }

            }
        });

    }

    /**
     * Held per activity instance, so a new visit to this screen can ask again while the device
     * still has no rules.
     */
    private boolean didShowSuccessAlert = false;
    private void showSuccessAlert() {

        // The prompt is offered only for a device that has no sensor rules yet.
        if ((device.sensorRules.size() == 0) && !didShowSuccessAlert) {

            // Set before the dialog is shown so later periodic reloads cannot stack a second
            // dialog while the first is open.
            didShowSuccessAlert = true;

            HomeCenter.alertWithCompletion(this, "Notifications", device.name + " setup is complete!\n\nEnable sensor notifications to stay informed about your home. You can adjust notification preferences in the \"Rules\" section of the app.\n\nDo you want to receive notifications?", "No, I do not want to receive notifications", null, "Yes! Send Notifications", new CompletionHandler() {
                @Override
                public void handle(final Object result) {

                    Object response = result;
                    // A null result, such as from a dismissed dialog, is handled as a refusal.
                    if (response == null)
                        response = "No";

                    // Tracks whether any rule was added, so the rules are sent once at the end
                    // instead of after each change.
                    boolean needsUpdate = false;

                    // create basic rules if required
                    if (device.sensorRules.size() == 0) {

                        // sensor battery is low
                        {
                            // The baseline rules are added whatever the answer, as long as the
                            // device still has no rules; the size is checked again because it may
                            // have changed while the dialog was open.
                            SensorRule rule = SensorRule.createNewRuleWithName("Sensor battery is low");
                            rule.setNotify(true);

                            // The condition matches when the battery property equals "LOW".
                            JSON json = new JSON("{\"property\": \"battery\", \"operator\": \"eq\", \"value\": \"LOW\"}");
                            rule.conditions.array.put(json.object);

                            // The time restriction fields limit this rule to hours 9 through 22.
                            rule.timeRestrictionEnabled = true;
                            rule.startHour = 9;
                            rule.endHour = 22;

                            device.updateSensorRule(rule);
                        }

                        // sensor is disconnected
                        {
                            SensorRule rule = SensorRule.createNewRuleWithName("Sensor is disconnected");
                            rule.setNotify(true);

                            // Matches when the health-check property reads "0", the same property
                            // whose timestamps drive lastUpdate.
                            JSON json = new JSON("{\"property\": \"autohealthcheck\", \"operator\": \"eq\", \"value\": \"0\"}");
                            rule.conditions.array.put(json.object);

                            rule.timeRestrictionEnabled = true;
                            rule.startHour = 9;
                            rule.endHour = 22;

                            device.updateSensorRule(rule);
                        }

                        needsUpdate = true;
                    }

                    // Matches the positive button text, which starts with "Yes"; the negative text
                    // and the null default do not.
                    if (((String) response).startsWith("Yes")) {

                        SensorRule rule = SensorRule.createNewRuleWithName("Sensor was triggered");
                        rule.setNotify(true);

                        String key = "";
                        DeviceType type = device.deviceType();
                        if (type == DeviceType.DoorBPS)
                            key = "doorstate";
                        else if (type == DeviceType.LeakBPS)
                            key = "leakdetected";
                        else if (type == DeviceType.MotionBPS)
                            key = "motiondetected";
                        // Sensor types without a trigger property get no trigger rule, and by
                        // themselves do not require a save.
                        if (!key.equals("")) {

                            // Example: a leak sensor produces the condition with property
                            // "leakdetected", operator "eq" and value "1".
                            JSON json = new JSON(String.format("{\"property\": \"%s\", \"operator\": \"eq\", \"value\": \"1\"}", key));
                            rule.conditions.array.put(json.object);

                            device.updateSensorRule(rule);

                            needsUpdate = true;
                        }

                    }

                    if (needsUpdate) {
                        // The completion does nothing with its result.
                        device.updateSensorRulesWithCompletionHandler(new CompletionHandler() {
                            @Override
                            public void handle(final Object error) {
                            }
                        });
                    }

                }
            });

        }

    }

    /**
     * Draws each label's row with the list_item layout and adjusts it by label and position.
     */
    class ListAdapter extends ArrayAdapter<Object> {

        public ListAdapter(Context context, List<String> data) {

            super(context, R.layout.list_item,R.id.textViewTitle,data.toArray());
        }

        @Override
        public int getViewTypeCount() {
            // Each position gets its own view type, so a recycled row view is reused only for the
            // same position; this keeps the headers, footers, switches and buttons set on one row
            // from showing on another, since the branches below rarely reset them.
            return this.getCount();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = super.getView(position,convertView,parent);

            final RelativeLayout relativeLayoutFooter = (RelativeLayout)view.findViewById(R.id.relativeLayoutFooter);
            final RelativeLayout relativeLayoutHeader = (RelativeLayout)view.findViewById(R.id.relativeLayoutHeader);

            final TextView textViewFooter = (TextView)view.findViewById(R.id.textViewFooter);
            final TextView textViewHeader = (TextView)view.findViewById(R.id.textViewHeader);
            final ImageView imageViewLeft = (ImageView)view.findViewById(R.id.imageViewLeft);
            TextView textViewTitle = (TextView)view.findViewById(R.id.textViewTitle);
            TextView textViewDetails = (TextView)view.findViewById(R.id.textViewDetails);
            TextView textViewDescription = (TextView)view.findViewById(R.id.textViewDescription);

            String item = (String)this.getItem(position);

            textViewTitle.setText(item);

            // Position 1 is the "State History" row, which carries the STATISTICS header and the
            // connection footer.
            if (position == 1) {

                relativeLayoutHeader.setVisibility(View.VISIBLE);
                textViewHeader.setText("STATISTICS");

                relativeLayoutFooter.setVisibility(View.VISIBLE);
                // Before any reply is handled the footer is empty; afterwards it defaults to the
                // red not-connected text until lastUpdate is known.
                String text = (EditBPSActivity.this.isLoaded) ? "Not connected to iHome Cloud" : "";
                textViewFooter.setTextColor(HomeCenter.getColorWithID(EditBPSActivity.this, R.color.red));

                SimpleDateFormat fmt = new SimpleDateFormat("M/d/yy h:mma");

                DateFormatSymbols syms = new DateFormatSymbols();
                // Replaces the AM/PM markers so times read like "3:05pm".
                syms.setAmPmStrings(new String[]{"am","pm"});
                fmt.setDateFormatSymbols(syms);

                if (EditBPSActivity.this.lastUpdate > 0) {
                    Date updated = new Date(EditBPSActivity.this.lastUpdate);
                    // A known health-check time switches the footer to dark gray and replaces the
                    // not-connected text.
                    textViewFooter.setTextColor(HomeCenter.getColorWithID(EditBPSActivity.this, R.color.dark_gray));
                    text = "Connected to iHome Cloud " + fmt.format(updated);
                }

                if (EditBPSActivity.this.lastDetect > 0) {
                    Date detected = new Date(EditBPSActivity.this.lastDetect);
                    DeviceType type = EditBPSActivity.this.device.deviceType();
                    // The label says "motion" or "leak" by type and "open" for any other type; for
                    // a motion sensor a second line "Last motion detected" followed by the time is
                    // added.
                    text = text + "\nLast " + ((type == DeviceType.MotionBPS) ? "motion" : (type == DeviceType.LeakBPS) ? "leak" : "open") + " detected " + fmt.format(detected);
                }

                textViewFooter.setText(text);
            }

            if (item.equals("Device")) {

                relativeLayoutFooter.setVisibility(View.VISIBLE);
                textViewFooter.setText("");

                view.findViewById(R.id.viewFooterSeparator).setVisibility(View.VISIBLE);
                textViewTitle.setText(device.name);

                // The title is bold while device.bpsState() is true.
                textViewTitle.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/AvenirNextLTPro-Regular.otf"), (device.bpsState()) ? Typeface.BOLD : Typeface.NORMAL);
                textViewDescription.setVisibility(View.VISIBLE);
                textViewDescription.setText(bpsDeviceDescription(device));
                imageViewLeft.setImageBitmap(device.bpsIcon(EditBPSActivity.this));
                // Makes the icon square by using its layout height as its width.
                imageViewLeft.getLayoutParams().width = imageViewLeft.getLayoutParams().height;
                textViewTitle.setFocusable(true);

            } else if (item.equals("Device Name")) {

                relativeLayoutHeader.setVisibility(View.VISIBLE);
                textViewHeader.setText("DETAILS");
                textViewDetails.setText(device.name);

            } else if (item.equals("Buzzer")) {

                Button buttonSwitch = (Button)view.findViewById(R.id.buttonSwitch);
                buttonSwitch.setBackgroundResource((device.buzzer) ? R.drawable.switch_on : R.drawable.switch_off);
                // The switch is 1.6 times as wide as it is tall: 100 px tall gives 160 px wide.
                buttonSwitch.getLayoutParams().width = (int)(buttonSwitch.getLayoutParams().height * 1.6);
                buttonSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Both values come from the state at tap time: when the buzzer is on, "0"
                        // is sent and the local state becomes off on success.
                        final String command = (device.buzzer) ? "0" : "1";
                        final boolean buzzer = !device.buzzer;

                        progressBar.setVisibility(View.VISIBLE);
                        EvrythngAPI.updateDeviceProperty(device, "buzzer", command, new CompletionHandler() {
                            @Override
                            public void handle(final Object result) {
                                final String error = JSON.error(result);
                                if (error != null) {
                                    HomeCenter.alert(EditBPSActivity.this, error);
                                } else {
                                    device.buzzer = buzzer;
                                }

                                // Runs on success and failure alike, so the spinner always hides
                                // and the switch redraws from device.buzzer.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.INVISIBLE);
                                        listView.invalidateViews();
                                    }
                                });

                            }
                        });

                    }
                });

                textViewTitle.setFocusable(true);

            } else if (item.equals("Battery Status")) {

                textViewDetails.setText(device.battery);
                textViewTitle.setFocusable(true);

            } else if (item.equals("Time Zone")) {

                // Shows only the last part of a time zone ID, with underscores turned into spaces,
                // so "America/New_York" shows "New York".
                String[] fields = device.timeZone.replace("_", " ").split("/");
                textViewDetails.setText(fields[fields.length - 1]);

            } else if (item.equals("Firmware Version")) {

                relativeLayoutHeader.setVisibility(View.VISIBLE);
                textViewHeader.setText("FIRMWARE");

                textViewDetails.setText(device.firmwareVersion);
                textViewTitle.setFocusable(true);

                // Only motion sensors, where occupancyIdx is above zero, get the battery-life note
                // under the firmware row.
                if (EditBPSActivity.this.occupancyIdx > 0) {

                    relativeLayoutFooter.setVisibility(View.VISIBLE);
                    textViewFooter.setText("Note: choosing a shorter occupancy duration may impact battery life.");

                }

            } else if (item.equals("Footer")) {

                // Hides the normal row content so only the footer and its buttons show.
                view.findViewById(R.id.relativeLayoutContent).setVisibility(View.GONE);
                relativeLayoutFooter.setVisibility(View.VISIBLE);
                textViewFooter.setText("");

                LinearLayout buttons = (LinearLayout)view.findViewById(R.id.linearLayoutButtons);
                // The buttons are added only to an empty container, so redrawing the same row view
                // does not add them twice.
                if (buttons.getChildCount() == 0) {

                    Button button = HomeCenter.newButton(EditBPSActivity.this.getApplicationContext(), "Add a Rule", R.color.green);

                    // One params object is shared by both buttons, giving each a 15 dip margin on
                    // every side.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    int margin = HomeCenter.dipToPixels(15);
                    params.setMargins(margin,margin,margin,margin);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Stores the request in a static field of MainActivity and closes this
                            // screen instead of opening a rule editor here.
                            MainActivity.requestedAction = RequestedAction.AddRule;
                            EditBPSActivity.this.finish();
                        }
                    });
                    buttons.addView(button,params);

                    button = HomeCenter.newButton(EditBPSActivity.this.getApplicationContext(), "Remove Device", R.color.red);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideDeviceAction();
                        }
                    });
                    buttons.addView(button,params);
                }

            } else {

                // Any remaining label is an occupancy choice; for other sensor types nothing
                // further is set.
                if (EditBPSActivity.this.occupancyIdx > 0) {

                    // idx is the row's offset among the choices, 0 to 3 for the four durations.
                    int idx = position - EditBPSActivity.this.occupancyIdx;
                    if (idx == 0) {

                        relativeLayoutHeader.setVisibility(View.VISIBLE);
                        // The header explanation repeats the currently saved cooldown value.
                        textViewHeader.setText(Html.fromHtml(String.format("OCCUPANCY DURATION<br><font color='darkgray'>When your sensor detects motion, it will notify the cloud. After %d minutes, if no motion is detected, the sensor will notify the cloud that the room is unoccupied. Any motion during this period will reset the occupancy timer.</font>",device.cooldown)));

                    }
                    if ((idx >= 0) && idx < EditBPSActivity.this.occupancy.length) {

                        Button buttonSwitch = (Button)view.findViewById(R.id.buttonSwitch);
                        // The row whose label starts with the saved cooldown number gets the check
                        // icon; with a cooldown of 10, "10 minutes" is checked.
                        buttonSwitch.setBackgroundResource((item.startsWith(String.format("%d",device.cooldown))) ? R.drawable.check_icon : R.drawable.uncheck_icon);
                        buttonSwitch.getLayoutParams().width = buttonSwitch.getLayoutParams().height;
                        // Made non-clickable so the icon does not take the tap itself.
                        buttonSwitch.setClickable(false);

                    }
                }

            }

            return view;
        }
    }


}

/*
 * Runs the screen that creates or edits a sensor rule: the sensor to watch, its trigger
 * conditions, the plugs to switch, an optional time window and a notify flag. onCreate finds the
 * sensor that owns the passed rule UUID and fills a separate working rule, pendingRule, which
 * every dialog and row switch edits. After each edit, reloadData rebuilds the row labels from
 * pendingRule, and both the click listener and ListAdapter turn a row position back into a device
 * or condition index using the same offset rules. Saving validates pendingRule, removes the rule
 * from its old sensor if the sensor changed, then hands it to the chosen sensor and pushes that
 * sensor's rules out. A non-null notificationType switches to notification mode, which has no
 * device rows and a different summary.
 */
package com.cylevel.ihomecontrol;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditSensorRuleActivity extends AnalyticsActivity {

    private ListView listView;
    private ProgressBar progressBar;

    /**
     * Row labels in display order. "Device" and "Trigger" repeat once per entry, so code that
     * handles them works out the entry index from the row position.
     */
    private List<String> items;
    /**
     * Rule UUID from the intent. It finds the owning sensor at start, and deleteSensorRule removes
     * this UUID from origSensor.
     */
    private String ruleUUID;
    /**
     * sensor is the sensor chosen now and selectSensor can change it. origSensor is the sensor
     * that owned the rule when the screen opened, or null for a new rule. saveButtonAction
     * compares the two to decide whether the old copy must be deleted first.
     */
    private iHomeDevice sensor, origSensor;
    /**
     * Working copy that every edit changes. The sensor only receives it in updateSensorRule.
     */
    private SensorRule pendingRule;
    /**
     * True when no sensor holds ruleUUID. It hides the top Save button, adds a "Create Rule"
     * footer button and reports setup to AppRating after a save.
     */
    private boolean isNewRule;
    /**
     * Non-null means notification mode. It comes from the intent or is inferred in onCreate, and
     * it changes the row layout, the offsets and the summary wording.
     */
    private NotificationType notificationType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup view
        setContentView(R.layout.activity_edit_sensor_rule);

        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        TextView title = (TextView) findViewById(R.id.textViewTitle);

        // Setup rule
        ruleUUID = getIntent().getStringExtra("ruleUUID");
        notificationType = (NotificationType)getIntent().getSerializableExtra("NotificationType");
        // A null result marks a new rule; see isNewRule.
        sensor = HomeCenter.sensorWithRuleUUID(ruleUUID);
        isNewRule = (sensor == null);
        origSensor = sensor;

        if (sensor != null) {
            title.setText("Edit Sensor Rule");
            // A fresh rule is filled from the stored one, so edits land on pendingRule until
            // updateSensorRule passes it to the sensor.
            pendingRule = SensorRule.createNewRuleWithName("");
            pendingRule.copyFromRule(sensor.sensorRuleWithUUID(ruleUUID));
            // A rule that notifies users but controls no devices opens in notification mode even
            // when the intent carried no type, so the device rows disappear.
            if (pendingRule.notifyUserIDs.size() > 0 && (pendingRule.devices.length() == 0)) {
                notificationType = NotificationType.PushNotification;
                title.setText("Edit Notification");
            }
        } else {
            title.setText("Create Sensor Rule");
            // A new rule is named with the intent's string, which the user can rename through the
            // "Rule Name" row.
            pendingRule = SensorRule.createNewRuleWithName(ruleUUID);

            if (notificationType != null) {
                // Notification rules start with notify switched on, because in this mode the
                // summary row offers no notify checkbox.
                pendingRule.setNotify(true);
                title.setText("Create Notification");
            }
        }

        // Setup list
        listView = (ListView) findViewById(R.id.listView1);
        // Dispatches by row label rather than position, because the number of device and trigger
        // rows varies. Repeated labels are turned into indexes here.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (items.get(position).equals("Rule Name")) {
                    editRuleName();
                } else if (items.get(position).equals("Device")) {
                    // Device rows start right after "Rule Name" at position 0, so position 1 is
                    // device 0.
                    alertRemoveDevice(position - 1);
                } else if (items.get(position).equals("Add Device...")) {
                    addDeviceAction();
                } else if (items.get(position).equals("Sensor")) {
                    selectSensor();
                } else if (items.get(position).equals("Trigger")) {
                    // Notification mode puts triggers after "Rule Name" and "Sensor", giving an
                    // offset of 2. Otherwise N device rows, "Add Device..." and "Sensor" come
                    // first, giving N+3. Example: with 2 devices the first "Trigger" is position
                    // 5, which maps to condition 0. This must match the offset in
                    // ListAdapter.getView.
                    int offset = notificationType != null ? 2 : pendingRule.devices.length() + 3;
                    editTrigger(position - offset);
                } else if (items.get(position).equals("Add Trigger...")) {
                    addTrigger();
                } else if (items.get(position).equals("Starts")) {
                    // The picker opens at the current start time, and reloadData refreshes the row
                    // text.
                    TimePickerDialog dialog = new TimePickerDialog(EditSensorRuleActivity.this, R.style.TimePickerDialog, new TimePickerDialog.OnTimeSetListener() {

                        @Override
                        public void onTimeSet(TimePicker timePicker, int i, int i1) {
                            // Hour and minute are read from the picker through
                            // HomeCenter.getHourMinute; the callback's own i and i1 arguments are
                            // not used.
                            int[] hourMinute = HomeCenter.getHourMinute(timePicker);
                            pendingRule.startHour = hourMinute[0];
                            pendingRule.startMinute = hourMinute[1];

                            reloadData();
                        }
                    }, pendingRule.startHour, pendingRule.startMinute, false);
                    dialog.show();
                } else if (items.get(position).equals("Ends")) {
                    TimePickerDialog dialog = new TimePickerDialog(EditSensorRuleActivity.this, R.style.TimePickerDialog, new TimePickerDialog.OnTimeSetListener() {

                        @Override
                        public void onTimeSet(TimePicker timePicker, int i, int i1) {
                            int[] hourMinute = HomeCenter.getHourMinute(timePicker);
                            pendingRule.endHour = hourMinute[0];
                            pendingRule.endMinute = hourMinute[1];

                            reloadData();
                        }
                    }, pendingRule.endHour, pendingRule.endMinute, false);
                    dialog.show();
                }
            }
        });

        // Setup save button
        Button button = (Button) findViewById(R.id.buttonSave);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveButtonAction();
            }
        });
        // A new rule is saved from the footer "Create Rule" button instead.
        if (isNewRule) button.setVisibility(View.GONE);

        // Setup cancel button
        ImageButton imageButton = (ImageButton) findViewById(R.id.imageButtonCancel);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Reload data
        reloadData();
    }

    /**
     * Posts to the main looper so it can be called from dialog and network callbacks. It rebuilds
     * the labels and sets a new adapter each time. The label order here sets the offsets used by
     * the click listener and getView, so a new row type before the triggers means those offsets
     * must change too.
     */
    private void reloadData() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Setup list items
                items = new ArrayList<>();
                items.add("Rule Name");
                for (int i = 0; i < pendingRule.devices.length(); i++) {
                    items.add("Device");
                }
                if (notificationType == null) {
                    items.add("Add Device...");
                }
                items.add("Sensor");
                for (int i = 0; i < pendingRule.conditions.length(); i++) {
                    items.add("Trigger");
                }
                // "Add Trigger..." appears only while some trigger type for this sensor is still
                // unused. With no sensor, triggers() is empty, so the row never appears.
                if (pendingRule.conditions.length() < triggers().length()) {
                    items.add("Add Trigger...");
                }
                items.add("Limit to time period?");
                if (pendingRule.timeRestrictionEnabled) {
                    items.add("Starts");
                    items.add("Ends");
                    items.add("Repeat");
                }
                items.add("Summary");
                items.add("Footer");

                // The first visible position and its pixel offset are captured before setAdapter,
                // which would otherwise scroll back to the top, and are restored afterwards.
                int index = listView.getFirstVisiblePosition();
                View v = listView.getChildAt(0);
                int top = (v == null) ? 0 : v.getTop();

                ListAdapter adapter = new ListAdapter(EditSensorRuleActivity.this, items);
                listView.setAdapter(adapter);
                listView.setSelectionFromTop(index, top);
            }
        });
    }

    /**
     * Returns the trigger types the current sensor offers, as single-key objects mapping a display
     * name to a property key. The Motion, Leak and Door BPS models each get one. Any other model
     * gets all six. With no sensor the list is empty.
     */
    private JSON triggers() {
        if (sensor == null) return new JSON("[]");
        DeviceType type = iHomeDevice.deviceTypeByModel(sensor.model());
        if (type == DeviceType.MotionBPS)
            return new JSON("[{\"Motion\": \"motiondetected\"}]");
        else if (type == DeviceType.LeakBPS)
            return new JSON("[{\"Liquid\": \"leakdetected\"}]");
        else if (type == DeviceType.DoorBPS)
            return new JSON("[{\"Door/Window\": \"doorstate\"}]");

        return new JSON("[" +
                "{\"Temperature\" : \"temperature\"}," +
                " {\"Humidity\" : \"humidity\"}," +
                "{\"Light\" : \"lightleveltriggered\"}," +
                " {\"Sound\" : \"sounddetected\"}," +
                "{\"Motion\" : \"motiondetected\"}," +
                " {\"Occupancy\" : \"occupancydetected\"}" +
                "]");
    }

    /**
     * Builds text such as "door/window is open". For "eq", the values "0" and "1" become words.
     * For "gt" and "lt", the number stays. Any other operator, such as a condition just added with
     * only a property, blanks both condition and value. Example: property "humidity", operator
     * "lt", value "40" gives "humidity drops below 40%".
     */
    String triggerDescription(JSON json) {
        String prop = json.getString("property");
        String operator = json.getString("operator");
        String value = json.getString("value");
        String condition;
        if (operator.equals("eq")) {
            condition = "is ";
            if (value.equals("0")) value = triggerValueName(prop, false);
            else if (value.equals("1")) value = triggerValueName(prop, true);
        } else if (operator.equals("gt")) {
            condition = "exceeds ";
        } else if (operator.equals("lt")) {
            condition = "drops below ";
        } else {
            condition = "";
            value = "";
        }

        // Convert temperature value
        if (value.length() > 0 && prop.equals("temperature") && sensor != null) {
            if (sensor.temperatureDisplayUnits == 1) {
                int fValue = (int) ((HomeCenter.celsiusToFahrenheit(Double.parseDouble(value)) + 0.5));
                value = String.format("%d", fValue);
            }
        }

        // Add unit types
        if (prop.equals("temperature")) value = String.format("%s\u00ba", value) + (sensor!= null && sensor.temperatureDisplayUnits == 1 ? "F" : "C");
        else if (prop.equals("humidity")) value = String.format("%s%%", value);

        return String.format("%s %s%s", triggerPropertyName(prop).toLowerCase(), condition, value);
    }

    /**
     * doorstate uses open/closed, and every other binary property uses detected/not detected. The
     * same words label the radio buttons in editTrigger.
     */
    private String triggerValueName(String prop, boolean value) {
        if (prop.equals("doorstate")) return value ? "open" : "closed";
        else return value ? "detected" : "not detected";
    }

    /**
     * The tag on each repeat button is a weekday number "1" to "7", set in the XML and looked up
     * by the same tag in getView. Each tap flips that day in the rule's recurrence.
     */
    void toggleDayAction(View b) {
        int day = Integer.parseInt((String) b.getTag());
        boolean on = !pendingRule.recurringOnWeekday(day);
        pendingRule.updateRecurrenceDay(day, on);
        reloadData();
    }

    /**
     * Reverse lookup from property key to display name within the current sensor's triggers. It
     * returns "" when the sensor does not offer the property, for example after a different sensor
     * model is chosen. Each trigger object has one key, so keys().next() is its name.
     */
    String triggerPropertyName(String prop) {
        JSON triggers = triggers();
        for (int i = 0; i < triggers.length(); i++) {
            JSONObject trigger = (JSONObject) triggers.get(i);
            String key = trigger.keys().next();
            try {
                if (trigger.getString(key).equals(prop)) {
                    return key;
                }
            } catch (JSONException e) {
            }
        }
        return "";
    }
    /**
     * Display name to property key, the inverse of triggerPropertyName. addTrigger uses it to
     * store the key for the name the user picked.
     */
    String triggerPropertyKey(String key) {
        JSON triggers = triggers();
        for (int i = 0; i < triggers.length(); i++) {
            JSONObject trigger = (JSONObject)triggers.get(i);
            String k = trigger.keys().next();
            try {
                String value = trigger.getString(k);
                if (k.equals(key)) {
                    return value;
                }
            } catch (JSONException e) {
            }
        }
        return "";
    }

    /**
     * Stays empty until the rule is complete enough to describe. That means a sensor and at least
     * one condition, plus at least one device outside notification mode.
     */
    private String summaryText() {
        if (notificationType != null) {
            if (sensor == null || pendingRule.conditions.length() == 0) return "";
            return String.format("The user will be sent a push notification if \"%s\" finds that %s. This rule will occur %s.",
                    sensor.name,
                    triggersSummary(),
                    pendingRule.timeScheduleDescription());
        } else if (sensor == null || pendingRule.devices.length() == 0 || pendingRule.conditions.length() == 0) {
            return "";
        }

        return String.format("If \"%s\" finds that %s, it will %s. This rule will occur %s.",
                sensor.name,
                triggersSummary(),
                devicesSummary(),
                pendingRule.timeScheduleDescription());
    }

    /**
     * Joins each condition's description with " and ", in stored order.
     */
    private String triggersSummary() {
        String result = "";
        for (int i = 0; i < pendingRule.conditions.length(); i++) {
            JSON c = new JSON(pendingRule.conditions.get(i));
            String condition = triggerDescription(c);
            if (result.length() > 0) result += " and ";
            result += condition;
        }
        return result;
    }

    /**
     * Groups plugs by action, and any action other than "_turnOn" counts as off. Example: A on, B
     * off, C on gives: turn "A", "C" ON, and turn "B" OFF.
     */
    private String devicesSummary() {
        StringBuilder plugsOn = new StringBuilder();
        StringBuilder plugsOff = new StringBuilder();

        for (int j = 0; j < pendingRule.devices.length(); j++) {
            JSON device = new JSON(pendingRule.devices.get(j));
            iHomeDevice plug = HomeCenter.deviceWithThngID(device.getString("id"));
            if (device.getString("action").equals("_turnOn")) {
                if (plugsOn.length() > 0) plugsOn.append(", ");
                plugsOn.append(String.format("\"%s\"", plug.name));
            } else {
                if (plugsOff.length() > 0) plugsOff.append(", ");
                plugsOff.append(String.format("\"%s\"", plug.name));
            }
        }

        String action = "";
        if (plugsOn.length() > 0) action += String.format("turn %s ON", plugsOn.toString());
        if (plugsOff.length() > 0){
            if (action.length() > 0) action += ", and ";
            action += String.format("turn %s OFF", plugsOff.toString());
        }
        return action;
    }

    /**
     * A null result ends the edit with no change. A name is applied only if it is non-empty,
     * differs from the current label and passes HomeCenter's alphanumeric check.
     */
    private void editRuleName() {
        HomeCenter.textAlertWithCompletion(this, "Rename \"" + pendingRule.label + "\":", "Enter a new name", 0, "Rename", new CompletionHandler() {
            @Override
            public void handle(Object object) {
                if (object == null) return;
                String name = (String) object;
                if (name.length() > 0 && name.equals(pendingRule.label) == false && HomeCenter.validateAlphanumericString(name, EditSensorRuleActivity.this)) {
                    pendingRule.label = name;
                    reloadData();
                }
            }
        });
    }

    /**
     * The checks run in order and stop at the first failure. A notification rule may have no
     * devices, but every rule needs a sensor and at least one condition.
     */
    void saveButtonAction() {
        if (!HomeCenter.validateAlphanumericString(pendingRule.label, EditSensorRuleActivity.this)) return;
        if (pendingRule.devices.length() == 0 && notificationType == null) {
            HomeCenter.alert(this, "Please choose a SmartPlug to associate with this rule.");
            return;
        }

        if (sensor == null) {
            HomeCenter.alert(this, "Please choose a SmartMonitor to associate with this rule.");
            return;
        }

        if (pendingRule.conditions.length() == 0) {
            HomeCenter.alert(this, "Please choose a Trigger to associate with this rule.");
            return;
        }

        // A name clash is checked only against rules already on the selected sensor. The uuid test
        // lets a rule keep its own name.
        for (SensorRule rule : sensor.sensorRules) {
            if (rule.label.equals(pendingRule.label) && !rule.uuid.equals(pendingRule.uuid)) {
                HomeCenter.alert(this, "Name already exists. Please create a different name for this rule.");
                return;
            }
        }

        // For a new rule origSensor is null, so this branch runs too, and deleteSensorRule calls
        // back at once with null before the update.
        if (sensor != origSensor) {
            // Delete existing rule from different sensor
            deleteSensorRule(new CompletionHandler() {
                @Override
                public void handle(Object object) {
                    String error = JSON.error(object);
                    if (error != null) {
                        HomeCenter.alert(EditSensorRuleActivity.this, error);
                    } else {
                        updateSensorRule();
                    }
                }
            });
        } else {
            // Update existing rule
            updateSensorRule();
        }
    }

    /**
     * Puts pendingRule into the sensor's rules, then pushes them. The callback is moved to the
     * main thread before it touches views. On success the screen closes at once if the sensor and
     * all rule devices are connected. Otherwise a warning is shown first and the screen closes
     * when it is dismissed.
     */
    void updateSensorRule() {
        progressBar.setVisibility(View.VISIBLE);
        sensor.updateSensorRule(pendingRule);
        sensor.updateSensorRulesWithCompletionHandler(new CompletionHandler() {
            @Override
            public void handle(final Object object) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.INVISIBLE);
                        String error = JSON.error(object);
                        if (error != null) {
                            HomeCenter.alert(EditSensorRuleActivity.this, error);
                        } else {
                            if (isNewRule) {
                                AppRating.didSetupRule();
                            }
                            if (sensor.isConnected() && HomeCenter.checkDevicesConnected(pendingRule.devices)) {
                                finish();
                            } else {
                                HomeCenter.alertWithCompletion(EditSensorRuleActivity.this, null, "There was an error communicating with some of your devices. Please verify they are powered on, and within WiFi range.", null, "OK", null, new CompletionHandler() {
                                    @Override
                                    public void handle(Object object) {
                                        finish();
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Used by the footer "Delete Rule" button. For a rule that was never saved, origSensor is
     * null, so this just closes the screen.
     */
    void deleteRuleAction() {
        deleteSensorRule(new CompletionHandler() {
            @Override
            public void handle(Object object) {
                String error = JSON.error(object);
                if (error != null) {
                    HomeCenter.alert(EditSensorRuleActivity.this, error);
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Removes ruleUUID from the sensor that owned it at open and pushes that sensor's rules. With
     * no original sensor, the handler runs at once with null on the caller's thread and no
     * progress bar is shown.
     */
    void deleteSensorRule(final CompletionHandler completionHandler) {
        if (origSensor == null) {
            completionHandler.handle(null);
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        origSensor.deleteSensorRuleWithUUID(ruleUUID);
        origSensor.updateSensorRulesWithCompletionHandler(new CompletionHandler() {
            @Override
            public void handle(final Object object) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.INVISIBLE);
                        completionHandler.handle(object);
                    }
                });
            }
        });
    }

    /**
     * Offers only plugs from validRemoteDevices that the rule does not already contain. No dialog
     * opens when none are left. A chosen plug is added with action "_turnOn", and the switch on
     * its row can flip it.
     */
    private void addDeviceAction() {
        final List<iHomeDevice> devices = new ArrayList<>();
        for (iHomeDevice device : HomeCenter.validRemoteDevices) {
            boolean on = false;
            for (int i = 0; i < pendingRule.devices.length(); i++) {
                JSON d = new JSON(pendingRule.devices.get(i));
                if (d.getString("id").equals(device.thngID)) on = true;
            }

            if (!on && device.isPlug()) {
                devices.add(device);
            }
        }

        // Returning early avoids opening an empty choice dialog.
        if (devices.size() == 0) return;
        String[] deviceNames = new String[devices.size()];
        for (int i=0; i<devices.size(); i++) {
            deviceNames[i] = devices.get(i).name;
        }

        HomeCenter.singleChoiceAlertWithCompletion(this, "Add Device", deviceNames, new CompletionHandler() {
            @Override
            public void handle(Object object) {
                iHomeDevice device = devices.get((int)object);
                JSON d = new JSON(String.format("{\"id\": \"%s\", \"action\": \"_turnOn\"}", device.thngID));
                pendingRule.devices.array.put(d.object);
                reloadData();
            }
        });
    }

    /**
     * devicePos indexes pendingRule.devices and comes from the row position minus one. Confirming
     * rebuilds the array without every entry that has the same id.
     */
    private void alertRemoveDevice(int devicePos) {
        JSON d = new JSON(pendingRule.devices.get(devicePos));
        final iHomeDevice device = HomeCenter.deviceWithThngID(d.getString("id"));

        HomeCenter.alertWithCompletion(this, String.format("Remove device '%s' ?", device.name), null, "Cancel", "Remove", null, new CompletionHandler() {
            @Override
            public void handle(Object object) {
                // The handler receives the title of the tapped button, so only "Remove" changes
                // anything.
                if (object.equals("Remove")) {
                    JSONArray newDevices = new JSONArray();
                    for (int i = 0; i < pendingRule.devices.length(); i++) {
                        JSON d = new JSON(pendingRule.devices.get(i));
                        if (!d.getString("id").equals(device.thngID)) {
                            newDevices.put(d.object);
                        }
                    }
                    pendingRule.devices = new JSON(newDevices);

                    reloadData();
                }
            }
        });
    }

    /**
     * Picking any sensor, even the same one again, clears all conditions, because the available
     * trigger types depend on the sensor model.
     */
    private void selectSensor() {
        final List<iHomeDevice> devices = new ArrayList<>();
        for (iHomeDevice device : HomeCenter.validRemoteDevices) {
            if (device.isSensor()) {
                devices.add(device);
            }
        }

        if (devices.size() == 0) return;
        String[] deviceNames = new String[devices.size()];
        for (int i=0; i<devices.size(); i++) {
            deviceNames[i] = devices.get(i).name;
        }

        HomeCenter.singleChoiceAlertWithCompletion(this, "Select Sensor", deviceNames, new CompletionHandler() {
            @Override
            public void handle(Object object) {
                sensor = devices.get((int)object);
                pendingRule.conditions = new JSON("[]");
                reloadData();
            }
        });
    }

    /**
     * Offers each trigger type whose property no condition uses yet. The chosen one is added with
     * only a property and opened in editTrigger at once. If that dialog is cancelled, the empty
     * operator gets it removed again.
     */
    private void addTrigger() {
        JSON triggers = triggers();
        List<String> availableTriggers = new ArrayList<>();
        for (int i = 0; i < triggers.length(); i++) {
            JSONObject trigger = (JSONObject)triggers.get(i);
            String key = trigger.keys().next();
            try {
                String prop = trigger.getString(key);
                boolean found = false;
                for (int k = 0; k < pendingRule.conditions.length(); k++) {
                    JSON c = new JSON(pendingRule.conditions.get(k));
                    if (c.getString("property").equals(prop)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    availableTriggers.add(key);
                }
            } catch (JSONException e) {
            }
        }

        final String[] triggerNames = availableTriggers.toArray(new String[0]);
        HomeCenter.singleChoiceAlertWithCompletion(this, "Select Trigger", triggerNames, new CompletionHandler() {
            @Override
            public void handle(Object object) {
                // The index refers to triggerNames, which is in the same order as the names shown.
                int triggerIndex = (int) object;
                String triggerName = triggerNames[triggerIndex];

                String k = triggerPropertyKey(triggerName);
                JSON c = new JSON(String.format("{\"property\": \"%s\"}", k));
                pendingRule.conditions.array.put(c.object);

                int conditionIndex = pendingRule.conditions.length() - 1;
                editTrigger(conditionIndex);
            }
        });
    }

    /**
     * temperature and humidity get Exceeds/Drops below with a text field. Every other property
     * gets two radio choices stored as "1" or "0". The first radio is the default unless the
     * stored operator is "lt" or the value is "0", so a new condition starts on Exceeds or the
     * positive word.
     */
    private void editTrigger(int conditionIndex) {
        JSON c = new JSON(pendingRule.conditions.get(conditionIndex));
        final String property = c.getString("property");
        final String operator = c.getString("operator");
        String value = c.getString("value");

        // Convert temperature value
        if (value.length() > 0 && property.equals("temperature") && sensor != null) {
            if (sensor.temperatureDisplayUnits == 1) {
                int fValue = (int) ((HomeCenter.celsiusToFahrenheit(Double.parseDouble(value)) + 0.5));
                value = String.format("%d", fValue);
            }
        }

        // Create dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this, 5);
        String title = String.format("%s Trigger", triggerPropertyName(property));
        builder.setTitle(title);
        LayoutInflater inflater = LayoutInflater.from(this);
        final View v = inflater.inflate(R.layout.dialog_trigger, null);
        builder.setView(v);

        final RadioButton rb1 = (RadioButton) v.findViewById(R.id.radio1);
        final RadioButton rb2 = (RadioButton) v.findViewById(R.id.radio2);
        final EditText et = (EditText) v.findViewById(R.id.editText1);
        if (property.equals("temperature") || property.equals("humidity")) {
            if (operator.equals("lt")) rb2.setChecked(true);
            else rb1.setChecked(true);

            rb1.setText("Exceeds");
            rb2.setText("Drops below");
            et.setText(value);
        } else {
            if (value.equals("0")) rb2.setChecked(true);
            else rb1.setChecked(true);

            rb1.setText(HomeCenter.capitalizedFirstLetter(triggerValueName(property, true)));
            rb2.setText(HomeCenter.capitalizedFirstLetter(triggerValueName(property, false)));

            et.setVisibility(View.GONE);
        }

        builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Update condition
                JSONArray newConditions = new JSONArray();
                for (int i = 0; i < pendingRule.conditions.length(); i++) {
                    JSON c = new JSON(pendingRule.conditions.get(i));
                    boolean valid = true;
                    if (c.getString("property").equals(property)) {
                        if (property.equals("temperature") || property.equals("humidity")) {
                            c.put("operator", rb1.isChecked() ? "gt" : "lt");
                            String value = et.getText().toString();
                            try {
                                double v = Double.parseDouble(value);
                                // Humidity must be strictly between 0 and 100, so 0 and 100 are
                                // rejected and 99.5 is accepted. Any number that parses is
                                // accepted for temperature.
                                if (property.equals("humidity") && (v<=0 || v>=100)) valid = false;
                                if (property.equals("temperature")) {
                                    // A value entered in Fahrenheit is stored as Celsius with one
                                    // decimal and a decimal point, whatever the phone's language;
                                    // in Celsius mode the text is stored as typed.
                                    if (sensor != null && sensor.temperatureDisplayUnits == 1) {
                                        value = String.format(Locale.ENGLISH, "%.1f", HomeCenter.fahrenheitToCelsius(v));
                                    }
                                }
                                c.put("value", value);

                            } catch (NumberFormatException e) {
                                valid = false;
                            }

                        } else {
                            // Binary properties always use "eq", with "1" for the first radio
                            // button and "0" for the second.
                            c.put("operator", "eq");
                            c.put("value", rb1.isChecked() ? "1" : "0");
                        }
                    }
                    if (valid) {
                        newConditions.put(c.object);
                    } else {
                        Toast.makeText(EditSensorRuleActivity.this, "Value entered is not valid", Toast.LENGTH_LONG).show();
                    }
                }
                pendingRule.conditions = new JSON(newConditions);

                reloadData();
            }
        });
        // The negative button deletes the condition rather than just closing the dialog.
        builder.setNegativeButton("Remove", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                removeTrigger(property);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Back or tapping outside removes only a condition with no operator yet, one just
                // added by addTrigger. Conditions that were already set stay unchanged.
                if (operator.length() == 0) removeTrigger(property);
            }
        });

        builder.show();

        // Record analytics
        HashMap<FabricAttribute, Object> attributes = new HashMap<>();
        attributes.put(FabricAttribute.Title, title);
        FabricAnalytics.logEvent(FabricEvent.Alert, attributes);
    }

    /**
     * Drops every condition with this property and keeps the others in order.
     */
    private void removeTrigger(String property) {
        JSONArray newConditions = new JSONArray();
        for (int i = 0; i < pendingRule.conditions.length(); i++) {
            JSON c = new JSON(pendingRule.conditions.get(i));
            if (!c.getString("property").equals(property)) {
                newConditions.put(c.object);
            }
        }
        pendingRule.conditions = new JSON(newConditions);
        reloadData();
    }

    /**
     * Renders each label row from one shared layout, turning on headers, switches, footers or
     * buttons as the row needs. Each position is its own view type, so ListView only hands back a
     * recycled view made for the same position. getView relies on this, since it shows views and
     * adds buttons without resetting them.
     */
    class ListAdapter extends ArrayAdapter<Object> {

        public ListAdapter(Context context, List<String> objects) {
            // ArrayAdapter fills textViewTitle with the label first, and getView then overrides it
            // for devices, triggers and the sensor.
            super(context, R.layout.list_item, R.id.textViewTitle, objects.toArray());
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
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Inflate & normalize view
            View view = super.getView(position, convertView, parent);

            RelativeLayout footerLayout = (RelativeLayout) view.findViewById(R.id.relativeLayoutFooter);
            RelativeLayout headerLayout = (RelativeLayout) view.findViewById(R.id.relativeLayoutHeader);
            TextView footerText = (TextView) view.findViewById(R.id.textViewFooter);
            TextView headerText = (TextView) view.findViewById(R.id.textViewHeader);
            final ImageView imageViewLeft = (ImageView) view.findViewById(R.id.imageViewLeft);
            Button buttonSwitch = (Button) view.findViewById(R.id.buttonSwitch);
            TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
            TextView textViewDetails = (TextView) view.findViewById(R.id.textViewDetails);

            String item = (String) getItem(position);

            // Setup content
            textViewTitle.setText(item);

            // Add click handler for devices
            if (position == 1 && notificationType == null) {
                headerLayout.setVisibility(View.VISIBLE);
                headerText.setText("CONTROL");
            }

            // Rows 1 to N show the N devices by name with an on/off switch.
            if (position > 0 && position-1 < pendingRule.devices.length()) {
                JSON d = new JSON(pendingRule.devices.get(position-1));
                final iHomeDevice device = HomeCenter.deviceWithThngID(d.getString("id"));
                textViewTitle.setText(device.name);
                buttonSwitch.setBackgroundResource(d.getString("action").equals("_turnOn") ? R.drawable.switch_on : R.drawable.switch_off);
                // The switch width is 1.6 times its height, both here and on the time-limit row.
                buttonSwitch.getLayoutParams().width = (int) (buttonSwitch.getLayoutParams().height * 1.6);
                // Flips the action of each entry with this device's id, then rebuilds the device
                // array and the list.
                buttonSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        JSONArray array = new JSONArray();
                        for (int i=0; i<pendingRule.devices.length(); i++) {
                            JSON device2 = new JSON(pendingRule.devices.get(i));
                            if (device2.getString("id").equals(device.thngID)) {
                                String value = device2.getString("action").equals("_turnOn") ? "_turnOff" : "_turnOn";
                                device2.put("action", value);
                            }
                            array.put(device2.object);
                        }
                        pendingRule.devices = new JSON(array);
                        reloadData();
                    }
                });
            }

            // Setup trigger rows
            int offset = (notificationType != null ? 2 : pendingRule.devices.length() + 3);
            // Uses the same offset rule as the click listener. Only the row at offset gets the
            // SENSES header, even when it is "Add Trigger..." because there are no conditions yet.
            // Example: one device gives offset 4, so row 4 is condition 0.
            if (position >= offset) {
                int conditionIndex = position - offset;
                if (conditionIndex == 0) {
                    headerLayout.setVisibility(View.VISIBLE);
                    headerText.setText("SENSES");
                }

                // Rows past the last condition, such as "Add Trigger...", are not trigger rows and
                // keep their label.
                if (conditionIndex < pendingRule.conditions.length()) {
                    JSON c = new JSON(pendingRule.conditions.get(conditionIndex));
                    textViewTitle.setText(HomeCenter.capitalizedFirstLetter(triggerDescription(c)));
                }
            }

            // The label-specific branches run last, so they can replace the title and header set
            // above.
            if (item.equals("Rule Name")) {
                headerLayout.setVisibility(View.VISIBLE);
                headerText.setText("");
                textViewDetails.setText(pendingRule.label);

            } else if (item.startsWith("Add ")) {
                imageViewLeft.setImageResource(R.drawable.add_icon);
                imageViewLeft.getLayoutParams().width = imageViewLeft.getLayoutParams().height;

            } else if (item.equals("Sensor")) {
                headerLayout.setVisibility(View.VISIBLE);
                headerText.setText("WHEN");
                textViewTitle.setText(sensor != null ? sensor.name : "Select Sensor Device...");

            } else if (item.equals("Limit to time period?")) {
                headerLayout.setVisibility(View.VISIBLE);
                headerText.setText("ONLY DURING");

                buttonSwitch.setBackgroundResource(pendingRule.timeRestrictionEnabled ? R.drawable.switch_on : R.drawable.switch_off);
                buttonSwitch.getLayoutParams().width = (int) (buttonSwitch.getLayoutParams().height * 1.6);
                buttonSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pendingRule.timeRestrictionEnabled = !pendingRule.timeRestrictionEnabled;
                        reloadData();
                    }
                });

                textViewTitle.setFocusable(true);

            } else if (item.equals("Starts")) {
                // Uses the default locale, for example "7:05 PM".
                SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
                textViewDetails.setText(sdf.format(pendingRule.startDate()));

            } else if (item.equals("Ends")) {
                SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
                textViewDetails.setText(sdf.format(pendingRule.endDate()));

            } else if (item.equals("Repeat")) {
                LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linearLayoutRepeat);
                linearLayout.setVisibility(View.VISIBLE);

                // Weekday indexes 1 to 7 match the DateFormatSymbols weekday array, where index 0
                // is empty. English names keep drawable names such as "repeat_<day>_checked" the
                // same in every language.
                for (int i=1; i<=7; i++) {
                    ImageButton button = (ImageButton) linearLayout.findViewWithTag(String.format("%d", i));
                    String name = new DateFormatSymbols(Locale.ENGLISH).getWeekdays()[i].toLowerCase();
                    boolean checked = pendingRule.recurringOnWeekday(i);
                    int resId = HomeCenter.getDrawableId(String.format("repeat_%s_%s", name, checked ? "checked" : "unchecked"));
                    button.setImageResource(resId);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            toggleDayAction(view);
                        }
                    });
                }

            } else if (item.equals("Summary")) {
                headerLayout.setVisibility(View.VISIBLE);
                headerText.setText("SUMMARY");

                View linearLayoutTitle = view.findViewById(R.id.linearLayoutTitle);
                // The summary row is made taller to fit several sentences.
                linearLayoutTitle.getLayoutParams().height = HomeCenter.dipToPixels(150);
                textViewTitle.setText(summaryText());

                // In notification mode the rule already notifies, so the notify checkbox footer is
                // not shown.
                if (notificationType == null) {
                    footerLayout.setVisibility(View.VISIBLE);
                    footerText.setText("Check here if you would like to receive a notification when this rule gets triggered");
                    ImageButton imageButton = (ImageButton) view.findViewById(R.id.imageButtonCheck);
                    imageButton.setVisibility(View.VISIBLE);
                    imageButton.setImageResource(pendingRule.getNotify() ? R.drawable.check_icon : R.drawable.uncheck_icon);
                    // The checkbox width is set to the left icon's height.
                    imageButton.getLayoutParams().width = imageViewLeft.getLayoutParams().height;

                    // Setup check button
                    imageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            pendingRule.setNotify(!pendingRule.getNotify());
                            reloadData();
                        }
                    });
                }

            } else if (item.equals("Footer")) {
                // The footer row hides the normal content and keeps only the footer and its
                // buttons.
                view.findViewById(R.id.relativeLayoutContent).setVisibility(View.GONE);
                footerLayout.setVisibility(View.VISIBLE);
                footerText.setText("");

                LinearLayout linearLayoutButtons = (LinearLayout) view.findViewById(R.id.linearLayoutButtons);
                // Buttons are created only if the container is empty, so calling getView again
                // with this view does not stack duplicates.
                if (linearLayoutButtons.getChildCount() == 0) {
                    Button button1 = HomeCenter.newButton(getApplicationContext(), "Create Rule", R.color.green);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    int pixels = HomeCenter.dipToPixels(15);
                    params.setMargins(pixels, pixels, pixels, pixels);

                    // A new rule gets a green "Create Rule" button plus a new red button below it.
                    // An existing rule turns the single button into "Delete Rule". Either way,
                    // "Delete Rule" is always the last button.
                    if (isNewRule) {
                        button1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                saveButtonAction();
                            }
                        });

                        linearLayoutButtons.addView(button1, params);
                        button1 = HomeCenter.newButton(getApplicationContext(), "", R.color.red);
                    }


                    button1.setText("Delete Rule");
                    HomeCenter.roundCornersWithColor(button1, R.color.red);
                    button1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // For a rule that was never saved, this just closes the screen,
                            // because deleteSensorRule calls back at once.
                            deleteRuleAction();
                        }
                    });

                    linearLayoutButtons.addView(button1, params);
                }
            }
            return view;
        }
    }
}

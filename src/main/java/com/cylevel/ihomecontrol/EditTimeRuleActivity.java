/*
 * Edits one time rule, looked up by the "ruleUUID" intent extra, by working on a copy of it kept
 * in the shared HomeCenter.pendingRule, which onDestroy clears. reloadData rebuilds the list from
 * the devices that currently hold the rule plus fixed label rows, and ListAdapter draws each row
 * from pendingRule or from each device's own copy of the rule. Row taps go to either
 * alertRemoveDevice or itemSelectedAction, whose pickers and prompts change pendingRule and then
 * call reloadData again. Saving checks the name, the device count and name uniqueness before
 * HomeCenter.updateRule runs; deleting goes through HomeCenter.deleteRule, and either one closes
 * the screen on success.
 */
package com.cylevel.ihomecontrol;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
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
import android.widget.TimePicker;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EditTimeRuleActivity extends AnalyticsActivity
{
    /**
     * True when no device holds the rule yet; it hides the top save button and makes the footer
     * add a "Create Rule" button.
     */
    private boolean isNewRule;
    private String ruleUUID;
    /**
     * Row labels: the first devices.size() entries are device names, in the same order as devices,
     * so a row position below that count is also an index into devices.
     */
    private List<String> items;
    private ArrayList<iHomeDevice> devices;
    /**
     * Per-device cap, checked in addDeviceAction against the device's rule count; for example, a
     * device that already holds 8 rules is refused.
     */
    private final int MAX_TIME_RULES = 8;

    private ListView listView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_edit_time_rule);

        progressBar = (ProgressBar)findViewById(R.id.progressBar1);

        TextView titleView = (TextView)findViewById(R.id.textViewTitle);

        ruleUUID = getIntent().getStringExtra("ruleUUID");

        iHomeRule rule = HomeCenter.ruleWithUUID(ruleUUID);

        // An unknown UUID closes the screen before any views are wired or pendingRule is set.
        if (rule == null)
        {
            finish();
            return;
        }

        // Whether the rule is new is judged only by whether any device holds it, not by any flag
        // on the rule.
        isNewRule = (HomeCenter.devicesWithRule(ruleUUID).size() == 0);

        // The value is changed on the object returned by ruleWithUUID, before the copy is taken,
        // so the pending copy starts with 127 instead of 0.
        if (rule.recurrence == 0)
        {
            rule.recurrence = 127;
        }

        // Every edit on this screen goes to this shared copy; device rows work on each device's
        // own rule object instead.
        HomeCenter.pendingRule = rule.copy();

        if (isNewRule)
        {
            titleView.setText("Create Time Rule");
        }

        listView = (ListView)findViewById(R.id.listView1);

        // Device rows open the removal prompt; every other row is handled by its label text.
        AdapterView.OnItemClickListener listener =  (new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long l) {
                if (position < EditTimeRuleActivity.this.devices.size())
                {
                    EditTimeRuleActivity.this.alertRemoveDevice(EditTimeRuleActivity.this.devices.get(position));
                }
                else
                {
                    EditTimeRuleActivity.this.itemSelectedAction(EditTimeRuleActivity.this.items.get(position));
                }
            }
        });

        listView.setOnItemClickListener(listener);

        Button saveButton = (Button)findViewById(R.id.buttonSave);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { EditTimeRuleActivity.this.saveButtonAction(); }
        });

        // A new rule is saved through the footer's "Create Rule" button instead.
        if (isNewRule)
        {
            saveButton.setVisibility(View.GONE);
        }

        ImageButton b = (ImageButton)this.findViewById(R.id.imageButtonCancel);

        b.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {finish(); }
        });

        reloadData();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Clears the shared draft so other screens do not see a stale pending rule.
        HomeCenter.pendingRule = null;
    }

    /**
     * Posts to the main looper, so callers on background callbacks can use it too; the list is
     * rebuilt from scratch and the scroll position is restored afterwards.
     */
    private void reloadData()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run() {
                EditTimeRuleActivity.this.items = new ArrayList<String>();
                // Re-fetched on each reload so devices that were just added or removed show up and
                // row positions stay aligned with items.
                EditTimeRuleActivity.this.devices = HomeCenter.devicesWithRule(EditTimeRuleActivity.this.ruleUUID);

                for (iHomeDevice device : EditTimeRuleActivity.this.devices)
                {
                    EditTimeRuleActivity.this.items.add(device.name);
                }

                EditTimeRuleActivity.this.items.add("Add Device...");   //  Add Device

                EditTimeRuleActivity.this.items.add("Rule Name");   //  Rule Details

                EditTimeRuleActivity.this.items.add("Rule Type");
                EditTimeRuleActivity.this.items.add("Starts");
                EditTimeRuleActivity.this.items.add("Ends");
                EditTimeRuleActivity.this.items.add("Repeat");

                // Sentinel row that the adapter draws as the summary text and action buttons, not
                // as a normal row.
                EditTimeRuleActivity.this.items.add("Footer");

                // The scroll offset is read before the new adapter replaces the rows, because
                // setAdapter returns the list to the top.
                int index = EditTimeRuleActivity.this.listView.getFirstVisiblePosition();
                View v = EditTimeRuleActivity.this.listView.getChildAt(0);
                int top = (v == null) ? 0 : v.getTop();

                ListAdapter listAdapter = new ListAdapter(EditTimeRuleActivity.this, EditTimeRuleActivity.this.items);

                EditTimeRuleActivity.this.listView.setAdapter(listAdapter);
                EditTimeRuleActivity.this.listView.setSelectionFromTop(index, top);
            }
        });
    }


    /**
     * Splits devices by targetForRule into "on" and "off" names and appends them to the schedule
     * text; with A on and B off the result is "<schedule> turn on A and turn off B", and with only
     * B off it is "<schedule> turn off B".
     */
    String detailedDescription()
    {
        StringBuilder onBuilder = new StringBuilder();
        StringBuilder offBuilder = new StringBuilder();

        for (iHomeDevice device : devices)
        {
            if (device.targetForRule(ruleUUID))
            {
                if (onBuilder.length() > 0)
                {
                    onBuilder.append(", ");
                }

                onBuilder.append(device.name);
            }
            else
            {
                if (offBuilder.length() > 0)
                {
                    offBuilder.append(", ");
                }

                offBuilder.append(device.name);
            }
        }

        String str = HomeCenter.pendingRule.timeScheduleDescription();

        if (onBuilder.length() > 0)
        {
            str += String.format(" turn on %s", onBuilder.toString());

            if (offBuilder.length() > 0)
            {
                str += " and";
            }
        }

        if (offBuilder.length() > 0)
        {
            str += String.format(" turn off %s", offBuilder.toString());
        }

        return str;
    }

    /**
     * The button's tag holds its weekday number as a string ("1" to "7", set up in the Repeat
     * row); the day's state is flipped on pendingRule.
     */
    void toggleDayAction(View v)
    {
        int day = Integer.parseInt((String)v.getTag());
        boolean enabled = !HomeCenter.pendingRule.recurringOnWeekday(day);

        HomeCenter.pendingRule.updateRecurrenceDay(day, enabled);

        reloadData();
    }


    /**
     * Dispatches on the row label; "Rule Type", "Repeat" and "Footer" do nothing here, and the
     * Repeat row is changed only through its day buttons.
     */
    private void itemSelectedAction(String item)
    {
        if (item.startsWith("Add Device"))
        {
            addDeviceAction();
        }
        else if (item.equals("Rule Name"))
        {
            editRuleName();
        }
        else if (item.equals("Starts"))
        {
            TimePickerDialog timePickerDialog = new TimePickerDialog(this, R.style.TimePickerDialog, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                    // Hour and minute are read from the picker through HomeCenter.getHourMinute
                    // rather than taken from the callback arguments.
                    int[] time = HomeCenter.getHourMinute(view);

                    HomeCenter.pendingRule.startHour = time[0];
                    HomeCenter.pendingRule.startMinute = time[1];

                    reloadData();
                }
            }, HomeCenter.pendingRule.startHour, HomeCenter.pendingRule.startMinute, false);

            timePickerDialog.show();
        }
        else if (item.equals("Ends"))
        {
            TimePickerDialog timePickerDialog = new TimePickerDialog(this, R.style.TimePickerDialog, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                    int[] time = HomeCenter.getHourMinute(view);

                    HomeCenter.pendingRule.endHour = time[0];
                    HomeCenter.pendingRule.endMinute = time[1];
                    // Picking an end time always turns the end time on again.
                    HomeCenter.pendingRule.endTimeEnabled = true;

                    reloadData();
                }
            }, HomeCenter.pendingRule.endHour, HomeCenter.pendingRule.endMinute, false);

            // "Never" turns the end time off but keeps the old endHour and endMinute, so reopening
            // the picker shows them.
            timePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Never", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    HomeCenter.pendingRule.endTimeEnabled = false;
                    reloadData();
                }
            });

            timePickerDialog.show();
        }
    }


    void editRuleName()
    {
        // A null result means the prompt was dismissed; an empty or unchanged name is ignored, and
        // a new name is applied only if validateAlphanumericString accepts it.
        HomeCenter.textAlertWithCompletion(this, "Rename \"" + HomeCenter.pendingRule.name + "\":", "Enter a new name", 0, "Rename", new CompletionHandler()
        {
            public void handle(Object result)
            {
                String newName = (String)result;

                if (newName == null)
                {
                    return;
                }

                if (newName.length() > 0 && !newName.equals(HomeCenter.pendingRule.name))
                {
                    if (HomeCenter.validateAlphanumericString(newName, EditTimeRuleActivity.this))
                    {
                        HomeCenter.pendingRule.name = newName;
                        reloadData();
                    }
                }
            }
        });
    }


    /**
     * Checks run in order and stop at the first failure: valid name, at least one device, then a
     * name not used by a different rule on any remote device.
     */
    void saveButtonAction()
    {
        if (!HomeCenter.validateAlphanumericString(HomeCenter.pendingRule.name, this))
        {
            return;
        }

        if (devices.size() == 0)
        {
            HomeCenter.alert(this, "Please choose a SmartPlug to associate with this rule. Tap \"Delete Rule\" to exit rule setup.");

            return;
        }

        // A rule with the same UUID is this rule on another device, so only a match by name with a
        // different UUID counts as a duplicate.
        for (iHomeDevice device : HomeCenter.allRemoteDevices)
        {
            for (iHomeRule rule : device.rules)
            {
                if (rule.name.equals(HomeCenter.pendingRule.name))
                {
                    if (!rule.uuid.equals(HomeCenter.pendingRule.uuid))
                    {
                        HomeCenter.alert(this, "Name already exists. Please create a different name for this rule.");
                        return;
                    }
                }
            }
        }

        progressBar.setVisibility(View.VISIBLE);

        // The result arrives in a callback and is moved to the main thread before any views or
        // alerts are touched.
        HomeCenter.updateRule(HomeCenter.pendingRule.uuid, new CompletionHandler() {
            public void handle(final Object result)
            {
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.INVISIBLE);

                        String errorMessage = JSON.error(result);

                        if (errorMessage != null)
                        {
                            HomeCenter.alert(EditTimeRuleActivity.this, errorMessage);
                        }
                        else
                        {
                            if (isNewRule)
                            {
                                // Counted only when the rule was first created on this screen, not
                                // when an existing one is edited.
                                AppRating.didSetupRule();
                            }

                            // The save is already done here; if some devices are not connected,
                            // the alert is shown first and the screen closes when it is dismissed.
                            if (!HomeCenter.checkRuleDevicesConnected(ruleUUID))
                            {
                                HomeCenter.alertWithCompletion(EditTimeRuleActivity.this,
                                        null, "There was an error communicating with some of your devices. Please verify " +
                                                "they are powered on, and within WiFi range.", null, "OK", null, new CompletionHandler()
                                        {
                                            public void handle(Object result)
                                            {
                                                finish();
                                            }
                                        });
                            }
                            else
                            {
                                finish();   //  close view
                            }
                        }
                    }
                });
            }
        });
    }


    /**
     * Deletes the rule by its original UUID; an error keeps the screen open, and success closes
     * it.
     */
    void deleteRuleAction()
    {
        progressBar.setVisibility(View.VISIBLE);

        HomeCenter.deleteRule(ruleUUID, new CompletionHandler()
        {
            public void handle(final Object result)
            {
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.INVISIBLE);

                        String errorMessage = JSON.error(result);

                        if (errorMessage != null)
                        {
                            HomeCenter.alert(EditTimeRuleActivity.this, errorMessage);
                        }
                        else
                        {
                            finish();
                        }
                    }
                });
            }
        });
    }


    /**
     * Offers only plug devices from validRemoteDevices that do not yet hold a rule with the
     * pending UUID; if none are left it returns without any message.
     */
    void addDeviceAction()
    {
        final List<iHomeDevice> allDevices = new ArrayList<>();

        for (iHomeDevice device : HomeCenter.validRemoteDevices)
        {
            boolean deviceHasRule = false;

            for (iHomeRule rule : device.rules)
            {
                if (rule.uuid.equals(HomeCenter.pendingRule.uuid))
                {
                    deviceHasRule = true;
                }
            }

            if (!deviceHasRule && device.isPlug())
            {
                allDevices.add(device);
            }
        }

        if (allDevices.size() == 0)
        {
            //  no devices
            return;
        }

        String[] items = new String[allDevices.size()];

        for (int i = 0; i < allDevices.size(); i++)
        {
            items[i] = allDevices.get(i).name;
        }

        HomeCenter.singleChoiceAlertWithCompletion(this, "Add Device", items, new CompletionHandler() {
            @Override
            public void handle(Object result) {

                // The result is the chosen index in items, which was filled in the same order as
                // allDevices.
                int i = (Integer)result;
                iHomeDevice device = allDevices.get(i);

                if (device.rules.size() >= MAX_TIME_RULES)
                {
                    HomeCenter.alert(EditTimeRuleActivity.this,
                            String.format(
                                    "\"%s\" has reached the maximum number of schedules. Please remove one " +
                                            "before adding a new schedule.", device.name));
                }
                else
                {
                    // The device gets its own copy of the current draft, marked needSave; nothing
                    // is sent to a device here.
                    iHomeRule rule = HomeCenter.pendingRule.copy();

                    rule.needSave = true;

                    device.rules.add(rule);
                    reloadData();
                }
            }
        });
    }


    /**
     * The dialog result is compared with the "Remove" button title; only then is the pending rule
     * removed from that device, and the list reloads on success.
     */
    void alertRemoveDevice(final iHomeDevice device)
    {
        HomeCenter.alertWithCompletion(this, String.format("Remove device '%s' ?", device.name), null, "Cancel", "Remove", null, new CompletionHandler() {
            public void handle(Object result) {
                if (result.equals("Remove"))
                {
                    progressBar.setVisibility(View.VISIBLE);

                    HomeCenter.deletePendingRuleForDevice(device, new CompletionHandler()
                    {
                        public void handle(final Object result)
                        {
                            new Handler(Looper.getMainLooper()).post(new Runnable()
                            {
                                @Override
                                public void run() {
                                    EditTimeRuleActivity.this.progressBar.setVisibility(View.INVISIBLE);

                                    String errorMessage = JSON.error(result);

                                    if (errorMessage != null)
                                    {
                                        HomeCenter.alert(EditTimeRuleActivity.this, errorMessage);
                                    }
                                    else
                                    {
                                        EditTimeRuleActivity.this.reloadData();
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Gives every row its own view type (the type count equals the row count and the type equals
     * the position), so a recycled view only comes back for the same row; getView never resets
     * header visibility, and the footer adds its buttons only to an empty container, both of which
     * depend on this.
     */
    class ListAdapter extends ArrayAdapter<Object>
    {
        public ListAdapter(Context context, List<String> items)
        {
            super(context, R.layout.list_item, R.id.textViewTitle, items.toArray());
        }

        @Override
        public int getViewTypeCount() {
            return this.getCount();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            convertView = super.getView(position, convertView, parent);
            final View v = convertView;

            RelativeLayout relativeLayoutFooter = (RelativeLayout)v.findViewById(R.id.relativeLayoutFooter);
            RelativeLayout relativeLayoutHeader = (RelativeLayout)v.findViewById(R.id.relativeLayoutHeader);
            TextView textViewFooter = (TextView)v.findViewById(R.id.textViewFooter);
            TextView textViewHeader = (TextView)v.findViewById(R.id.textViewHeader);
            ImageView imageViewLeft = (ImageView)v.findViewById(R.id.imageViewLeft);
            final Button buttonSwitch = (Button)v.findViewById(R.id.buttonSwitch);
            TextView textViewTitle = (TextView)v.findViewById(R.id.textViewTitle);
            TextView textViewDetails = (TextView)v.findViewById(R.id.textViewDetails);

            final String item = (String)this.getItem(position);

            textViewTitle.setText(item);

            // Position 0 gets the "DEVICES" header, so with no devices it appears on the "Add
            // Device..." row.
            if (position == 0)
            {
                relativeLayoutHeader.setVisibility(View.VISIBLE);
                textViewHeader.setText("DEVICES");
            }

            if (position < devices.size())  //  devices
            {
                // The switch shows the state of the device's own copy of the rule, not
                // pendingRule, so devices in one rule can have different on/off targets.
                final iHomeRule rule = devices.get(position).ruleWithUUID(ruleUUID);

                if (rule.targetPowerState)
                {
                    buttonSwitch.setBackgroundResource(R.drawable.switch_on);
                }
                else
                {
                    buttonSwitch.setBackgroundResource(R.drawable.switch_off);
                }

                // Sizes the switch to 1.6 times its height; for example, a height of 50 px gives a
                // width of 80 px.
                buttonSwitch.getLayoutParams().width = (int)((float)buttonSwitch.getLayoutParams().height * 1.6);

                buttonSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flipping marks only this device's copy for saving, and the reload also
                        // refreshes the footer's "turn on / turn off" summary.
                        rule.targetPowerState = !rule.targetPowerState;
                        rule.needSave = true;

                        EditTimeRuleActivity.this.reloadData();
                    }
                });
            }

            if (item.equals("Add Device..."))   //  add device
            {
                imageViewLeft.setImageResource(R.drawable.add_icon);
                imageViewLeft.getLayoutParams().width = imageViewLeft.getLayoutParams().height;
            }
            else if (item.equals("Rule Name"))
            {
                relativeLayoutHeader.setVisibility(View.VISIBLE);
                textViewHeader.setText("DETAILS");
                textViewDetails.setText(HomeCenter.pendingRule.name);
            }
            else if (item.equals("Rule Type"))
            {
                textViewDetails.setText("Time");
                textViewTitle.setFocusable(true);
            }
            else if (item.equals("Starts"))
            {
                // Formats in 12-hour style, so 19:05 shows as "7:05 PM".
                SimpleDateFormat format = new SimpleDateFormat("h:mm a");

                textViewDetails.setText(format.format(HomeCenter.pendingRule.startDate()));
            }
            else if (item.equals("Ends"))
            {
                SimpleDateFormat format = new SimpleDateFormat("h:mm a");

                textViewDetails.setText(HomeCenter.pendingRule.endTimeEnabled ? format.format(HomeCenter.pendingRule.endDate()) : "Never");
            }
            else if (item.equals("Repeat"))
            {
                LinearLayout linearLayoutRepeat = (LinearLayout)v.findViewById(R.id.linearLayoutRepeat);
                linearLayoutRepeat.setVisibility(View.VISIBLE);

                // The indexes 1 to 7 match DateFormatSymbols.getWeekdays, where 1 is Sunday; for i
                // = 2 and a checked day the drawable name is "repeat_monday_checked".
                for (int i = 1; i <= 7; i++)
                {
                    ImageButton b = (ImageButton)linearLayoutRepeat.findViewWithTag(String.format("%d", i));
                    b.setImageResource(HomeCenter.getDrawableId(String.format("repeat_%s_%s", (new DateFormatSymbols(Locale.ENGLISH)).getWeekdays()[i].toLowerCase(),
                            HomeCenter.pendingRule.recurringOnWeekday(i) ? "checked" : "unchecked")));

                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EditTimeRuleActivity.this.toggleDayAction(v);
                        }
                    });
                }
            }
            else if (item.equals("Footer"))
            {
                View r = v.findViewById(R.id.relativeLayoutContent);
                r.setVisibility(View.GONE);

                relativeLayoutFooter.setVisibility(View.VISIBLE);

                textViewFooter.setText(EditTimeRuleActivity.this.detailedDescription());

                LinearLayout buttons = (LinearLayout)v.findViewById(R.id.linearLayoutButtons);

                // The buttons are added only once per view, so later calls to getView that reuse
                // the footer view do not add them again.
                if (buttons.getChildCount() == 0)
                {
                    Button b = HomeCenter.newButton(getApplicationContext(), "Create Rule", R.color.green);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    int m = HomeCenter.dipToPixels(15);
                    params.setMargins(m, m, m, m);

                    // For a new rule the green button becomes "Create Rule" and a fresh button
                    // becomes "Delete Rule"; otherwise the first button is relabelled "Delete
                    // Rule" and recoloured red.
                    if (isNewRule)
                    {
                        b.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                saveButtonAction();
                            }
                        });

                        buttons.addView(b, params);

                        b = HomeCenter.newButton(getApplicationContext(), "", R.color.red);
                    }

                    b.setText("Delete Rule");
                    HomeCenter.roundCornersWithColor(b, R.color.red);

                    b.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            deleteRuleAction();
                        }
                    });

                    buttons.addView(b, params);
                }
            }

            return v;
        }
    }

}

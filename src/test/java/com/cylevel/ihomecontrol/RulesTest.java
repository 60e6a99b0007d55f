/*
 * Creates, edits, renames, toggles and deletes rules through the Rules tab, then reads back what
 * was stored on each thing in the device cloud. addRule takes every new rule through the same
 * steps on AddRuleActivity, and the type row decides which editor Continue opens: 3 gives the time
 * editor and 4 the sensor editor. Time rules are checked as the schedule property of each chosen
 * device. Sensor rules are checked as the rule array on the sensor's own thing. Seeded schedules
 * are set through StandIns.deviceCloud.setProperty before logging in.
 */
package com.cylevel.ihomecontrol;

import static com.cylevel.ihomecontrol.DeviceSettingsTest.footerButton;
import static com.cylevel.ihomecontrol.DeviceSettingsTest.list;
import static com.cylevel.ihomecontrol.DeviceSettingsTest.property;
import static com.cylevel.ihomecontrol.DeviceSettingsTest.thng;
import static com.cylevel.ihomecontrol.Ui.WAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cylevel.ihomecontrol.host.Phone;
import com.cylevel.ihomecontrol.host.StandIns;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;

public class RulesTest extends AppTest {
    /**
     * Clicks the Rules button first, so the helper works from any tab. Each call returns the list
     * shown now, so callers fetch it again after a refresh.
     */
    static ListView rulesList(MainActivity main) {
        Ui.click(main, R.id.buttonRules);
        return MainScreenTest.list(MainScreenTest.tab(main, RulesFragment.class));
    }

    /** From the Rules tab: Add a Rule, the name, "Control a plug" and the rule type row. */
    static AddRuleActivity addRule(MainActivity main, String name, int typeRow) {
        // The last row of the list holds the add buttons; child 0 of its button group starts a new
        // rule.
        ListView rules = rulesList(main);
        ViewGroup buttons = (ViewGroup) Ui.row(rules, rules.getAdapter().getCount() - 1).findViewById(R.id.linearLayoutButtons);
        buttons.getChildAt(0).performClick();
        AddRuleActivity add = Phone.waitFor(AddRuleActivity.class, WAIT);
        Phone.run(100);
        // Rows are tapped by position, and each short run lets the list update from the previous
        // tap before the next row is chosen.
        Ui.tapRow(list(add), 0);
        Ui.waitForDialog();
        Ui.answerDialog(name, "Set");
        Phone.run(100);
        Ui.tapRow(list(add), 1);
        Phone.run(100);
        Ui.tapRow(list(add), typeRow);
        Phone.run(100);
        return add;
    }

    /**
     * Tapping the named row opens a TimePickerDialog; updateTime followed by the positive button
     * applies the time as a user would, and the short run lets the row show it.
     */
    private static void pickTime(String row, android.app.Activity editor, int hour, int minute) {
        Ui.tapRow(list(editor), row);
        TimePickerDialog picker = (TimePickerDialog) Phone.dialog();
        picker.updateTime(hour, minute);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.run(100);
    }

    /**
     * String.valueOf turns a missing property into "null", and removing spaces makes the JSON text
     * compare the same however it was spaced.
     */
    private static String schedule(String name) {
        return String.valueOf(property(name, "schedule")).replace(" ", "");
    }

    @Test
    public void timeSchedulesAreAddedEditedAndDeleted() throws Exception {
        MainActivity main = Ui.logIn();
        Ui.click(addRule(main, "Evening", 3), R.id.buttonContinue);
        EditTimeRuleActivity editor = Phone.waitFor(EditTimeRuleActivity.class, WAIT);
        assertEquals("Create Time Rule", ((TextView) editor.findViewById(R.id.textViewTitle)).getText().toString());
        Ui.tapRow(list(editor), "Add Device...");
        Ui.choose("Desk Lamp");
        Ui.tapRow(list(editor), "Add Device...");
        Ui.choose("Coffee Maker");
        pickTime("Starts", editor, 18, 30);
        pickTime("Ends", editor, 1, 30);
        ViewGroup repeat = (ViewGroup) Ui.row(list(editor), Ui.rowNamed(list(editor), "Repeat")).findViewById(R.id.linearLayoutRepeat);
        // Taps the repeat-day button tagged "1" before the rule is created, which changes the
        // fifth field away from the value it would otherwise hold.
        repeat.findViewWithTag("1").performClick();
        Phone.run(100);
        footerButton(editor, "Create Rule");
        MainActivity back = Phone.waitFor(MainActivity.class, WAIT);
        assertNotNull(back);

        String lamp = schedule("Desk Lamp");
        // The start and end times each become one entry with a generated four-character id, and
        // only the start entry carries the rule name, so the whole array is matched with a pattern
        // instead of a fixed id.
        assertTrue(lamp, lamp.matches("\\[\\[1,1,18,30,126,\"\\w{4}\",\"Evening\",2\\],\\[1,0,1,30,125,\"\\w{4}\",\"\",2\\]\\]"));
        // Both chosen devices get identical schedules, generated ids included.
        assertEquals(lamp, schedule("Coffee Maker"));
        ListView rules = rulesList(back);
        assertTrue(Phone.waitFor(() -> Ui.rowNamed(rulesList(back), "Evening") >= 0, 15000));

        // A second rule named Evening is refused before its editor opens; the leftover
        // AddRuleActivity is finished by hand to get back to the main screen.
        Ui.click(addRule(back, "Evening", 3), R.id.buttonContinue);
        assertTrue(Ui.waitForDialog().contains("Name already exists."));
        Ui.dismissDialog();
        Phone.top().finish();

        Phone.waitFor(MainActivity.class, WAIT);
        rules = rulesList(back);
        Ui.row(rules, Ui.rowNamed(rules, "Evening")).findViewById(R.id.buttonSwitch).performClick();
        EditTimeRuleActivity edit = Phone.waitFor(EditTimeRuleActivity.class, WAIT);
        Ui.tapRow(list(edit), "Rule Name");
        Ui.waitForDialog();
        // Renaming one rule updates the entries on both devices, because the rule spans both
        // schedules.
        Ui.answerDialog("Night", "Rename");
        Ui.click(edit, R.id.buttonSave);
        Phone.waitFor(MainActivity.class, WAIT);
        assertTrue(schedule("Desk Lamp").contains("\"Night\""));
        assertTrue(schedule("Coffee Maker").contains("\"Night\""));

        Phone.waitFor(() -> Ui.rowNamed(rulesList(back), "Night") >= 0, 15000);
        rules = rulesList(back);
        Ui.row(rules, Ui.rowNamed(rules, "Night")).findViewById(R.id.buttonSwitch).performClick();
        EditTimeRuleActivity delete = Phone.waitFor(EditTimeRuleActivity.class, WAIT);
        footerButton(delete, "Delete Rule");
        Phone.waitFor(MainActivity.class, WAIT);
        // Deleting removes both the start and end entries from each device.
        assertEquals("[]", schedule("Desk Lamp"));
        assertEquals("[]", schedule("Coffee Maker"));
    }

    /**
     * Sensor rules live under properties.rule on the sensor's thing; opt avoids an exception when
     * it is absent, and a missing or non-array value reads as empty.
     */
    private static JSONArray rules(String sensor) throws Exception {
        Object rules = thng(sensor).getJSONObject("properties").opt("rule");
        return rules instanceof JSONArray ? (JSONArray) rules : new JSONArray();
    }

    /** Logs in and sets up a sensor rule that switches the Desk Lamp on the sensor's trigger. */
    private static EditSensorRuleActivity sensorRule(String name, String sensor, String trigger, String value) {
        Ui.click(addRule(Ui.logIn(), name, 4), R.id.buttonContinue);
        EditSensorRuleActivity editor = Phone.waitFor(EditSensorRuleActivity.class, WAIT);
        assertEquals("Create Sensor Rule", ((TextView) editor.findViewById(R.id.textViewTitle)).getText().toString());
        Ui.tapRow(list(editor), "Add Device...");
        Ui.choose("Desk Lamp");
        Ui.tapRow(list(editor), "Select Sensor Device...");
        Ui.choose(sensor);
        Ui.tapRow(list(editor), "Add Trigger...");
        Ui.choose(trigger);
        // The trigger's dialog is titled after it. Door/Window is answered with null, yet its
        // stored condition still carries value 1.
        assertTrue(Ui.waitForDialog().contains(trigger + " Trigger"));
        Ui.answerDialog(value, "Set");
        return editor;
    }

    @Test
    public void sensorTriggersAreAddedEditedAndDeleted() throws Exception {
        footerButton(sensorRule("Door Light", "Front Door", "Door/Window", null), "Create Rule");
        MainActivity back = Phone.waitFor(MainActivity.class, WAIT);
        assertNotNull(back);

        JSONObject rule = rules("Front Door").getJSONObject(0);
        assertEquals("Door Light", rule.getString("label"));
        assertEquals(1, rule.getInt("enabled"));
        assertEquals(thng("Desk Lamp").getString("id"), rule.getJSONArray("devices").getJSONObject(0).getString("id"));
        // By default the action switches the devices on, and the Door/Window trigger becomes a
        // doorstate-equals-1 condition.
        assertEquals("_turnOn", rule.getJSONArray("devices").getJSONObject(0).getString("action"));
        assertEquals("{\"property\":\"doorstate\",\"operator\":\"eq\",\"value\":\"1\"}", rule.getJSONArray("conditions").getJSONObject(0).toString());
        // Saving a sensor rule also tags the sensor thing Rule-structure.
        assertTrue(thng("Front Door").getJSONArray("tags").toString().contains("Rule-structure"));

        assertTrue(Phone.waitFor(() -> Ui.rowNamed(rulesList(back), "Door Light") >= 0, 15000));
        ListView rules = rulesList(back);
        Ui.row(rules, Ui.rowNamed(rules, "Door Light")).findViewById(R.id.buttonSwitch).performClick();
        EditSensorRuleActivity edit = Phone.waitFor(EditSensorRuleActivity.class, WAIT);
        assertEquals("Edit Sensor Rule", ((TextView) edit.findViewById(R.id.textViewTitle)).getText().toString());
        // Row 1's switch flips the device action, so after saving the entry reads _turnOff.
        Ui.row(list(edit), 1).findViewById(R.id.buttonSwitch).performClick();
        Phone.run(100);
        Ui.click(edit, R.id.buttonSave);
        Phone.waitFor(MainActivity.class, WAIT);
        assertEquals("_turnOff", rules("Front Door").getJSONObject(0).getJSONArray("devices").getJSONObject(0).getString("action"));

        Phone.waitFor(() -> Ui.rowNamed(rulesList(back), "Door Light") >= 0, 15000);
        rules = rulesList(back);
        Ui.row(rules, Ui.rowNamed(rules, "Door Light")).findViewById(R.id.buttonSwitch).performClick();
        footerButton(Phone.waitFor(EditSensorRuleActivity.class, WAIT), "Delete Rule");
        Phone.waitFor(MainActivity.class, WAIT);
        assertEquals(0, rules("Front Door").length());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void aFahrenheitTriggerIsKeptInCelsiusWhateverThePhonesLanguage() throws Exception {
        StandIns.deviceCloud.setProperty(thng("Smart Monitor").getString("id"), "temperaturedisplayunits", 1);
        footerButton(sensorRule("Warm Room", "Smart Monitor", "Temperature", "80"), "Create Rule");
        assertNotNull(Phone.waitFor(MainActivity.class, WAIT));
        assertEquals("26.7", rules("Smart Monitor").getJSONObject(0).getJSONArray("conditions").getJSONObject(0).getString("value"));
    }

    @Test
    public void rulesOfOneNameAreEachListed() throws Exception {
        StandIns.deviceCloud.setProperty(thng("Desk Lamp").getString("id"), "schedule", "[[1,1,7,30,127,\"AB12\",\"Morning Light\",2]]");
        StandIns.deviceCloud.setProperty(thng("Coffee Maker").getString("id"), "schedule", "[[1,1,6,45,31,\"CD34\",\"Morning Light\",2]]");
        ListView rules = rulesList(Ui.logIn());
        // Two devices each hold a Morning Light entry under its own id; both are listed, in either
        // order, with the ids as adapter items.
        assertEquals(new HashSet<>(Arrays.asList("AB12", "CD34")), new HashSet<>(Arrays.asList(rules.getAdapter().getItem(0), rules.getAdapter().getItem(1))));
    }

    @Test
    public void aRuleIsEnabledAndDisabledFromTheRulesList() throws Exception {
        StandIns.deviceCloud.setProperty(thng("Desk Lamp").getString("id"), "schedule", "[[1,1,7,30,127,\"AB12\",\"Morning Light\",2]]");
        MainActivity main = Ui.logIn();
        ListView rules = rulesList(main);
        // Tapping the row toggles the rule. The first schedule field goes from 1 to 0, and once
        // the list reloads the row's left image is uncheck_icon.
        Ui.tapRow(rules, "Morning Light");
        assertTrue(Phone.waitFor(() -> schedule("Desk Lamp").startsWith("[[0,1,7,30,127"), WAIT));
        assertTrue(Phone.waitFor(() -> R.drawable.uncheck_icon == org.robolectric.Shadows.shadowOf(
                Ui.row(rulesList(main), 0).findViewById(R.id.imageViewLeft).getBackground()).getCreatedFromResId(), 15000));
    }
}

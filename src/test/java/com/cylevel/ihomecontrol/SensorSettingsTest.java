/*
 * Opens the settings screens of the Smart Monitor, the battery sensors and the Desk Lamp through
 * DeviceSettingsTest's helpers. Each test changes settings in their lists and waits for the
 * matching property on the thing in StandIns.deviceCloud. Battery sensor screens are opened
 * through sensor, which answers the notifications offer of a first visit before anything else is
 * tapped. Some tests also change the cloud directly, removing a thing or recording a past property
 * value, to check how an open screen reacts.
 */
package com.cylevel.ihomecontrol;

import static com.cylevel.ihomecontrol.DeviceSettingsTest.details;
import static com.cylevel.ihomecontrol.DeviceSettingsTest.list;
import static com.cylevel.ihomecontrol.DeviceSettingsTest.rename;
import static com.cylevel.ihomecontrol.DeviceSettingsTest.property;
import static com.cylevel.ihomecontrol.DeviceSettingsTest.settings;
import static com.cylevel.ihomecontrol.DeviceSettingsTest.thng;
import static com.cylevel.ihomecontrol.Ui.WAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cylevel.ihomecontrol.host.Phone;
import com.cylevel.ihomecontrol.host.StandIns;

import org.json.JSONArray;
import org.junit.Test;

public class SensorSettingsTest extends AppTest {
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void smartMonitorShowsItsReadingsAndSwitchesUnits() throws Exception {
        EditSensorActivity monitor = settings("Smart Monitor", EditSensorActivity.class);
        View device = Ui.row(list(monitor), 0);
        // Readings start in Celsius: 21.5 * 9 / 5 + 32 = 70.7, the Fahrenheit value awaited after
        // the Units switch.
        assertEquals("21.5\u00B0", text(device, R.id.textViewTemperature));
        assertEquals("40%", text(device, R.id.textViewHumidity));
        assertEquals("120.5", text(device, R.id.textViewLight));

        ListView list = list(monitor);
        Ui.row(list, Ui.rowNamed(list, "Units")).findViewById(R.id.buttonSwitch).performClick();
        assertTrue(Phone.waitFor(() -> text(Ui.row(list(monitor), 0), R.id.textViewTemperature).equals("70.7\u00B0"), WAIT));
        // The switch stores temperaturedisplayunits as 1 and gives itself the Fahrenheit drawable.
        assertEquals(1, property("Smart Monitor", "temperaturedisplayunits"));
        assertEquals(R.drawable.switch_f, shadowOf(Ui.row(list, Ui.rowNamed(list, "Units")).findViewById(R.id.buttonSwitch).getBackground()).getCreatedFromResId());
    }

    /**
     * Clicks every button in row 0's group whose label equals title; with no match nothing
     * happens, so the later wait on the property is what fails.
     */
    private static void thresholdButton(SensorThresholdActivity screen, String title) {
        ViewGroup buttons = (ViewGroup) Ui.row(list(screen), 0).findViewById(R.id.linearLayoutButtons);
        for (int i = 0; i < buttons.getChildCount(); i++)
            if (((Button) buttons.getChildAt(i)).getText().toString().equals(title))
                buttons.getChildAt(i).performClick();
    }

    @Test
    public void thresholdsAndSilenceDurationsAreSet() throws Exception {
        EditSensorActivity monitor = settings("Smart Monitor", EditSensorActivity.class);
        Ui.tapRow(list(monitor), "Light Threshold");
        SensorThresholdActivity light = Phone.waitFor(SensorThresholdActivity.class, WAIT);
        assertEquals("Light Threshold", ((TextView) light.findViewById(R.id.textViewTitle)).getText().toString());
        thresholdButton(light, "Daylight");
        // The Daylight preset must store 800 as an Integer; comparing from Integer.valueOf needs
        // no null check and fails if "800" is stored as a string.
        assertTrue(Phone.waitFor(() -> Integer.valueOf(800).equals(thng("Smart Monitor").optJSONObject("properties").opt("lightlevelthreshold")), WAIT));
        light.finish();

        Phone.waitFor(EditSensorActivity.class, WAIT);
        Ui.tapRow(list(monitor), "Sound Threshold");
        SensorThresholdActivity sound = Phone.waitFor(SensorThresholdActivity.class, WAIT);
        thresholdButton(sound, "Low");
        // A sound threshold takes both a preset and a silence duration; here Low is stored as 9
        // and the 10 minutes row as 10.
        Ui.tapRow(list(sound), "10 minutes");
        Phone.waitFor(() -> thng("Smart Monitor").optJSONObject("properties").has("soundetectorsilenceduration"), WAIT);
        assertEquals(10, property("Smart Monitor", "soundetectorsilenceduration"));
        assertEquals(9, property("Smart Monitor", "sounddetectionthreshold"));
        ListView durations = list(sound);
        // Tapping a duration gives the list a new adapter; waiting for that change means row 2's
        // check icon is read from the redrawn list.
        Phone.waitFor(() -> list(sound).getAdapter() != durations, WAIT);
        assertEquals(R.drawable.check_icon, shadowOf(Ui.row(list(sound), 2).findViewById(R.id.buttonSwitch).getBackground()).getCreatedFromResId());
        // Tapping the footer row must leave the list on screen.
        Ui.tapRow(list(sound), "Footer");
        assertTrue(sound.findViewById(R.id.listView1).isShown());
        sound.finish();

        Phone.waitFor(EditSensorActivity.class, WAIT);
        Ui.tapRow(list(monitor), "Motion Threshold");
        SensorThresholdActivity motion = Phone.waitFor(SensorThresholdActivity.class, WAIT);
        Ui.tapRow(list(motion), "60 minutes");
        // Motion sets only a duration, and the 60 minutes row stores 60.
        assertTrue(Phone.waitFor(() -> Integer.valueOf(60).equals(thng("Smart Monitor").optJSONObject("properties").opt("motiondetectorsilenceduration")), WAIT));
    }

    @Test
    public void smartMonitorIsRenamedUpdatedAndRemoved() throws Exception {
        EditSensorActivity monitor = settings("Smart Monitor", EditSensorActivity.class);
        rename(monitor, "Living Room Monitor");
        assertTrue(Phone.waitFor(() -> details(monitor, "Device Name").equals("Living Room Monitor"), WAIT));

        Ui.tapRow(list(monitor), "Check for update");
        // Accepting the update writes the account cloud's firmware URL for the device into
        // fw_upgrade_url; from here the thing is looked up by its new name.
        assertTrue(Ui.waitForDialog().contains("There is a new firmware version (1.3.6"));
        Ui.answerDialog(null, "Update");
        Ui.waitForDialog();
        assertEquals(StandIns.accountCloud.firmware.get("iSS50").getString("firmware_url"), property("Living Room Monitor", "fw_upgrade_url"));
        Ui.dismissDialog();

        DeviceSettingsTest.footerButton(monitor, "Remove Device");
        Ui.waitForDialog();
        Ui.answerDialog(null, "Remove");
        assertNotNull(Phone.waitFor(MainActivity.class, WAIT));
        // Removing tags the thing Inactive instead of deleting it, so thng can still find it.
        assertTrue(thng("Living Room Monitor").getJSONArray("tags").toString().contains("Inactive"));
    }

    @Test
    public void aDeviceRemovedElsewhereClosesItsSettings() throws Exception {
        // Each open settings screen must close back to MainActivity within 15 seconds once its
        // thing is removed from the cloud; the door sensor goes first so its offer is answered.
        sensor("Front Door", "No, I do not want to receive notifications");
        StandIns.deviceCloud.removeThng(thng("Front Door").getString("id"));
        MainActivity main = Phone.waitFor(MainActivity.class, 15000);
        assertNotNull(main);
        DeviceSettingsTest.open(main, "Smart Monitor", EditSensorActivity.class);
        StandIns.deviceCloud.removeThng(thng("Smart Monitor").getString("id"));
        assertNotNull(Phone.waitFor(MainActivity.class, 15000));
        DeviceSettingsTest.open(main, "Desk Lamp", EditDeviceActivity.class);
        StandIns.deviceCloud.removeThng(thng("Desk Lamp").getString("id"));
        assertNotNull(Phone.waitFor(MainActivity.class, 15000));
    }

    /** Opens a battery sensor's settings; the notifications offer of its first visit is answered. */
    private static EditBPSActivity sensor(String name, String answer) {
        EditBPSActivity sensor = settings(name, EditBPSActivity.class);
        // The offer's text names the device, and it is checked before the given button is chosen.
        assertTrue(Ui.waitForDialog().contains(name + " setup is complete!"));
        Ui.answerDialog(null, answer);
        return sensor;
    }

    @Test
    public void theNotificationsOfferCreatesTheSensorsRules() throws Exception {
        sensor("Front Door", "Yes! Send Notifications");
        String door = thng("Front Door").getString("id");
        // Waits until the rule property's history holds a write before reading the stored rules.
        assertTrue(Phone.waitFor(() -> !StandIns.deviceCloud.history(door, "rule").isEmpty(), WAIT));
        JSONArray rules = (JSONArray) property("Front Door", "rule");
        // Only index 2 is checked in detail, as the doorstate rule; the other two rules are only
        // counted.
        assertEquals(3, rules.length());
        assertEquals("Sensor was triggered", rules.getJSONObject(2).getString("label"));
        assertEquals("doorstate", rules.getJSONObject(2).getJSONArray("conditions").getJSONObject(0).getString("property"));
        assertTrue(thng("Front Door").getJSONArray("tags").toString().contains("Rule-structure"));
    }

    @Test
    public void doorSensorShowsItsStateAndSwitchesItsBuzzer() throws Exception {
        String door = thng("Front Door").getString("id");
        // Records a doorstate of 0 two hours back (7,200,000 ms) before the screen opens, so the
        // footer has a past event to report.
        StandIns.deviceCloud.recordProperty(door, "doorstate", 0, System.currentTimeMillis() - 7200000L);
        EditBPSActivity sensor = sensor("Front Door", "No, I do not want to receive notifications");
        assertTrue(Phone.waitFor(() -> text(Ui.row(list(sensor), 1), R.id.textViewFooter).contains("Last open detected"), WAIT));
        assertTrue(text(Ui.row(list(sensor), 1), R.id.textViewFooter).startsWith("Connected to iHome Cloud "));
        assertTrue(text(Ui.row(list(sensor), 0), R.id.textViewDescription).startsWith("Open as of "));

        ListView list = list(sensor);
        Ui.row(list, Ui.rowNamed(list, "Buzzer")).findViewById(R.id.buttonSwitch).performClick();
        // String.valueOf makes the check pass whether 0 is stored as a number or a string, and
        // turns an absent value into "null".
        assertTrue(Phone.waitFor(() -> "0".equals(String.valueOf(thng("Front Door").optJSONObject("properties").opt("buzzer"))), WAIT));
        // A short run lets the switch redraw before its background is read.
        Phone.run(100);
        assertEquals(R.drawable.switch_off, shadowOf(Ui.row(list, Ui.rowNamed(list, "Buzzer")).findViewById(R.id.buttonSwitch).getBackground()).getCreatedFromResId());

        Ui.tapRow(list, "State History");
        PowerUsageHistoryActivity history = Phone.waitFor(PowerUsageHistoryActivity.class, WAIT);
        assertEquals("State History", ((TextView) history.findViewById(R.id.textViewTitle)).getText().toString());
        // The history adapter is set once the records load; row 0 then describes the recorded door
        // state.
        Phone.waitFor(() -> list(history).getAdapter() != null, WAIT);
        assertEquals("Door open", ((TextView) Ui.row(list(history), 0).findViewById(R.id.textViewDetails)).getText().toString());
    }

    @Test
    public void motionSensorIsRenamedAndSetsItsOccupancyAndTimeZone() throws Exception {
        EditBPSActivity sensor = sensor("Hall Motion", "No, I do not want to receive notifications");
        // The 5 minutes row sets the cooldown property to 5.
        Ui.tapRow(list(sensor), "5 minutes");
        assertTrue(Phone.waitFor(() -> "5".equals(String.valueOf(thng("Hall Motion").optJSONObject("properties").opt("cooldown"))), WAIT));

        rename(sensor, "Hallway");
        assertTrue(Phone.waitFor(() -> details(sensor, "Device Name").equals("Hallway"), WAIT));

        Ui.tapRow(list(sensor), "Time Zone");
        TimeZoneActivity zones = Phone.waitFor(TimeZoneActivity.class, WAIT);
        // Typing filters the zone list so the Denver row exists to tap; the full zone id is stored
        // while the screen shows only the city, which can take up to 15 seconds to appear.
        Ui.type(zones, R.id.editText1, "Denver");
        Ui.tapRow(list(zones), "Denver (America)");
        Phone.waitFor(EditBPSActivity.class, WAIT);
        assertEquals("America/Denver", property("Hallway", "timezone"));
        assertTrue(Phone.waitFor(() -> details(sensor, "Time Zone").equals("Denver"), 15000));
    }
}

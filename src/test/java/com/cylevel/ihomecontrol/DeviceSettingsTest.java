package com.cylevel.ihomecontrol;

import static com.cylevel.ihomecontrol.Ui.WAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cylevel.ihomecontrol.host.Phone;
import com.cylevel.ihomecontrol.host.StandIns;

import org.json.JSONObject;
import org.junit.Test;

public class DeviceSettingsTest extends AppTest {
    /** Logs in and opens the settings screen of the named device from its row's info button. */
    static <T extends Activity> T settings(String name, Class<T> screen) {
        return open(Ui.logIn(), name, screen);
    }

    static <T extends Activity> T open(MainActivity main, String name, Class<T> screen) {
        // Opens the settings through the info button on the device's row, not by tapping the row
        // itself.
        ListView devices = MainScreenTest.list(MainScreenTest.tab(main, DevicesFragment.class));
        Ui.row(devices, Ui.rowNamed(devices, name)).findViewById(R.id.buttonAccessory).performClick();
        return Phone.waitFor(screen, WAIT);
    }

    /**
     * All of the screens tested here keep their rows in listView1.
     */
    static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.listView1);
    }

    /**
     * Returns the details text of the row with this title.
     */
    static String details(Activity activity, String row) {
        ListView list = list(activity);
        return ((TextView) Ui.row(list, Ui.rowNamed(list, row)).findViewById(R.id.textViewDetails)).getText().toString();
    }

    /** Presses the footer button with this title. */
    static void footerButton(Activity activity, String title) {
        ListView list = list(activity);
        // The footer is the row titled Footer, and its buttons are matched by their text.
        ViewGroup buttons = (ViewGroup) Ui.row(list, Ui.rowNamed(list, "Footer")).findViewById(R.id.linearLayoutButtons);
        for (int i = 0; i < buttons.getChildCount(); i++)
            if (((Button) buttons.getChildAt(i)).getText().toString().equals(title)) {
                buttons.getChildAt(i).performClick();
                Phone.run(50);
                return;
            }
        // Reached only when no footer button has this title.
        throw new AssertionError("no button " + title);
    }

    /** Taps the Device Name row and answers its dialog with this name. */
    static void rename(Activity screen, String name) {
        Ui.tapRow(list(screen), "Device Name");
        Ui.waitForDialog();
        Ui.answerDialog(name, "Rename");
    }

    static JSONObject thng(String name) {
        return StandIns.deviceCloud.thngNamed(name);
    }

    static Object property(String name, String key) {
        return thng(name).optJSONObject("properties").opt(key);
    }

    @Test
    public void plugSwitchesFromItsDeviceRow() throws Exception {
        EditDeviceActivity plug = settings("Desk Lamp", EditDeviceActivity.class);
        // Tapping the device's own row toggles it. The row stops being bold once the plug is off,
        // and the cloud then holds power state 0.
        Ui.tapRow(list(plug), "Desk Lamp");
        assertTrue(Phone.waitFor(() -> !Ui.bold(Ui.row(list(plug), 0)), WAIT));
        assertEquals(0, property("Desk Lamp", "currentpowerstate1"));
    }

    @Test
    public void renameIsSentAndBadOrTakenNamesAreRefused() throws Exception {
        EditDeviceActivity plug = settings("Desk Lamp", EditDeviceActivity.class);
        // A name with symbols is refused, and so is an existing name written in another case;
        // neither sends an action to the cloud.
        rename(plug, "Lamp #1");
        assertTrue(Ui.waitForDialog().contains("Please use only alphanumeric characters"));
        Ui.dismissDialog();

        rename(plug, "coffee maker");
        assertTrue(Ui.waitForDialog().contains("Device name already exist."));
        Ui.dismissDialog();
        assertTrue(StandIns.deviceCloud.actions.isEmpty());

        // With the cloud unreachable the rename fails and the row keeps the old name.
        StandIns.deviceCloud.unreachable = true;
        rename(plug, "Reading Lamp");
        assertTrue(Ui.waitForDialog().contains("Unable to communicate with your device."));
        Ui.dismissDialog();
        assertEquals("Desk Lamp", details(plug, "Device Name"));
        StandIns.deviceCloud.unreachable = false;

        rename(plug, "Reading Lamp");
        assertTrue(Phone.waitFor(() -> details(plug, "Device Name").equals("Reading Lamp"), WAIT));
        assertNotNull(thng("Reading Lamp"));
    }

    @Test
    public void serviceTypeIsChosenInItsScreen() throws Exception {
        EditDeviceActivity plug = settings("Desk Lamp", EditDeviceActivity.class);
        assertEquals("Other", details(plug, "Service Type"));
        Ui.tapRow(list(plug), "Service Type");
        ServiceTypeActivity types = Phone.waitFor(ServiceTypeActivity.class, WAIT);
        ListView list = list(types);
        // The choice is made with the Lamp row's switch, and the cloud stores it in lower case as
        // the service_type custom field.
        Ui.row(list, Ui.rowNamed(list, "Lamp")).findViewById(R.id.buttonSwitch).performClick();
        Ui.click(types, R.id.buttonContinue);
        Phone.waitFor(EditDeviceActivity.class, WAIT);
        assertEquals("Lamp", details(plug, "Service Type"));
        assertTrue(Phone.waitFor(() -> "lamp".equals(thng("Desk Lamp").optJSONObject("customFields").optString("service_type")), WAIT));
    }

    @Test
    public void timeZoneIsSearchedAndChosen() throws Exception {
        EditDeviceActivity plug = settings("Desk Lamp", EditDeviceActivity.class);
        assertEquals("New York", details(plug, "Time Zone"));
        Ui.tapRow(list(plug), "Time Zone");
        TimeZoneActivity zones = Phone.waitFor(TimeZoneActivity.class, WAIT);
        // The search field starts with the current zone's city. Typing narrows the list to one
        // row, and choosing it stores the zone id.
        assertEquals("New York", ((EditText) zones.findViewById(R.id.editText1)).getText().toString());
        assertEquals("New York (America)", Ui.rowTitle(list(zones), 0));

        Ui.type(zones, R.id.editText1, "chicago");
        assertEquals(1, list(zones).getAdapter().getCount());
        Ui.tapRow(list(zones), "Chicago (America)");
        assertNotNull(Phone.waitFor(EditDeviceActivity.class, WAIT));
        assertEquals("America/Chicago", property("Desk Lamp", "timezone"));
    }

    @Test
    public void powerUsageHistoryListsTheSwitchesOfThirtyDays() throws Exception {
        String lamp = thng("Desk Lamp").getString("id");
        long now = System.currentTimeMillis();
        // Three switches are recorded, at 3 hours, 6 hours and 40 days ago. The oldest is outside
        // thirty days, and the two left are listed oldest first: On (6 hours ago), then Off.
        StandIns.deviceCloud.recordProperty(lamp, "currentpowerstate1", 0, now - 3 * 3600000L);
        StandIns.deviceCloud.recordProperty(lamp, "currentpowerstate1", 1, now - 6 * 3600000L);
        StandIns.deviceCloud.recordProperty(lamp, "currentpowerstate1", 0, now - 40 * 24 * 3600000L);
        EditDeviceActivity plug = settings("Desk Lamp", EditDeviceActivity.class);
        Ui.tapRow(list(plug), "Power Usage History");
        PowerUsageHistoryActivity history = Phone.waitFor(PowerUsageHistoryActivity.class, WAIT);
        Phone.waitFor(() -> list(history).getAdapter() != null, WAIT);
        assertEquals(2, list(history).getAdapter().getCount());
        assertEquals("On", ((TextView) Ui.row(list(history), 0).findViewById(R.id.textViewDetails)).getText().toString());
        assertEquals("Off", ((TextView) Ui.row(list(history), 1).findViewById(R.id.textViewDetails)).getText().toString());
        Ui.click(history, R.id.imageButtonCancel);

        Phone.waitFor(EditDeviceActivity.class, WAIT);
        Phone.top().finish();
        EditDeviceActivity coffee = open(Phone.waitFor(MainActivity.class, WAIT), "Coffee Maker", EditDeviceActivity.class);
        Ui.tapRow(list(coffee), "Power Usage History");
        // A device with no recorded switches shows a single placeholder row.
        PowerUsageHistoryActivity none = Phone.waitFor(PowerUsageHistoryActivity.class, WAIT);
        Phone.waitFor(() -> list(none).getAdapter() != null, WAIT);
        assertEquals("No Events Reported", Ui.rowTitle(list(none), 0));
    }

    @Test
    public void updateCheckSaysUpToDateOrSendsTheFirmwareAddress() throws Exception {
        EditDeviceActivity coffee = settings("Coffee Maker", EditDeviceActivity.class);
        // With the account service unreachable the check reports failure; once it is reachable
        // again, this device is up to date.
        StandIns.accountCloud.unreachable = true;
        Ui.tapRow(list(coffee), "Check for update");
        assertTrue(Ui.waitForDialog().contains("The firmware update could not be completed"));
        Ui.dismissDialog();
        StandIns.accountCloud.unreachable = false;
        Ui.tapRow(list(coffee), "Check for update");
        assertTrue(Ui.waitForDialog().contains("Firmware is up to date"));
        Ui.dismissDialog();
        Phone.top().finish();

        EditDeviceActivity lamp = open(Phone.waitFor(MainActivity.class, WAIT), "Desk Lamp", EditDeviceActivity.class);
        Ui.tapRow(list(lamp), "Check for update");
        assertTrue(Ui.waitForDialog().contains("There is a new firmware version (0.4.5"));
        // Accepting the update writes the firmware's address to the device's fw_upgrade_url
        // property and the new version to its identifiers.
        Ui.answerDialog(null, "Update");
        assertTrue(Ui.waitForDialog().contains("Firmware update is in progress"));
        assertEquals(StandIns.accountCloud.firmware.get("iSP5").getString("firmware_url"), property("Desk Lamp", "fw_upgrade_url"));
        assertEquals("0.4.5", thng("Desk Lamp").getJSONObject("identifiers").getString("firmware_version"));
    }

    @Test
    public void remoteControlPairingStartsAndIsRemoved() throws Exception {
        EditDeviceActivity coffee = settings("Coffee Maker", EditDeviceActivity.class);
        footerButton(coffee, "Initiate Remote Control Pairing");
        RemoteControlActivity pairing = Phone.waitFor(RemoteControlActivity.class, WAIT);
        TextView status = (TextView) pairing.findViewById(R.id.textViewStatus);
        assertTrue(Phone.waitFor(() -> status.getText().toString().equals("Remote control paired successfully."), WAIT));
        // Pairing records one paired button on the device.
        assertEquals(1, property("Coffee Maker", "num_paired_buttons"));
        Ui.click(pairing, R.id.imageButtonCancel);

        Phone.waitFor(EditDeviceActivity.class, WAIT);
        // Waits until the app's own copy of the device sees the pairing, so the footer offers
        // removal instead of pairing.
        Phone.waitFor(() -> HomeCenter.deviceWithThngID(coffee.getIntent().getStringExtra("thngID")).num_paired_buttons == 1, WAIT);
        Phone.run(200);
        footerButton(coffee, "Remove Remote Control Pairing");
        RemoteControlActivity removal = Phone.waitFor(RemoteControlActivity.class, WAIT);
        TextView removalStatus = (TextView) removal.findViewById(R.id.textViewStatus);
        assertTrue(Phone.waitFor(() -> removalStatus.getText().toString().equals("Remote control pairing has been removed successfully."), WAIT));
        assertEquals(0, property("Coffee Maker", "num_paired_buttons"));
    }

    @Test
    public void removeDeviceIsForItsOwnerAndClearsItsRulesThenHidesIt() throws Exception {
        // Another user now owns the coffee maker, so its removal is refused; the lamp is given one
        // scheduled rule.
        thng("Coffee Maker").getJSONObject("identifiers").put("owner", "another-user");
        StandIns.deviceCloud.setProperty(thng("Desk Lamp").getString("id"), "schedule", "[[1,1,7,30,127,\"AB12\",\"Morning Light\",2]]");
        EditDeviceActivity coffee = settings("Coffee Maker", EditDeviceActivity.class);
        footerButton(coffee, "Remove Device");
        assertTrue(Ui.waitForDialog().contains("Device can only be removed by the user that created it"));
        Ui.dismissDialog();
        coffee.finish();

        EditDeviceActivity plug = open(Phone.waitFor(MainActivity.class, WAIT), "Desk Lamp", EditDeviceActivity.class);
        footerButton(plug, "Remove Device");
        assertTrue(Ui.waitForDialog().contains("You are about to remove Desk Lamp from your app."));
        Ui.answerDialog(null, "Remove");
        MainActivity main = Phone.waitFor(MainActivity.class, WAIT);
        assertNotNull(main);
        // Removal empties the lamp's schedule, tags it Inactive and drops it from the device list.
        assertEquals("[]", property("Desk Lamp", "schedule"));
        assertTrue(thng("Desk Lamp").getJSONArray("tags").toString().contains("Inactive"));
        ListView devices = MainScreenTest.list(MainScreenTest.tab(main, DevicesFragment.class));
        assertTrue(Phone.waitFor(() -> Ui.rowNamed(devices, "Desk Lamp") < 0, 15000));
    }

    @Test
    public void addARuleOpensTheRulesTabsAddRule() {
        EditDeviceActivity plug = settings("Desk Lamp", EditDeviceActivity.class);
        footerButton(plug, "Add a Rule");
        assertNotNull(Phone.waitFor(AddRuleActivity.class, WAIT));
        Phone.top().finish();
        MainActivity main = Phone.waitFor(MainActivity.class, WAIT);
        // After the rule screen closes, the main pager is on its second tab, at index 1.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
    }
}

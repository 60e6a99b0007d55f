/*
 * Drives the Settings tab of the app through the Ui helpers, as a user would, and checks what the
 * screens show. It also checks the records kept in StandIns: the shares of StandIns.user and the
 * supportCases of StandIns.accountCloud. Most tests start from Ui.logIn and reach their screen
 * with settingsRow. The sharing-needs-devices test first changes device properties in
 * StandIns.deviceCloud, so the app already sees them when it loads after login. Devices are found
 * by their seeded names, for example "Desk Lamp", through thng and the row titles.
 */
package com.cylevel.ihomecontrol;

import static com.cylevel.ihomecontrol.DeviceSettingsTest.footerButton;
import static com.cylevel.ihomecontrol.DeviceSettingsTest.list;
import static com.cylevel.ihomecontrol.DeviceSettingsTest.thng;
import static com.cylevel.ihomecontrol.Ui.WAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cylevel.ihomecontrol.host.Phone;
import com.cylevel.ihomecontrol.host.StandIns;

import org.json.JSONObject;
import org.junit.Test;

public class SharingSupportTest extends AppTest {
    /**
     * Taps the settings button each time, so the helper can be called again and again from the
     * main screen. The row is then looked up by title in the list of the SettingsFragment tab.
     */
    private static void settingsRow(MainActivity main, String row) {
        Ui.click(main, R.id.buttonSettings);
        Ui.tapRow(MainScreenTest.list(MainScreenTest.tab(main, SettingsFragment.class)), row);
    }

    private static String checked(ListView list, String device) {
        // Reads which drawable the row's left image was built from, through the Robolectric shadow
        // of its background. Only check_icon counts as "checked"; any other drawable gives
        // "unchecked".
        int icon = shadowOf(Ui.row(list, Ui.rowNamed(list, device)).findViewById(R.id.imageViewLeft).getBackground()).getCreatedFromResId();
        return icon == R.drawable.check_icon ? "checked" : "unchecked";
    }

    @Test
    public void sharesAreCreatedAddedToAndRemoved() throws Exception {
        MainActivity main = Ui.logIn();
        settingsRow(main, "Sharing");
        UsersActivity users = Phone.waitFor(UsersActivity.class, WAIT);
        Ui.tapRow(list(users), "Add User");
        Ui.waitForDialog();
        Ui.answerDialog("sam@example.com", "Share");
        UserDevicesActivity devices = Phone.waitFor(UserDevicesActivity.class, WAIT);
        // The device picker for a new share is expected to hold six rows.
        assertEquals(6, list(devices).getAdapter().getCount());
        Ui.tapRow(list(devices), "Desk Lamp");
        Ui.tapRow(list(devices), "Coffee Maker");
        // Only Desk Lamp is checked here; Coffee Maker is proven by the stored share below and
        // again when the share is reopened.
        assertEquals("checked", checked(list(devices), "Desk Lamp"));
        Ui.click(devices, R.id.buttonDone);

        // Waits for two things together: the return to the users screen and the new row. The new
        // share sits at position 1, and the count falls back to 1 once it is removed.
        assertTrue(Phone.waitFor(() -> Phone.top() == users && list(users).getAdapter().getCount() == 2, WAIT));
        assertEquals("sam@example.com", Ui.rowTitle(list(users), 1));
        assertEquals("Pending", ((TextView) Ui.row(list(users), 1).findViewById(R.id.textViewDescription)).getText().toString());
        JSONObject share = StandIns.user.shares.get(0);
        // The devices array keeps the order of the taps, Desk Lamp's id and then Coffee Maker's.
        // It is compared as JSON text.
        assertEquals("[\"" + thng("Desk Lamp").getString("id") + "\",\"" + thng("Coffee Maker").getString("id") + "\"]", share.getJSONArray("devices").toString());

        Ui.tapRow(list(users), "sam@example.com");
        UserDevicesActivity shared = Phone.waitFor(UserDevicesActivity.class, WAIT);
        assertEquals("checked", checked(list(shared), "Coffee Maker"));
        // Unchecking a device that is already shared is refused with this dialog, so Coffee Maker
        // stays in the share.
        Ui.tapRow(list(shared), "Coffee Maker");
        assertTrue(Ui.waitForDialog().contains("please remove the 'Share' to that user and then re-add the user"));
        Ui.dismissDialog();
        Ui.tapRow(list(shared), "Front Door");
        Ui.click(shared, R.id.buttonDone);
        Phone.waitFor(() -> Phone.top() == users, WAIT);
        // Two devices from before plus Front Door gives 3. This also shows that the refused Coffee
        // Maker tap removed nothing.
        assertEquals(3, StandIns.user.shares.get(0).getJSONArray("devices").length());

        Ui.tapRow(list(users), "sam@example.com");
        footerButton(Phone.waitFor(UserDevicesActivity.class, WAIT), "Remove Share");
        assertTrue(Phone.waitFor(() -> Phone.top() == users && list(users).getAdapter().getCount() == 1, WAIT));
        assertTrue(StandIns.user.shares.isEmpty());
    }

    @Test
    public void sharingNeedsAnOwnedConnectedDevice() throws Exception {
        // Each of the six named devices is set to not connected before login, so the app reads
        // them that way from the start.
        for (String name : new String[] {"Desk Lamp", "Coffee Maker", "Smart Monitor", "Front Door", "Laundry Leak", "Hall Motion"})
            StandIns.deviceCloud.setProperty(thng(name).getString("id"), "~connected", false);
        MainActivity main = Ui.logIn();
        settingsRow(main, "Sharing");
        UsersActivity users = Phone.waitFor(UsersActivity.class, WAIT);
        Ui.tapRow(list(users), "Add User");
        assertTrue(Ui.waitForDialog().contains("There are no devices to share."));
    }

    @Test
    public void supportRequestsNeedATopicAndDetailsAndShowTheCaseId() throws Exception {
        MainActivity main = Ui.logIn();
        settingsRow(main, "Contact Support");
        ContactSupportActivity support = Phone.waitFor(ContactSupportActivity.class, WAIT);
        // Nothing has been chosen or typed yet, so the topic check must be the first one to fail.
        Ui.click(support, R.id.buttonSubmit);
        assertTrue(Ui.waitForDialog().contains("Please choose a topic"));
        Ui.dismissDialog();

        Ui.click(support, R.id.buttonTopic);
        Ui.choose("Initial setup");
        assertEquals("Initial setup", ((Button) support.findViewById(R.id.buttonTopic)).getText().toString());
        // With a topic chosen but the details still empty, the second check fails.
        Ui.click(support, R.id.buttonSubmit);
        assertTrue(Ui.waitForDialog().contains("Please share any details on the issue"));
        Ui.dismissDialog();
        // Neither refused submit reached the account cloud.
        assertTrue(StandIns.accountCloud.supportCases.isEmpty());

        Ui.type(support, R.id.editTextDetails, "My partner's invite still says \"Pending\" after two days.");
        Ui.click(support, R.id.buttonSubmit);
        String done = Ui.waitForDialog();
        JSONObject supportCase = StandIns.accountCloud.supportCases.get(0);
        // The dialog must begin with the id that AccountCloud gave the case, then a newline. The
        // text of the dialog is the failure message.
        assertTrue(done, done.startsWith("Case ID: " + supportCase.getInt("id") + "\n"));
        assertEquals("3", supportCase.getString("reason"));
        assertEquals("45", supportCase.getString("reason_type"));
        assertEquals(StandIns.EMAIL, supportCase.getString("email"));
        assertTrue(supportCase.getString("details").startsWith("My partner's invite still says \"Pending\" after two days."));
        // The details begin with the typed text and also carry "Name:Desk Lamp", so the app adds
        // device data after what the user wrote.
        assertTrue(supportCase.getString("details").contains("Name:Desk Lamp"));
        Ui.dismissDialog();
        assertNotNull(Phone.waitFor(MainActivity.class, WAIT));
    }

    @Test
    public void settingsLinksAskAndroidToViewThemAndWhatsNewShowsTheWelcomeScreens() {
        MainActivity main = Ui.logIn();
        // Each of these rows hands a view intent to Phone.otherApps instead of opening a screen in
        // the app.
        settingsRow(main, "Privacy Policy");
        settingsRow(main, "Apps");
        settingsRow(main, "Products");
        settingsRow(main, "Device Setup Help");
        // Device Setup Help first asks for a product in a list dialog. The link it sends then ends
        // with the model that was chosen.
        Ui.choose("iSP6/iSP6X");
        // Four rows give four intents, recorded in the order of the taps, so otherApps.get(i) must
        // match links[i].
        assertEquals(4, Phone.otherApps.size());
        String[] links = {"http://www.vendor.example/privacy_policy/", "https://play.google.com/store/apps/developer?id=Example+Developer",
                "http://www.vendor.example/products/", "https://www.vendor.example/support/product/iSP6X"};
        for (int i = 0; i < links.length; i++) {
            assertEquals(Intent.ACTION_VIEW, Phone.otherApps.get(i).getAction());
            assertEquals(links[i], Phone.otherApps.get(i).getDataString());
        }

        settingsRow(main, "What's new");
        assertNotNull(Phone.waitFor(WelcomeScreenActivity.class, WAIT));
    }
}

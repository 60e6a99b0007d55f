/*
 * Exercises the devices tab end to end against the deviceCloud, statusService and accountCloud in
 * StandIns. Each test logs in with Ui.logIn, acts on views, then polls with Phone.waitFor until
 * the screen or the service shows the expected change. The private helpers look up a row again on
 * every call: they find the DevicesFragment, then its list, then the row with the matching name.
 * This lets lambdas passed to waitFor see rows rebuilt after a refresh. Other tests cover
 * cloud-incident alerts, the status screen, push registration and delivery, and the in-app
 * message.
 */
package com.cylevel.ihomecontrol;

import static com.cylevel.ihomecontrol.Ui.WAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylevel.ihomecontrol.host.Phone;
import com.cylevel.ihomecontrol.host.StandIns;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.UUID;

public class DevicesTabTest extends AppTest {
    /**
     * Finds the DevicesFragment among the activity's fragments and returns its list; if that tab
     * is absent, tab returns null and the getView call inside list throws.
     */
    private static ListView devices(MainActivity main) {
        return MainScreenTest.list(MainScreenTest.tab(main, DevicesFragment.class));
    }

    /**
     * Locates the row by name, not by position, so a changed order in the list does not break
     * lookups.
     */
    private static View row(MainActivity main, String name) {
        return Ui.row(devices(main), Ui.rowNamed(devices(main), name));
    }

    /**
     * Used inside waitFor lambdas, so the description is read again on each poll.
     */
    private static String description(MainActivity main, String name) {
        return ((TextView) row(main, name).findViewById(R.id.textViewDescription)).getText().toString();
    }

    /**
     * Reads the value stored on the deviceCloud's thng, not what the app shows, so assertions
     * check what reached the service; a missing "properties" object makes getJSONObject throw.
     */
    private static Object property(String name, String key) throws Exception {
        return StandIns.deviceCloud.thngNamed(name).getJSONObject("properties").get(key);
    }

    /**
     * Desk Lamp starts on and Coffee Maker off (see MainScreenTest). The lamp's switch is checked
     * as a property PUT, while the coffee maker's switch is checked as a recorded "_turnOn"
     * action.
     */
    @Test
    public void tappingAPlugRowSwitchesIt() throws Exception {
        MainActivity main = Ui.logIn();
        Ui.tapRow(devices(main), "Desk Lamp");
        // A powered plug's row is shown bold, so the lamp going off shows as the bold style being
        // removed.
        assertTrue(Phone.waitFor(() -> !Ui.bold(row(main, "Desk Lamp")), WAIT));
        assertEquals(0, property("Desk Lamp", "currentpowerstate1"));
        // The expected request entry has the form "PUT thngs/<id>/properties/targetpowerstate1".
        assertTrue(StandIns.deviceCloud.requests.contains("PUT thngs/" + StandIns.deviceCloud.thngNamed("Desk Lamp").getString("id") + "/properties/targetpowerstate1"));

        Ui.tapRow(devices(main), "Coffee Maker");
        assertTrue(Phone.waitFor(() -> Ui.bold(row(main, "Coffee Maker")), WAIT));
        assertEquals(1, property("Coffee Maker", "currentpowerstate1"));
        // Only index 0 is checked: the lamp's switch is expected to add no action, which leaves
        // the coffee maker's turn-on first.
        assertEquals("_turnOn", StandIns.deviceCloud.actions.get(0).getString("type"));
    }

    @Test
    public void aRefusedSwitchLeavesThePlugAsItWas() throws Exception {
        MainActivity main = Ui.logIn();
        // From here the deviceCloud refuses commands, so the tap below should be rolled back.
        StandIns.deviceCloud.refuseCommands = true;
        Ui.tapRow(devices(main), "Coffee Maker");
        // The result of waitFor is ignored; after the turn-on request is seen, 500 ms more are run
        // so a rollback can reach the row before the assertions.
        Phone.waitFor(() -> StandIns.deviceCloud.requests.stream().anyMatch(r -> r.endsWith("_turnOn")), WAIT);
        Phone.run(500);
        assertFalse(Ui.bold(row(main, "Coffee Maker")));
        // Checks the HomeCenter model, found by thng id, as well as the row.
        assertFalse(HomeCenter.deviceWithThngID(StandIns.deviceCloud.thngNamed("Coffee Maker").getString("id")).powerState);
        assertEquals(0, property("Coffee Maker", "currentpowerstate1"));
    }

    @Test
    public void pullingDownAndThePeriodicUpdateShowWhatChanged() throws Exception {
        MainActivity main = Ui.logIn();
        JSONObject door = StandIns.deviceCloud.thngNamed("Front Door");
        // Changes the door on the service side only; the app learns of it only through a refresh.
        StandIns.deviceCloud.setProperty(door.getString("id"), "doorstate", 0);

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) MainScreenTest.tab(main, DevicesFragment.class).getView().findViewById(R.id.swipeContainer);
        // Reads the private mListener field of SwipeRefreshLayout by reflection and calls
        // onRefresh directly, which triggers the same refresh as a pull without simulating touch.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The limit is 3 seconds, well under the 12-second waits used below for the periodic
        // update.
        assertTrue(Phone.waitFor(() -> description(main, "Front Door").startsWith("Closed"), 3000));

        // The name is changed both through setProperty and on the door object; the rename after
        // rotation changes only the object.
        StandIns.deviceCloud.setProperty(door.getString("id"), "name", "Back Door");
        door.put("name", "Back Door");
        // No refresh is triggered here, so the new name has to come from the periodic update.
        assertTrue(Phone.waitFor(() -> Ui.rowNamed(devices(main), "Back Door") >= 0, 12000));

        // A rotation makes the screen anew with the pages it had, and they go on updating.
        MainActivity rotated = (MainActivity) Phone.recreate();
        // Rows are read from the activity that Phone.recreate returned, not from the old main.
        door.put("name", "Side Door");
        assertTrue(Phone.waitFor(() -> Ui.rowNamed(devices(rotated), "Side Door") >= 0, 12000));
    }

    @Test
    public void sensorRowsShowWhatTheSensorsReport() {
        MainActivity main = Ui.logIn();
        // Waits until the motion row has loaded before its exact format is matched.
        Phone.waitFor(() -> description(main, "Hall Motion").startsWith("Last Motion - "), WAIT);
        // The times must match a form like "3:07pm": an hour, two minute digits, and "am" or "pm".
        assertTrue(description(main, "Hall Motion").matches("Last Motion - \\d+:\\d\\d[ap]m"));
        assertTrue(description(main, "Front Door").matches("Open as of \\d+:\\d\\d[ap]m"));
        assertTrue(description(main, "Laundry Leak").startsWith("No Leak Detected"));

        View monitor = row(main, "Smart Monitor");
        assertEquals("21.5\u00B0", ((TextView) monitor.findViewById(R.id.textViewTemperature)).getText().toString());
        assertEquals("40%", ((TextView) monitor.findViewById(R.id.textViewHumidity)).getText().toString());
        assertEquals("120.5", ((TextView) monitor.findViewById(R.id.textViewLight)).getText().toString());
        // getCreatedFromResId on the shadow drawable gives the resource the icon came from, so the
        // icons are compared by resource id, not by pixels.
        assertEquals(R.drawable.sensor_motion_on, shadowOf(((ImageView) monitor.findViewById(R.id.imageViewMotion)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.sensor_sound_off, shadowOf(((ImageView) monitor.findViewById(R.id.imageViewSound)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void anOutageAlertsOnStartAndMainAndDetailsOpensTheStatus() throws Exception {
        StandIns.statusService.set(500, 500, 100);
        StandIns.statusService.addIncident(UUID.randomUUID().toString());
        // With welcomeScreen3 cleared, launch opens the welcome pages (see MainScreenTest);
        // setting it makes launch land on StartActivity.
        HomeCenter.setPreference("welcomeScreen3", "true", false);
        Phone.launch();
        Phone.waitFor(StartActivity.class, WAIT);
        assertTrue(Ui.waitForDialog().contains("There is an ongoing cloud incident."));
        Ui.answerDialog(null, "Details");
        CloudStatusActivity status = Phone.waitFor(CloudStatusActivity.class, WAIT);
        // The status screen's web view must load a page under the statusService's own url.
        assertEquals(StandIns.statusService.url() + "/pages/5a835662fd94f97d486ed109",
                shadowOf((android.webkit.WebView) status.findViewById(R.id.webView1)).getLastLoadedUrl());
        // Cancel leaves the status screen and returns to StartActivity, where the login starts.
        Ui.click(status, R.id.imageButtonCancel);

        Ui.click(Phone.waitFor(StartActivity.class, WAIT), R.id.buttonLogin);
        LoginActivity login = Phone.waitFor(LoginActivity.class, WAIT);
        Ui.type(login, R.id.editTextEmail, StandIns.EMAIL);
        Ui.type(login, R.id.editTextPassword, StandIns.PASSWORD);
        // A second incident with a fresh random id is added before login submits; the main screen
        // is then expected to show the alert again.
        StandIns.statusService.addIncident(UUID.randomUUID().toString());
        Ui.click(login, R.id.buttonLogin);
        Phone.waitFor(MainActivity.class, WAIT);
        assertTrue(Ui.waitForDialog().contains("There is an ongoing cloud incident."));
        Ui.answerDialog(null, "Details");
        assertNotNull(Phone.waitFor(CloudStatusActivity.class, WAIT));
    }

    /**
     * Buttons and fragment classes are paired by index; asSubclass is needed because the array is
     * typed Class<?>. After each trip to the status screen, MainActivity must come back.
     */
    @Test
    public void theCloudIconOnEachTabOpensTheStatus() {
        MainActivity main = Ui.logIn();
        int[] buttons = {R.id.buttonDevices, R.id.buttonRules, R.id.buttonSettings};
        Class<?>[] tabs = {DevicesFragment.class, RulesFragment.class, SettingsFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            Ui.click(main, buttons[i]);
            MainScreenTest.tab(main, tabs[i].asSubclass(android.app.Fragment.class)).getView().findViewById(R.id.imageButtonCloudStatus).performClick();
            Ui.click(Phone.waitFor(CloudStatusActivity.class, WAIT), R.id.imageButtonCancel);
            assertNotNull(Phone.waitFor(MainActivity.class, WAIT));
        }
    }

    @Test
    public void thePushTokenIsRegisteredAndAPushOpensMainWithItsMessage() throws Exception {
        Ui.logIn();
        Context context = RuntimeEnvironment.getApplication();
        // Reads the token from InstanceID so it can be compared with the token the accountCloud
        // holds for the user.
        String token = InstanceID.getInstance(context).getToken("", GoogleCloudMessaging.INSTANCE_ID_SCOPE);
        assertTrue(Phone.waitFor(() -> !StandIns.accountCloud.notificationDevices(StandIns.user).isEmpty(), WAIT));
        assertEquals(token, StandIns.accountCloud.notificationDevices(StandIns.user).get(0).getString("token"));

        // A broadcast with the GCM receive action, addressed to the app's own package, delivers a
        // push with a title and a body. Running 100 ms lets the receiver post the notification.
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName())
                .putExtra("gcm.notification.title", "Front Door").putExtra("gcm.notification.body", "The door was opened."));
        Phone.run(100);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Front Door", notification.extras.getString(Notification.EXTRA_TITLE));

        // Sending the content intent acts as tapping the notification. The expected dialog text
        // lists the title, the message and the button, each followed by a newline.
        notification.contentIntent.send();
        Phone.waitFor(() -> Phone.dialog() != null, WAIT);
        assertTrue(Phone.top() instanceof MainActivity);
        assertEquals("Front Door\nThe door was opened.\nOK\n", Ui.dialogText());
    }

    /**
     * Registers an app with id 7 and keys its message list by that id. Leaving for the status
     * screen and coming back to MainActivity, then running 1500 ms with no dialog, shows the
     * message was not shown a second time.
     */
    @Test
    public void theInAppMessageShowsOnce() throws Exception {
        StandIns.accountCloud.apps.put(new JSONObject().put("id", 7).put("name", "iHome Control").put("platform", "A"));
        StandIns.accountCloud.messages.put(7, new JSONArray().put(new JSONObject().put("id", 3).put("title", "News").put("message", "Rules can now use sensors.")));
        MainActivity main = Ui.logIn();
        assertEquals("News\nRules can now use sensors.\nOK\n", Ui.waitForDialog());
        Ui.dismissDialog();

        MainScreenTest.tab(main, DevicesFragment.class).getView().findViewById(R.id.imageButtonCloudStatus).performClick();
        Ui.click(Phone.waitFor(CloudStatusActivity.class, WAIT), R.id.imageButtonCancel);
        Phone.waitFor(MainActivity.class, WAIT);
        Phone.run(1500);
        assertNull(Phone.dialog());
    }
}

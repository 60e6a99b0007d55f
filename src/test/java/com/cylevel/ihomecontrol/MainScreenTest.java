/*
 * Covers the main screen's three tabs, the first-run welcome pages and the account rows of the
 * settings tab. The package-visible helpers tab and list are also used by DevicesTabTest and
 * HistoricalDataTest to reach a tab's fragment and its list. Each test starts from Ui.logIn,
 * except the welcome test, which relaunches after login.
 */
package com.cylevel.ihomecontrol;

import static com.cylevel.ihomecontrol.Ui.WAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cylevel.ihomecontrol.host.Phone;
import com.cylevel.ihomecontrol.host.StandIns;

import org.junit.Test;

public class MainScreenTest extends AppTest {
    /**
     * Scans the fragments held by the activity's FragmentManager and returns the first that is an
     * instance of type (so a subclass also matches), or null if none is.
     */
    static <T extends Fragment> T tab(MainActivity main, Class<T> type) {
        for (Fragment fragment : main.getFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return type.cast(fragment);
        return null;
    }

    /**
     * Assumes each tab lays out its list under listView1; it throws if the fragment is null or has
     * no view yet.
     */
    static ListView list(Fragment fragment) {
        return (ListView) fragment.getView().findViewById(R.id.listView1);
    }

    /**
     * These states are the starting point that DevicesTabTest toggles: the lamp is bold (on) and
     * the coffee maker is not.
     */
    @Test
    public void devicesTabListsTheCloudsDevicesWithTheirStates() {
        MainActivity main = Ui.logIn();
        ListView devices = list(tab(main, DevicesFragment.class));

        View lamp = Ui.row(devices, Ui.rowNamed(devices, "Desk Lamp"));
        assertTrue(Ui.bold(lamp));
        View coffee = Ui.row(devices, Ui.rowNamed(devices, "Coffee Maker"));
        assertTrue(!Ui.bold(coffee));
        View door = Ui.row(devices, Ui.rowNamed(devices, "Front Door"));
        assertTrue(((TextView) door.findViewById(R.id.textViewDescription)).getText().toString().startsWith("Open"));
        View monitor = Ui.row(devices, Ui.rowNamed(devices, "Smart Monitor"));
        assertEquals("21.5\u00B0", ((TextView) monitor.findViewById(R.id.textViewTemperature)).getText().toString());
        assertEquals("40%", ((TextView) monitor.findViewById(R.id.textViewHumidity)).getText().toString());
    }

    @Test
    public void rulesTabShowsItsEmptyStateOrTheRulesTheDevicesHold() throws Exception {
        MainActivity main = Ui.logIn();
        Ui.click(main, R.id.buttonRules);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        RulesFragment rules = tab(main, RulesFragment.class);
        assertEquals(View.VISIBLE, rules.getView().findViewById(R.id.textView1).getVisibility());
        // In both states checked, the adapter holds one more row than there are rules: 1 with
        // none, 2 with one.
        assertEquals(1, list(rules).getAdapter().getCount());

        String lamp = StandIns.deviceCloud.thngNamed("Desk Lamp").getString("id");
        StandIns.deviceCloud.setProperty(lamp, "schedule", "[[1,1,7,30,127,\"AB12\",\"Morning Light\",2]]");
        // Waits up to 15 seconds for the app's update to pick up the schedule written on the lamp.
        Phone.waitFor(() -> list(rules).getAdapter().getCount() == 2, 15000);
        assertEquals("Morning Light", Ui.rowTitle(list(rules), 0));
        assertEquals(View.GONE, rules.getView().findViewById(R.id.textView1).getVisibility());
    }

    @Test
    public void settingsTabListsItsRows() {
        MainActivity main = Ui.logIn();
        Ui.click(main, R.id.buttonSettings);
        ListView settings = list(tab(main, SettingsFragment.class));
        assertEquals(12, settings.getAdapter().getCount());
        assertEquals("What's new", Ui.rowTitle(settings, 0));
        View version = Ui.row(settings, 1);
        // Row 1 shows the app version in its details view.
        assertEquals("1.0 (248)", ((TextView) version.findViewById(R.id.textViewDetails)).getText().toString());
        assertEquals("Products", Ui.rowTitle(settings, 11));
    }

    @Test
    public void welcomeScreensShowOnTheFirstRunAndDoneClosesThem() {
        Ui.logIn();
        // Clearing welcomeScreen3 and finishing the top activity makes the relaunch take the
        // first-run path.
        HomeCenter.setPreference("welcomeScreen3", null, false);
        Phone.top().finish();
        Phone.launch();
        WelcomeScreenActivity welcome = Phone.waitFor(WelcomeScreenActivity.class, WAIT);
        ViewPager pager = (ViewPager) welcome.findViewById(R.id.viewPager);
        LinearLayout dots = (LinearLayout) welcome.findViewById(R.id.swipeDotsLayout);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(View.GONE, welcome.findViewById(R.id.doneButton).getVisibility());

        pager.setCurrentItem(2);
        Phone.run(50);
        // The dot for the current page is fully opaque; the others are dimmed to about 0.3.
        assertEquals(1f, dots.getChildAt(2).getAlpha(), 0);
        assertEquals(0.3f, dots.getChildAt(0).getAlpha(), 0.01);
        assertEquals("iSB02", ((TextView) welcome.findViewById(R.id.textViewTitle)).getText().toString());

        // Done is gone on earlier pages and is pressed on the last of the five pages.
        pager.setCurrentItem(4);
        Phone.run(50);
        Ui.click(welcome, R.id.doneButton);
        assertNotNull(Phone.waitFor(MainActivity.class, WAIT));
    }

    private ListView settingsList(MainActivity main) {
        // Switches to the Settings tab before the rows are read and tapped.
        Ui.click(main, R.id.buttonSettings);
        return list(tab(main, SettingsFragment.class));
    }

    @Test
    public void logOutReturnsToStartWithTheTokensGone() {
        MainActivity main = Ui.logIn();
        // Waiting for the push registration first means the empty check at the end shows that
        // logging out removed a registration that existed.
        Phone.waitFor(() -> !StandIns.accountCloud.notificationDevices(StandIns.user).isEmpty(), WAIT);
        Ui.tapRow(settingsList(main), "Log Out of iHome Account");
        assertNotNull(Phone.waitFor(StartActivity.class, WAIT));
        assertNull(HomeCenter.getPreference("accessToken", true));
        assertNull(HomeCenter.getPreference("evrythngAPIKey", true));
        assertTrue(StandIns.accountCloud.notificationDevices(StandIns.user).isEmpty());
    }

    @Test
    public void editAccountShowsTheNamesAndSavesChanges() {
        MainActivity main = Ui.logIn();
        Ui.tapRow(settingsList(main), "Edit iHome Account");
        SignUpActivity edit = Phone.waitFor(SignUpActivity.class, WAIT);
        EditText first = (EditText) edit.findViewById(R.id.editTextFirstName);
        // The names fill in after the screen opens, so the test waits for the first-name field to
        // be non-empty. The password field is hidden when editing an account.
        Phone.waitFor(() -> first.getText().length() > 0, WAIT);
        assertEquals("Pat", first.getText().toString());
        assertEquals(StandIns.EMAIL, ((EditText) edit.findViewById(R.id.editTextEmail)).getText().toString());
        assertEquals(View.GONE, edit.findViewById(R.id.editTextPassword).getVisibility());

        Ui.type(edit, R.id.editTextFirstName, "Patricia");
        Ui.click(edit, R.id.buttonSubmit);
        assertNotNull(Phone.waitFor(MainActivity.class, WAIT));
        assertEquals("Patricia", StandIns.user.firstName);
    }

    @Test
    public void resetPasswordAsksThenSendsTheReset() {
        MainActivity main = Ui.logIn();
        Ui.tapRow(settingsList(main), "Reset iHome Account Password");
        // The first dialog asks for confirmation and names the account's email; the second
        // confirms the reset, and the accountCloud records the address.
        assertTrue(Ui.waitForDialog().contains(StandIns.EMAIL));
        Ui.answerDialog(null, "Reset");
        assertTrue(Ui.waitForDialog().contains("Your password has been reset."));
        assertEquals(StandIns.EMAIL, StandIns.accountCloud.passwordResets.get(0));
    }
}

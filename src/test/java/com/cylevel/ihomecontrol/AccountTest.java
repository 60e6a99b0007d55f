package com.cylevel.ihomecontrol;

import static com.cylevel.ihomecontrol.Ui.WAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.cylevel.ihomecontrol.host.Phone;
import com.cylevel.ihomecontrol.host.StandIns;

import org.junit.Test;

public class AccountTest extends AppTest {
    /**
     * Launches the app, taps login on the start screen and returns the login screen once it is on
     * top.
     */
    private LoginActivity loginScreen() {
        Phone.launch();
        Ui.click(Phone.waitFor(StartActivity.class, WAIT), R.id.buttonLogin);
        return Phone.waitFor(LoginActivity.class, WAIT);
    }

    @Test
    public void logInOpensMainWithTheAccountsDevices() {
        MainActivity main = Ui.logIn();
        ListView devices = (ListView) main.findViewById(R.id.listView1);
        // Seven rows means the seeded account's six devices plus the Add Device row, which comes
        // last at index 6.
        assertEquals(7, devices.getAdapter().getCount());
        assertTrue(Ui.rowNamed(devices, "Desk Lamp") >= 0);
        assertTrue(Ui.rowNamed(devices, "Front Door") >= 0);
        assertEquals("Add Device...", Ui.rowTitle(devices, 6));
        assertNotNull(HomeCenter.getPreference("accessToken", true));
    }

    @Test
    public void wrongPasswordShowsTheCloudsError() {
        LoginActivity login = loginScreen();
        Ui.type(login, R.id.editTextEmail, StandIns.EMAIL);
        Ui.type(login, R.id.editTextPassword, "wrong-password");
        Ui.click(login, R.id.buttonLogin);
        // A refused login stays on the login screen and stores no access token.
        assertTrue(Ui.waitForDialog().contains("Unable to log in with provided credentials."));
        assertTrue(Phone.top() instanceof LoginActivity);
        assertNull(HomeCenter.getPreference("accessToken", true));

        // With the cloud out of reach while the status says it is up, its error shows.
        Ui.dismissDialog();
        StandIns.accountCloud.unreachable = true;
        Ui.type(login, R.id.editTextPassword, StandIns.PASSWORD);
        Ui.click(login, R.id.buttonLogin);
        assertTrue(Ui.waitForDialog().contains("iHome Cloud is unreachable at this moment."));
        assertTrue(Phone.top() instanceof LoginActivity);
    }

    @Test
    public void malformedEmailOrShortPasswordIsRefusedWithoutAsking() {
        LoginActivity login = loginScreen();
        Ui.type(login, R.id.editTextEmail, "pat@");
        Ui.type(login, R.id.editTextPassword, StandIns.PASSWORD);
        Ui.click(login, R.id.buttonLogin);
        // Both bad inputs are rejected on the phone: the empty request log checked at the end
        // shows that nothing reached the service.
        assertTrue(Ui.waitForDialog().contains("The email format entered is not valid."));
        Ui.dismissDialog();

        Ui.type(login, R.id.editTextEmail, StandIns.EMAIL);
        Ui.type(login, R.id.editTextPassword, "short");
        Ui.click(login, R.id.buttonLogin);
        assertTrue(Ui.waitForDialog().contains("Password too short."));
        assertTrue(StandIns.accountCloud.requests.isEmpty());
    }

    @Test
    public void forgotPasswordSendsTheResetAndSaysSo() {
        LoginActivity login = loginScreen();
        Ui.click(login, R.id.buttonForgotPassword);
        Ui.waitForDialog();
        Ui.answerDialog(StandIns.EMAIL, "Reset");
        assertTrue(Ui.waitForDialog().contains("Your password has been reset."));
        assertEquals(StandIns.EMAIL, StandIns.accountCloud.passwordResets.get(0));
    }

    /**
     * Fills every sign-up field but leaves the terms box unticked, so each test decides whether to
     * tick it.
     */
    private SignUpActivity signUpScreen(String password, String repeat) {
        Phone.launch();
        Ui.click(Phone.waitFor(StartActivity.class, WAIT), R.id.buttonSignUp);
        SignUpActivity signUp = Phone.waitFor(SignUpActivity.class, WAIT);
        Ui.type(signUp, R.id.editTextFirstName, "Sam");
        Ui.type(signUp, R.id.editTextLastName, "Lee");
        Ui.type(signUp, R.id.editTextEmail, "sam@example.com");
        Ui.type(signUp, R.id.editTextPassword, password);
        Ui.type(signUp, R.id.editTextPasswordRepeat, repeat);
        return signUp;
    }

    @Test
    public void signUpCreatesTheAccountAndOpensMain() {
        SignUpActivity signUp = signUpScreen("secret-words", "secret-words");
        Ui.click(signUp, R.id.checkBox1);
        Ui.click(signUp, R.id.buttonSubmit);
        // The main screen opens, with the welcome screens over it on the first run.
        assertNotNull(Phone.waitFor(WelcomeScreenActivity.class, WAIT));
        assertEquals("Sam", StandIns.accountCloud.user("sam@example.com").firstName);
        // A successful sign-up also stores the key used for the device service.
        assertNotNull(HomeCenter.getPreference("evrythngAPIKey", true));
    }

    @Test
    public void signUpNeedsMatchingPasswordsAndTheTermsTicked() {
        SignUpActivity signUp = signUpScreen("secret-words", "other-words");
        // With the terms unticked, submitting shows no dialog at all, even though the passwords
        // differ.
        Ui.click(signUp, R.id.buttonSubmit);
        assertNull(Phone.dialog());

        Ui.click(signUp, R.id.checkBox1);
        Ui.click(signUp, R.id.buttonSubmit);
        assertTrue(Ui.waitForDialog().contains("The entered passwords do not match."));
        assertTrue(StandIns.accountCloud.requests.isEmpty());
    }

    @Test
    public void startWhileLoggedInLoadsTheDevicesThenMain() {
        Ui.logIn();
        // Clearing the loaded flag and the device list makes the next launch go through the splash
        // screen, which loads the devices again.
        HomeCenter.remoteDevicesLoaded = false;
        HomeCenter.allRemoteDevices.clear();

        assertTrue(Phone.launch() instanceof SplashActivity);
        MainActivity main = Phone.waitFor(MainActivity.class, WAIT);
        assertNotNull(main);
        // Six valid devices, matching the six device rows that follow login.
        assertEquals(6, HomeCenter.validRemoteDevices.size());
    }
}

package com.cylevel.ihomecontrol;

import static com.cylevel.ihomecontrol.DeviceSettingsTest.list;
import static com.cylevel.ihomecontrol.DeviceSettingsTest.thng;
import static com.cylevel.ihomecontrol.Ui.WAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.widget.Button;
import android.widget.TextView;

import com.cylevel.ihomecontrol.host.Phone;
import com.cylevel.ihomecontrol.host.Radio;
import com.cylevel.ihomecontrol.host.SetupDevice;
import com.cylevel.ihomecontrol.host.StandIns;

import org.junit.Test;

public class AddDeviceTest extends AppTest {
    private static String status(DeviceDiscoveryActivity discovery) {
        return ((TextView) discovery.findViewById(R.id.textViewStatus)).getText().toString();
    }

    /** From the Devices tab through the wizard's slides to the device's access point, chosen. */
    private static DeviceDiscoveryActivity discover(MainActivity main, int type, int slides, String accessPoint) {
        Ui.tapRow(MainScreenTest.list(MainScreenTest.tab(main, DevicesFragment.class)), "Add Device...");
        AddNewDeviceActivity wizard = Phone.waitFor(AddNewDeviceActivity.class, WAIT);
        // type is the row index of the device kind in the wizard's list, and slides is how many
        // Next taps lead to the network page: 0 and 2 for a plug, 2 and 3 for a sensor in these
        // tests.
        Ui.tapRow(list(wizard), type);
        for (int slide = 0; slide < slides; slide++)
            Ui.click(wizard, R.id.buttonNext);
        // The network name is shown quoted, in the same form as WifiManager reports an SSID.
        assertEquals("\"" + Radio.HOME_SSID + "\"", ((TextView) wizard.findViewById(R.id.textViewNetworkName)).getText().toString());
        Ui.click(wizard, R.id.buttonNext);
        DeviceDiscoveryActivity discovery = Phone.waitFor(DeviceDiscoveryActivity.class, WAIT);
        // The first dialog asks for access, and the platform permission request is granted after
        // it.
        Ui.waitForDialog();
        Ui.answerDialog(null, "Grant access");
        Phone.allowPermissions();
        // Discovery must end with exactly one device found before its access point is chosen.
        assertTrue(Phone.waitFor(() -> status(discovery).equals("One device found."), WAIT));
        Ui.tapRow(list(discovery), accessPoint);
        Ui.click(discovery, R.id.buttonContinue);
        return discovery;
    }

    /**
     * The home network's password is stored under its quoted SSID.
     */
    private static String homePasswordPreference() {
        return HomeCenter.getPreference("\"" + Radio.HOME_SSID + "\"", true);
    }

    @Test
    public void aPlugIsProvisionedAddedAndListed() throws Exception {
        // Puts a plug into setup mode with its model, access-point name and eight-digit pin.
        SetupDevice plug = StandIns.deviceInSetupMode("iSP5", "iHome SmartPlug-4F2A", "12345678");
        MainActivity main = Ui.logIn();
        DeviceDiscoveryActivity discovery = discover(main, 0, 2, "iHome SmartPlug-4F2A");
        assertTrue(Ui.waitForDialog().contains("Please enter iHome SmartPlug-4F2A 8 digits pin:"));
        // The pin is typed with a dash and still matches the plug's eight digits.
        Ui.answerDialog("1234-5678", "Continue");
        assertTrue(Ui.waitForDialog().contains("Please enter \"HomeWiFi\" password:"));
        Ui.answerDialog(Radio.HOME_PASSWORD, "Continue");
        assertTrue(Phone.waitFor(() -> status(discovery).equals("Device was added successfully."), 15000));
        assertEquals(Radio.HOME_PASSWORD, homePasswordPreference());
        // Success means the password was saved and the plug itself moved onto the home network.
        assertTrue(plug.onHomeNetwork);

        // After success the cancel button is relabelled Continue and leads on to the service-type
        // screen.
        Button continueButton = (Button) discovery.findViewById(R.id.buttonCancel);
        assertEquals("Continue", continueButton.getText().toString());
        Ui.click(discovery, R.id.buttonCancel);
        Ui.click(Phone.waitFor(ServiceTypeActivity.class, WAIT), R.id.buttonContinue);
        Phone.waitFor(MainActivity.class, WAIT);
        // The thng created in the cloud carries the plug's serial and is marked connected.
        assertEquals(plug.serial, thng("Smart Plug iSP5").getJSONObject("identifiers").getString("serial_num"));
        assertEquals(true, thng("Smart Plug iSP5").getJSONObject("properties").get("~connected"));
        assertTrue(Phone.waitFor(() -> Ui.rowNamed(MainScreenTest.list(MainScreenTest.tab(main, DevicesFragment.class)), "Smart Plug iSP5") >= 0, 15000));
    }

    @Test
    public void aSensorTakesItsPinFromTheScannerReportsItsSignalAndIsPlaced() {
        StandIns.deviceInSetupMode("iSB01", "iHome-Motion-7C1D", "87654321");
        MainActivity main = Ui.logIn();
        discover(main, 2, 3, "iHome-Motion-7C1D");
        QRScannerActivity scanner = Phone.waitFor(QRScannerActivity.class, WAIT);
        // A sensor's pin comes from the scanner screen, entered here through its manual-entry
        // button.
        Ui.click(scanner, R.id.buttonManualEntry);
        Ui.waitForDialog();
        Ui.answerDialog("87654321", "Continue");
        assertTrue(Ui.waitForDialog().contains("password"));
        Ui.answerDialog(Radio.HOME_PASSWORD, "Continue");

        BPSSetupResultActivity result = Phone.waitFor(BPSSetupResultActivity.class, 15000);
        TextView resultText = (TextView) result.findViewById(R.id.textViewResult);
        assertTrue(Phone.waitFor(() -> resultText.getText().toString().equals("Setup Success!"), 15000));
        assertTrue(((TextView) result.findViewById(R.id.textViewDetails)).getText().toString().contains("an Excellent signal"));
        Ui.click(result, R.id.buttonNext);
        BPSPlacingActivity placing = Phone.waitFor(BPSPlacingActivity.class, WAIT);
        assertEquals("Motion Sensor Placing", ((TextView) placing.findViewById(R.id.textViewTitle)).getText().toString());
        assertEquals("Done", ((Button) placing.findViewById(R.id.doneButton)).getText().toString());
        Ui.click(placing, R.id.doneButton);
        EditBPSActivity settings = Phone.waitFor(EditBPSActivity.class, WAIT);
        // Placing ends on the settings screen of the new device, named from its model.
        assertEquals("Motion Sensor iSB01", HomeCenter.deviceWithThngID(settings.getIntent().getStringExtra("thngID")).name);
    }

    @Test
    public void aWrongPinStopsTheSetup() {
        StandIns.deviceInSetupMode("iSP5", "iHome SmartPlug-4F2A", "12345678");
        MainActivity main = Ui.logIn();
        discover(main, 0, 2, "iHome SmartPlug-4F2A");
        Ui.waitForDialog();
        // A pin that does not match: setup fails, no password is saved and no thng is created.
        Ui.answerDialog("11112222", "Continue");
        Ui.waitForDialog();
        Ui.answerDialog(Radio.HOME_PASSWORD, "Continue");
        BPSSetupResultActivity result = Phone.waitFor(BPSSetupResultActivity.class, 15000);
        assertEquals("Setup was unsuccessful.", ((TextView) result.findViewById(R.id.textViewResult)).getText().toString());
        assertNull(homePasswordPreference());
        assertTrue(StandIns.deviceCloud.requests.stream().noneMatch(r -> r.equals("POST thngs")));
    }

    @Test
    public void cancelingThePinStopsTheSetupAndReturnsToTheHomeNetwork() {
        StandIns.deviceInSetupMode("iSP5", "iHome SmartPlug-4F2A", "12345678");
        MainActivity main = Ui.logIn();
        DeviceDiscoveryActivity discovery = discover(main, 0, 2, "iHome SmartPlug-4F2A");
        Ui.waitForDialog();
        // While the pin dialog is open the phone is joined to the device's access point, and
        // cancelling must bring it back to the home network.
        WifiManager wifi = (WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        assertEquals("\"iHome SmartPlug-4F2A\"", wifi.getConnectionInfo().getSSID());
        Ui.answerDialog(null, "Cancel");
        assertTrue(Phone.waitFor(() -> status(discovery).equals("Canceled."), WAIT));
        assertTrue(Phone.waitFor(() -> ("\"" + Radio.HOME_SSID + "\"").equals(wifi.getConnectionInfo().getSSID()), WAIT));
        assertEquals("Close", ((Button) discovery.findViewById(R.id.buttonCancel)).getText().toString());
    }
}

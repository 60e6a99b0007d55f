/*
 * Drives the third-party partners screens through the Ui helpers and checks both what they show
 * and what the app stored. Each test logs in and reaches ThirdPartyActivity by way of partners,
 * then walks from the root list into partner or product pages. Each page is a new
 * ThirdPartyActivity that Phone.waitFor picks up from the top of the stack while earlier pages
 * stay below it. The Nest tests share NestManager's static status and auth URL, which forgetNest
 * clears before each test. They also toggle StandIns flags and read its request log mid-test, to
 * make the cloud fail or to count calls.
 */
package com.cylevel.ihomecontrol;

import static com.cylevel.ihomecontrol.DeviceSettingsTest.footerButton;
import static com.cylevel.ihomecontrol.DeviceSettingsTest.list;
import static com.cylevel.ihomecontrol.DeviceSettingsTest.property;
import static com.cylevel.ihomecontrol.Ui.WAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cylevel.ihomecontrol.host.Phone;
import com.cylevel.ihomecontrol.host.StandIns;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PartnersTest extends AppTest {
    /**
     * NestManager keeps these in static fields that outlive a single test, so without this a test
     * could start with another test's connection status or auth URL.
     */
    @Before
    public void forgetNest() {
        NestManager.nestStatus = null;
        NestManager.nestAuthURL = null;
    }

    /**
     * Shared with RatingTest: opens the Settings tab, taps the third-party row by its label and
     * returns whatever Phone.waitFor yields for the new activity within WAIT.
     */
    static ThirdPartyActivity partners(MainActivity main) {
        Ui.click(main, R.id.buttonSettings);
        Ui.tapRow(MainScreenTest.list(MainScreenTest.tab(main, SettingsFragment.class)), "Explore and Connect Third-party Products");
        return Phone.waitFor(ThirdPartyActivity.class, WAIT);
    }

    /**
     * Reads the adapter's data item rather than the row view, so assertions compare raw strings
     * such as partner names instead of rendered text.
     */
    private static Object item(ThirdPartyActivity screen, int position) {
        return list(screen).getAdapter().getItem(position);
    }

    @Test
    public void partnersAndProductsComeFromTheirFileAndOpenTheirDetail() {
        ThirdPartyActivity root = partners(Ui.logIn());
        assertEquals(2, list(root).getAdapter().getCount());
        assertEquals("Nest", item(root, 0));
        assertEquals("IFTTT", item(root, 1));

        // Tapping row 1 pushes a second ThirdPartyActivity on top; root stays underneath and is
        // reused after Cancel.
        Ui.tapRow(list(root), 1);
        ThirdPartyActivity ifttt = Phone.waitFor(ThirdPartyActivity.class, WAIT);
        assertEquals(4, list(ifttt).getAdapter().getCount());
        assertEquals("SmartPlug (iSP5, iSP6, iSP8)", ((TextView) Ui.row(list(ifttt), 1).findViewById(R.id.textViewTitle)).getText().toString());
        Ui.click(ifttt, R.id.buttonLearnMore);
        // Learn More hands the link to another app, and Phone.otherApps records each outside
        // launch, so index 0 is this first one.
        assertEquals("http://www.vendor.example/partners/ifttt", Phone.otherApps.get(0).getDataString());
        Ui.click(ifttt, R.id.imageButtonCancel);

        // Waiting for root to be on top again makes the next click land on the root screen rather
        // than on the closing page.
        Phone.waitFor(() -> Phone.top() == root, WAIT);
        // buttonProduct switches the root list from partners to products, so item 0 becomes a
        // product name.
        Ui.click(root, R.id.buttonProduct);
        assertEquals("SmartPlug", item(root, 0));
        Ui.tapRow(list(root), 0);
        ThirdPartyActivity plug = Phone.waitFor(ThirdPartyActivity.class, WAIT);
        assertEquals(3, list(plug).getAdapter().getCount());
        // Rebinds row 0 by passing the same view back as convertView, then checks that the image
        // height is unchanged, so a recycled header neither grows nor shrinks on each bind.
        View head = Ui.row(list(plug), 0);
        int height = head.findViewById(R.id.imageView1).getLayoutParams().height;
        list(plug).getAdapter().getView(0, head, list(plug));
        assertEquals(height, head.findViewById(R.id.imageView1).getLayoutParams().height);
        // Row 1 of a product page links to a partner; its page lists the partner's name first and
        // shows the connect button.
        Ui.tapRow(list(plug), 1);
        ThirdPartyActivity nest = Phone.waitFor(ThirdPartyActivity.class, WAIT);
        assertEquals("Nest", item(nest, 0));
        assertEquals(View.VISIBLE, nest.findViewById(R.id.buttonLearnMore).getVisibility());
    }

    @Test
    public void aNestRuleWaitsForItsHomeToLoad() {
        // Marking the account connected up front skips the connect prompt; row 5 is the type row
        // used for Nest rules.
        StandIns.user.account.nestConnected = true;
        AddRuleActivity add = RulesTest.addRule(Ui.logIn(), "Away Lights", 5);
        Ui.click(add, R.id.buttonContinue);
        // Continuing before any home is chosen must raise the select-a-home dialog instead of
        // opening the editor.
        assertTrue(Ui.waitForDialog().contains("Please select a Nest home"));
    }

    @Test
    public void aFailedNestPageIsLoadedAgainWhenTheUserAsks() {
        ThirdPartyActivity root = partners(Ui.logIn());
        Ui.tapRow(list(root), 0);
        ThirdPartyActivity nest = Phone.waitFor(ThirdPartyActivity.class, WAIT);
        Button connection = (Button) nest.findViewById(R.id.buttonLearnMore);
        // The connect label shows that the connection status has arrived; clicking before that
        // would not test a connect attempt.
        assertTrue(Phone.waitFor(() -> connection.getText().toString().equals("Connect with Nest"), WAIT));
        StandIns.deviceCloud.unreachable = true;
        Ui.click(nest, R.id.buttonLearnMore);
        assertTrue(Ui.waitForDialog().contains("An error occured, please try again"));
        // Counts the dialogs shown so far and then runs a second of time; the count must not
        // change, so the failure is neither retried on its own nor stacks more dialogs.
        int shown = ShadowDialog.getShownDialogs().size();
        Phone.run(1000);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // The cloud is made reachable before dismissing, because dismissing the error is the
        // user's request to reload; that retry must finish connecting and bring the partner page
        // back to the top.
        StandIns.deviceCloud.unreachable = false;
        Ui.dismissDialog();
        assertTrue(Phone.waitFor(() -> Phone.top() == nest, WAIT));
        assertTrue(StandIns.user.account.nestConnected);
    }

    /**
     * Nest rules are the schedule property of the thing named Home; a missing or non-array value
     * reads as an empty array, so the delete check can compare lengths.
     */
    private static JSONArray nestRules() {
        Object schedule = property("Home", "schedule");
        return schedule instanceof JSONArray ? (JSONArray) schedule : new JSONArray();
    }

    @Test
    public void nestConnectsThenItsRulesAreAddedEditedAndDeletedAndItDisconnects() throws Exception {
        MainActivity main = Ui.logIn();
        AddRuleActivity add = RulesTest.addRule(main, "Away Lights", 5);
        // With no account connected, picking the Nest type asks to connect; answering runs
        // NestSetupActivity, which must return to the same AddRuleActivity with the account
        // connected.
        assertTrue(Ui.waitForDialog().contains("Please connect with your Nest account"));
        Ui.answerDialog(null, "Connect with Nest");
        Phone.waitFor(NestSetupActivity.class, WAIT);
        assertTrue(Phone.waitFor(() -> Phone.top() == add, WAIT));
        assertTrue(StandIns.user.account.nestConnected);

        // After connecting, the list grows to 7 rows once the homes load; the 15 second wait
        // allows for that fetch instead of the usual WAIT.
        assertTrue(Phone.waitFor(() -> list(add).getAdapter().getCount() == 7, 15000));
        Ui.tapRow(list(add), "Home");
        Ui.click(add, R.id.buttonContinue);
        EditNestRuleActivity editor = Phone.waitFor(EditNestRuleActivity.class, WAIT);
        Ui.tapRow(list(editor), "Add Device...");
        Ui.choose("Desk Lamp");
        Ui.tapRow(list(editor), "Nest Trigger Type");
        Ui.choose("Away");
        footerButton(editor, "Create Rule");
        Phone.waitFor(MainActivity.class, WAIT);
        // The new rule is the first schedule entry, with its trigger stored in lower case and each
        // device listed by thing id.
        JSONObject rule = nestRules().getJSONObject(0);
        assertEquals("Away Lights", rule.getString("label"));
        assertEquals("away", rule.getString("trigger"));
        assertEquals(DeviceSettingsTest.thng("Desk Lamp").getString("id"), rule.getJSONArray("devices").getJSONObject(0).getString("id"));

        // The rules tab refreshes later, so the list is fetched again after the wait instead of
        // reusing the earlier one; buttonSwitch on a rule row opens its editor.
        assertTrue(Phone.waitFor(() -> Ui.rowNamed(RulesTest.rulesList(main), "Away Lights") >= 0, 15000));
        ListView rules = RulesTest.rulesList(main);
        Ui.row(rules, Ui.rowNamed(rules, "Away Lights")).findViewById(R.id.buttonSwitch).performClick();
        EditNestRuleActivity edit = Phone.waitFor(EditNestRuleActivity.class, WAIT);
        Ui.tapRow(list(edit), "Nest Trigger Type");
        Ui.choose("Home");
        Ui.click(edit, R.id.buttonSave);
        Phone.waitFor(MainActivity.class, WAIT);
        // Saving edits the entry in place, so index 0 now holds the home trigger.
        assertEquals("home", nestRules().getJSONObject(0).getString("trigger"));

        Phone.waitFor(() -> Ui.rowNamed(RulesTest.rulesList(main), "Away Lights") >= 0, 15000);
        rules = RulesTest.rulesList(main);
        Ui.row(rules, Ui.rowNamed(rules, "Away Lights")).findViewById(R.id.buttonSwitch).performClick();
        footerButton(Phone.waitFor(EditNestRuleActivity.class, WAIT), "Delete Rule");
        Phone.waitFor(MainActivity.class, WAIT);
        assertEquals(0, nestRules().length());

        ThirdPartyActivity root = partners(main);
        Ui.tapRow(list(root), 0);
        ThirdPartyActivity nest = Phone.waitFor(ThirdPartyActivity.class, WAIT);
        Button connection = (Button) nest.findViewById(R.id.buttonLearnMore);
        // The same button toggles: while the account is connected it reads Disconnect, and
        // clicking it clears nestConnected before the label flips back.
        assertTrue(Phone.waitFor(() -> connection.getText().toString().equals("Disconnect from Nest"), WAIT));
        Ui.click(nest, R.id.buttonLearnMore);
        assertTrue(Phone.waitFor(() -> !StandIns.user.account.nestConnected, WAIT));
        assertTrue(Phone.waitFor(() -> connection.getText().toString().equals("Connect with Nest"), WAIT));

        // Connecting from here: the status is asked for again on return, and not while idle or
        // once the page is closed.
        Ui.click(nest, R.id.buttonLearnMore);
        Phone.waitFor(NestSetupActivity.class, WAIT);
        assertTrue(Phone.waitFor(() -> Phone.top() == nest, WAIT));
        assertTrue(Phone.waitFor(() -> connection.getText().toString().equals("Disconnect from Nest"), WAIT));
        // Clearing the log after the status fetch on return leaves only later calls in it.
        StandIns.deviceCloud.requests.clear();
        Phone.run(1000);
        Ui.click(nest, R.id.imageButtonCancel);
        Phone.run(1000);
        assertEquals(0, StandIns.deviceCloud.requests.size());
    }
}

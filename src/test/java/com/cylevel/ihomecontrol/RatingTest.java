/*
 * Checks the app-rating prompt that a second visit to the partners screen raises, and what each
 * answer stores in the AppRater preferences or launches. Every test starts with
 * visitPartnersTwice, which leaves the first prompt open. Each then answers it through
 * Ui.answerDialog and reads rater() for the flag or date saved. Dates are kept in seconds and
 * compared with a five-second tolerance.
 */
package com.cylevel.ihomecontrol;

import static com.cylevel.ihomecontrol.Ui.WAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;

import com.cylevel.ihomecontrol.host.Phone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RatingTest extends AppTest {
    /** Visits the partners page twice, the rating prompt's trigger, and returns to the main screen. */
    private static MainActivity visitPartnersTwice() {
        MainActivity main = Ui.logIn();
        for (int visit = 1; visit <= 2; visit++) {
            Ui.click(PartnersTest.partners(main), R.id.imageButtonCancel);
            Phone.waitFor(MainActivity.class, WAIT);
            // A short run lets a prompt posted on return show before the check; after the first
            // visit none may be showing.
            Phone.run(300);
            if (visit == 1)
                assertNull(Phone.dialog());
        }
        assertTrue(Ui.waitForDialog().startsWith("Hi There!"));
        return main;
    }

    /**
     * Holds the prompt's dontShowAgain flag and its remindDate and alertDate values, in seconds.
     */
    private static SharedPreferences rater() {
        return HomeCenter.getSharedPreferences("AppRater");
    }

    @Test
    public void theSecondPartnersVisitAsksAndNoThanksIsRemembered() {
        visitPartnersTwice();
        Ui.answerDialog(null, "I'm Satisfied");
        assertTrue(Ui.waitForDialog().startsWith("Glad to hear it!"));
        Ui.answerDialog(null, "No Thanks");
        assertTrue(rater().getBoolean("dontShowAgain", false));
        assertTrue(Phone.otherApps.isEmpty());
    }

    @Test
    public void remindLaterAsksAgainWhenDueAndRatingOpensTheStore() {
        MainActivity main = visitPartnersTwice();
        Ui.answerDialog(null, "I'm Satisfied");
        Ui.waitForDialog();
        Ui.answerDialog(null, "Remind me later");
        // Thirty days is 30 * 24 * 3600 = 2,592,000 seconds added to now in seconds; the 5 given
        // to assertEquals is the allowed difference.
        long inThirtyDays = System.currentTimeMillis() / 1000 + 30 * 24 * 3600;
        assertEquals(inThirtyDays, rater().getLong("remindDate", 0), 5);

        // A remind date one second in the past makes the reminder due, so the very next return
        // from the partners screen asks again with the follow-up wording.
        rater().edit().putLong("remindDate", System.currentTimeMillis() / 1000 - 1).apply();
        Ui.click(PartnersTest.partners(main), R.id.imageButtonCancel);
        Phone.waitFor(MainActivity.class, WAIT);
        assertTrue(Ui.waitForDialog().startsWith("How's it going?"));
        Ui.answerDialog(null, "Rate the app");
        assertEquals("market://details?id=com.cylevel.ihomecontrol", Phone.otherApps.get(0).getDataString());
        assertTrue(rater().getBoolean("dontShowAgain", false));
    }

    @Test
    public void ratingOnAPhoneWithoutAnAppStoreIsRememberedToo() {
        visitPartnersTwice();
        // checkActivities(true) makes Robolectric refuse to start intents that no activity
        // handles, as on a phone without a store; choosing to rate must still record
        // dontShowAgain.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Ui.answerDialog(null, "I'm Satisfied");
        Ui.waitForDialog();
        Ui.answerDialog(null, "Rate the app");
        assertTrue(rater().getBoolean("dontShowAgain", false));
    }

    @Test
    public void helpPleaseOpensContactSupportOverTheSettingsTab() {
        MainActivity main = visitPartnersTwice();
        Ui.answerDialog(null, "Help Please");
        assertNotNull(Phone.waitFor(ContactSupportActivity.class, WAIT));
        // Pager page 2 is the settings tab, which must be selected beneath the support screen.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        long inThirtyDays = System.currentTimeMillis() / 1000 + 30 * 24 * 3600;
        assertEquals(inThirtyDays, rater().getLong("alertDate", 0), 5);
    }
}

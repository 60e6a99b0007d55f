/*
 * Checks a launch with no one logged in: the splash screen shows first and then the start screen
 * with its three buttons. A second test checks that Learn More hands a view intent to another app.
 */
package com.cylevel.ihomecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import com.cylevel.ihomecontrol.host.Phone;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void loggedOutStartShowsSplashThenStartScreen() {
        assertTrue(Phone.launch() instanceof SplashActivity);
        // After 1000 the splash is still on top. The start screen must follow within the 5000
        // given to waitFor.
        Phone.run(1000);
        assertTrue(Phone.top() instanceof SplashActivity);

        StartActivity start = Phone.waitFor(StartActivity.class, 5000);
        assertNotNull(start);
        assertEquals("Log In", ((Button) start.findViewById(R.id.buttonLogin)).getText().toString());
        assertEquals("Sign Up", ((Button) start.findViewById(R.id.buttonSignUp)).getText().toString());
        assertEquals("Learn More", ((Button) start.findViewById(R.id.buttonLearnMore)).getText().toString());
    }

    @Test
    public void learnMoreAsksAndroidToViewItsLink() {
        Phone.launch();
        StartActivity start = Phone.waitFor(StartActivity.class, 5000);
        start.findViewById(R.id.buttonLearnMore).performClick();
        Phone.run(100);

        assertEquals(1, Phone.otherApps.size());
        Intent view = Phone.otherApps.get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.vendor.example/learnmore", view.getDataString());
        // The intent only goes to Phone.otherApps, so the start screen stays on top.
        assertTrue(Phone.top() instanceof StartActivity);
    }
}

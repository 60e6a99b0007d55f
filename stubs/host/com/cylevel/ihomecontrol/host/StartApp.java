package com.cylevel.ihomecontrol.host;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric creates the app's Application from the manifest, then the launcher
 * activity starts, with the stand-ins up. The app runs for start.seconds (default 8) and each
 * screen it shows is printed. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @BeforeClass
    public static void standIns() {
        StandIns.start();
    }

    @Test
    public void start() {
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 8);
        Activity shown = Phone.launch();
        String screen = Phone.screen();
        System.out.println(screen);
        while (System.currentTimeMillis() < end) {
            Phone.run(250);
            String now = Phone.screen();
            if (Phone.top() != shown || !now.equals(screen)) {
                shown = Phone.top();
                screen = now;
                System.out.println(screen);
            }
        }
    }
}

package com.cylevel.ihomecontrol;

import com.cylevel.ihomecontrol.host.StandIns;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test runs the app against the stand-ins, brought up before the app is created, and a
 * freshly seeded account.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @BeforeClass
    public static void standIns() {
        StandIns.start();
    }

    @Before
    public void seed() {
        StandIns.seed();
        CloudStatusAPI.skipAlert = false;
    }
}

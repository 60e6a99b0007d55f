package com.cylevel.ihomecontrol.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Host stand-in for what is around the phone: the home Wi-Fi network it is on, and the device
 * under setup with its access point. The device joins the home network when it was given the
 * home network's name and password; once both it and the phone are there, its service is
 * announced to the phone's network-service discovery.
 */
public final class Radio {
    public static final String HOME_SSID = "HomeWiFi";
    public static final String HOME_PASSWORD = "wifi-password";
    static final String HOME_BSSID = "10:20:30:40:50:60";

    static volatile SetupDevice device;
    static volatile boolean phoneOnHome;
    private static String deviceSsid, deviceKey;

    private Radio() {}

    /** The phone at home: on the home Wi-Fi, which is its active network. */
    static void atHome(Application app) {
        phoneOnHome = true;
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ((HostWifi) Shadow.extract(app.getSystemService(Context.WIFI_SERVICE))).joinHome();
    }

    /** Puts the device in setup mode near the phone. */
    public static void deviceInSetupMode(SetupDevice setupDevice) {
        device = setupDevice;
        deviceSsid = deviceKey = null;
    }

    static void deviceNetwork(String ssid, String key) {
        deviceSsid = ssid;
        deviceKey = key;
    }

    /** The device leaves setup mode and joins the network it was given, if it can. */
    static void leaveSetupMode(SetupDevice setupDevice) {
        setupDevice.inSetupMode = false;
        setupDevice.onHomeNetwork = HOME_SSID.equals(deviceSsid) && HOME_PASSWORD.equals(deviceKey);
        HostNsd.announce();
    }

    static void phoneJoined(boolean home) {
        phoneOnHome = home;
        HostNsd.announce();
    }
}

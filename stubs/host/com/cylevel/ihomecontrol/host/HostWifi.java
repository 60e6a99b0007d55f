/*
 * Joins the home network on joinHome, and joins the network the app enables 300 ms later on the
 * main looper.
 */
package com.cylevel.ihomecontrol.host;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Host piece: the phone's Wi-Fi radio, which Robolectric leaves still. A scan finds the home
 * network and the access point of a device in setup mode, and reports as Android does; enabling
 * a network joins it and reports the change. The phone's addresses are loopback ones
 * (127.0.0.2, gateway 127.0.0.1, netmask 255.255.255.0).
 */
@Implements(WifiManager.class)
public class HostWifi extends ShadowWifiManager {
    private int homeNetworkId = -1;

    void joinHome() {
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"" + Radio.HOME_SSID + "\"";
        homeNetworkId = addNetwork(home);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0200007f;
        dhcp.gateway = 0x0100007f;
        dhcp.netmask = 0x00ffffff;
        setDhcpInfo(dhcp);
        connect(Radio.HOME_SSID, Radio.HOME_BSSID, homeNetworkId);
    }

    private void connect(String ssid, String bssid, int networkId) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadow = Shadow.extract(info);
        shadow.setSSID(ssid);
        shadow.setBSSID(bssid);
        shadow.setNetworkId(networkId);
        setConnectionInfo(info);
    }

    @Implementation
    @Override
    protected List<ScanResult> getScanResults() {
        List<ScanResult> results = new ArrayList<>();
        results.add(ShadowScanResult.newInstance(Radio.HOME_SSID, Radio.HOME_BSSID, "[WPA2-PSK-CCMP][ESS]", -50, 2437));
        SetupDevice device = Radio.device;
        if (device != null && device.inSetupMode)
            results.add(ShadowScanResult.newInstance(device.ssid, device.bssid, "[ESS]", -40, 2412));
        return results;
    }

    @Implementation
    @Override
    protected boolean startScan() {
        post(() -> RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
        return true;
    }

    @Implementation
    @Override
    protected boolean enableNetwork(int networkId, boolean attemptConnect) {
        super.enableNetwork(networkId, attemptConnect);
        if (attemptConnect)
            post(() -> join(networkId));
        return true;
    }

    @Implementation
    protected boolean disconnect() {
        return true;
    }

    /** Joins the network if it is in range, and reports the change as Android does. */
    private void join(int networkId) {
        WifiConfiguration config = getWifiConfiguration(networkId);
        String ssid = config == null ? "" : config.SSID.replaceAll("^\"|\"$", "");
        SetupDevice device = Radio.device;
        if (networkId == homeNetworkId)
            connect(Radio.HOME_SSID, Radio.HOME_BSSID, networkId);
        else if (device != null && device.inSetupMode && ssid.equals(device.ssid))
            connect(device.ssid, device.bssid, networkId);
        else
            return;
        Radio.phoneJoined(networkId == homeNetworkId);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, 300);
    }
}

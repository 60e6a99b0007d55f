/*
 * Keeps discovery listeners in a static list and posts every callback to the main looper.
 */
package com.cylevel.ihomecontrol.host;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Host piece: the phone's network-service discovery on the home network. A device that joined
 * the home network is announced, under its access point's name, to each running discovery
 * while the phone is on the home network too; resolving it gives the device's loopback address.
 */
@Implements(NsdManager.class)
public class HostNsd extends ShadowNsdManager {
    private static final List<NsdManager.DiscoveryListener> discoveries = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void discoverServices(String serviceType, int protocolType, NsdManager.DiscoveryListener listener) {
        discoveries.add(listener);
        post(() -> listener.onDiscoveryStarted(serviceType));
        announce();
    }

    @Implementation
    @Override
    protected void stopServiceDiscovery(NsdManager.DiscoveryListener listener) {
        // Stops with the fixed type _hap._tcp., not the type discovery began with; Android throws
        // for an unknown listener, which is ignored here.
        if (discoveries.remove(listener))
            post(() -> listener.onDiscoveryStopped("_hap._tcp."));
    }

    @Implementation
    @Override
    protected void resolveService(NsdServiceInfo service, NsdManager.ResolveListener listener) {
        post(() -> {
            NsdServiceInfo resolved = new NsdServiceInfo();
            resolved.setServiceName(service.getServiceName());
            resolved.setServiceType(service.getServiceType());
            resolved.setHost(InetAddress.getLoopbackAddress());
            resolved.setPort(Integer.parseInt(System.getProperty("device.port")));
            listener.onServiceResolved(resolved);
        });
    }

    static void announce() {
        SetupDevice device = Radio.device;
        if (device == null || !device.onHomeNetwork || !Radio.phoneOnHome)
            return;
        for (NsdManager.DiscoveryListener listener : discoveries)
            post(() -> {
                NsdServiceInfo service = new NsdServiceInfo();
                service.setServiceName(device.ssid);
                service.setServiceType("_hap._tcp.");
                listener.onServiceFound(service);
            });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

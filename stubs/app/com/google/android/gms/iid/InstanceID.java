package com.google.android.gms.iid;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for Google's instance ID (push service, not served by any registry): it hands out one
 * token per app process, as the push service would hand one per install.
 */
public class InstanceID {
    private static final InstanceID instance = new InstanceID();
    private final String token = UUID.randomUUID().toString();

    public static InstanceID getInstance(Context context) {
        return instance;
    }

    public String getToken(String authorizedEntity, String scope) {
        return token;
    }
}

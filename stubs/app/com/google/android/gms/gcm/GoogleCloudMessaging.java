package com.google.android.gms.gcm;

/**
 * Stand-in for Google Cloud Messaging (push service, not served by any registry): the scope name
 * the app asks its token for.
 */
public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}

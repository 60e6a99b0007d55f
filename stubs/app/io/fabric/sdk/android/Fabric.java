package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Fabric SDK (crash reporting and analytics service, not served by any registry):
 * it only notes which kits the app starts.
 */
public class Fabric {
    public static Fabric with(Context context, Object... kits) {
        for (Object kit : kits)
            Log.i("Fabric", "kit " + kit.getClass().getSimpleName());
        return new Fabric();
    }
}

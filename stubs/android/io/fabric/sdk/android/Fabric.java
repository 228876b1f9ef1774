/*
 * Stand-in for Fabric's io.fabric.sdk.android.Fabric (the Fabric SDK is not served here).
 * Records the set-up call as a log line; no network. Only the members the app calls.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static Fabric singleton;

    /** Sets Fabric up once per process with the given kits; later calls return the first instance. */
    public static Fabric with(Context context, Object... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            StringBuilder names = new StringBuilder();
            for (Object kit : kits) {
                names.append(' ').append(kit.getClass().getSimpleName());
            }
            Log.d("Fabric", "with" + names);
        }
        return singleton;
    }

    public static boolean isInitialized() {
        return singleton != null;
    }
}

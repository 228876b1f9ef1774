/*
 * Stand-in for com.crashlytics.android.Crashlytics (Crashlytics is not served here).
 * Records each call as a log line; no network. Only the members the app calls.
 */
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {

    public final CrashlyticsCore core = new CrashlyticsCore();

    public static void logException(Throwable throwable) {
        Log.d("Crashlytics", "logException " + throwable);
    }
}

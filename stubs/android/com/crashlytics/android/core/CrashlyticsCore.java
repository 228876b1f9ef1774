/*
 * Stand-in for com.crashlytics.android.core.CrashlyticsCore (Crashlytics is not served here).
 * Records each call as a log line; no network. Only the members the app calls.
 */
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {

    public void setUserIdentifier(String identifier) {
        Log.d("Crashlytics", "setUserIdentifier " + identifier);
    }

    public void setUserName(String name) {
        Log.d("Crashlytics", "setUserName " + name);
    }
}

/*
 * Stand-in for com.appsflyer.AppsFlyerLib (the AppsFlyer SDK is not served here).
 * Records each call as a log line (tag "AppsFlyer": method, event name, values); no network,
 * so no attribution data ever arrives. Only the members the app calls.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setDebugLog(boolean enabled) {
        Log.d("AppsFlyer", "setDebugLog " + enabled);
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        Log.d("AppsFlyer", "init " + devKey);
        return this;
    }

    public void startTracking(Application application) {
        Log.d("AppsFlyer", "startTracking " + application.getPackageName());
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.d("AppsFlyer", "trackEvent " + eventName + " " + eventValues);
    }
}

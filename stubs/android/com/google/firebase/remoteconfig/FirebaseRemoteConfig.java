/*
 * Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (Firebase Remote Config is
 * not served here). Defaults come from the app's defaults XML (<entry><key/><value/></entry>),
 * parsed for real; there is no remote backend, so a fetch completes and activates nothing new.
 * Only the members the app calls.
 */
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * This only logs. Since nothing is ever fetched here, neither developer mode nor the fetch
     * interval has any effect, whereas the real client applies them to its fetches.
     */
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        Log.d("RemoteConfig", "setConfigSettings developerMode=" + settings.developerModeEnabled
                + " minimumFetchInterval=" + settings.minimumFetchIntervalInSeconds);
    }

    /** Replaces the defaults with the entries of the XML resource. */
    public void setDefaults(int resourceId) {
        Map<String, String> entries = new HashMap<>();
        try (XmlResourceParser parser = applicationContext().getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        entries.put(key.trim(), value == null ? "" : value);
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            Log.w("RemoteConfig", "setDefaults failed", e);
            return;
        }
        synchronized (this) {
            defaults.clear();
            defaults.putAll(entries);
        }
    }

    /** Nothing is ever fetched, so the value is the default, else "". */
    public synchronized String getString(String key) {
        String value = defaults.get(key);
        return value == null ? "" : value;
    }

    /** No backend to fetch from: completes with false (nothing new activated). */
    public Task<Boolean> fetchAndActivate() {
        Log.d("RemoteConfig", "fetchAndActivate: no remote backend, nothing activated");
        return Tasks.forResult(false);
    }

    // getInstance() takes no context (the real one reads it from FirebaseApp): take the process's application.
    private static Context applicationContext() throws Exception {
        return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    }
}

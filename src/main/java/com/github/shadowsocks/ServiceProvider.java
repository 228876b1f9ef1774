/*
 * Keeps the server list. Each load is one post to "api/serverlist", and its servers become
 * Profiles that replace both the in-memory list and ProfileManager's. The current profile is not
 * stored here but read through DataStore's profile id, and after each successful load it is moved
 * to an accessible server if needed. A single listener and the ServiceEvent subscribers on
 * EventBus learn each load's outcome. Answers to requests that a newer one has superseded are
 * dropped by number.
 */
package com.github.shadowsocks;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.github.shadowsocks.database.Profile;
import com.github.shadowsocks.database.ProfileManager;
import com.github.shadowsocks.http.NetworkManager;
import com.github.shadowsocks.http.handler.JSONResponseHandler;
import com.github.shadowsocks.module.ServiceEvent;
import com.github.shadowsocks.preference.DataStore;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Loads the server list from the backend into Profiles (stored in ProfileManager), keeps the
 * current profile valid and tells the listener and EventBus (ServiceEvent) about each load.
 */
public class ServiceProvider {

    public interface OnResultListener {
        void onLoadStart();

        void onLoadSuccess();

        void onLoadFailure(int code, Throwable t);
    }

    /**
     * Created eagerly with the class, so every caller shares one list and one loading flag.
     */
    private static final ServiceProvider INSTANCE = new ServiceProvider();

    public static ServiceProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Each successful load replaces the whole list without changing the old one. Callers get the
     * live reference.
     */
    private ArrayList<Profile> profileList = new ArrayList<>();
    /**
     * Only one listener is held, and setting another replaces it.
     */
    private OnResultListener listener;
    /**
     * True from a request's start until the latest request answers or fails.
     */
    private boolean loading;
    /** Number of the latest request; answers to older ones are dropped. */
    private int requestNumber;

    public ArrayList<Profile> getProfileList() {
        return profileList;
    }

    public Profile getCurrentProfile() {
        // Null when no profile has the stored id, for example before the first load.
        return ProfileManager.INSTANCE.getProfile(DataStore.INSTANCE.getProfileId());
    }

    public void setCurrentProfile(Profile profile) {
        DataStore.INSTANCE.setProfileId(profile.getId());
    }

    public void setOnResultListener(OnResultListener listener) {
        this.listener = listener;
    }

    public void requestServerList(Context context) {
        requestServerList(context, false);
    }

    /**
     * Without force, a request still running is awaited instead of sending another.
     */
    public void requestServerList(Context context, boolean force) {
        // The listener hears of a start even when the call only waits for a running request, so
        // progress can show meanwhile.
        if (listener != null) listener.onLoadStart();
        if (loading && !force) return;
        loading = true;
        // Suppose request 3 is pending when a forced call arrives: it becomes 4. The answer to 3
        // then finds 3 != 4 and is ignored, and loading stays true until 4 answers.
        final int number = ++requestNumber;
        NetworkManager.getInstance().post(context, "api/serverlist", new JSONResponseHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                if (number != requestNumber) return;
                loading = false;
                ArrayList<Profile> list;
                try {
                    // A body without "servers", or any server lacking id, host, port, password or
                    // method, fails the whole load and the previous list stays.
                    list = parse(data.getJSONArray("servers"));
                } catch (JSONException e) {
                    if (listener != null) listener.onLoadFailure(-1, e);
                    return;
                }
                profileList = list;
                // ProfileManager is updated before keepCurrentValid, because getCurrentProfile
                // reads from it. The event comes after, so subscribers already see the adjusted
                // current profile.
                ProfileManager.INSTANCE.setProfiles(list);
                keepCurrentValid();
                EventBus.getDefault().post(new ServiceEvent(list));
                if (listener != null) listener.onLoadSuccess();
            }

            @Override
            public void onFailure(int code, Throwable t) {
                if (number != requestNumber) return;
                loading = false;
                if (listener != null) listener.onLoadFailure(code, t);
            }
        });
    }

    private static ArrayList<Profile> parse(JSONArray servers) throws JSONException {
        ArrayList<Profile> list = new ArrayList<>();
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            Profile profile = new Profile();
            // Required fields use get*, which throws when the field is absent. Optional ones
            // default: name becomes empty, country and plugin stay null, level becomes 0 and
            // accessible becomes false.
            profile.setId(server.getLong("id"));
            profile.setName(server.optString("name"));
            profile.setHost(server.getString("host"));
            profile.setRemotePort(server.getInt("port"));
            profile.setPassword(server.getString("password"));
            profile.setMethod(server.getString("method"));
            profile.setCountry(server.optString("country", null));
            profile.setLevel(server.optInt("level"));
            profile.setAccessible(server.optBoolean("accessible"));
            profile.setPlugin(server.optString("plugin", null));
            // The position follows the array order, from 0.
            profile.setPosition(i);
            list.add(profile);
        }
        return list;
    }

    /**
     * A current profile that is gone or not accessible is replaced by the first accessible one.
     */
    private void keepCurrentValid() {
        // When no server is accessible, the stored id is left unchanged.
        Profile current = getCurrentProfile();
        if (current != null && current.getAccessible()) return;
        for (Profile profile : profileList) {
            if (profile.getAccessible()) {
                setCurrentProfile(profile);
                return;
            }
        }
    }

    /**
     * The flag of a country (asset flag_<code>.png), or null when there is none.
     */
    public static Drawable getDrawableByCountryCode(Context context, String code) {
        // Lowercasing with Locale.ROOT turns "US" into flag_us.png on any device locale. A missing
        // asset throws IOException and gives null, and the stream is closed either way.
        try (InputStream in = context.getAssets().open("flag_" + code.toLowerCase(Locale.ROOT) + ".png")) {
            return Drawable.createFromStream(in, null);
        } catch (IOException e) {
            return null;
        }
    }
}

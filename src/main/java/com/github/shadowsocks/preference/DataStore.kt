package com.github.shadowsocks.preference

import android.content.Context
import com.github.shadowsocks.Core

/**
 * Settings of the VPN part, kept in their own SharedPreferences file.
 */
object DataStore {
    /**
     * The preferences are fetched on each access; apply writes in the background while reads see
     * the new value at once.
     */
    private val prefs get() = Core.app.getSharedPreferences("datastore", Context.MODE_PRIVATE)

    /** Id of the current profile, 0 when none. */
    var profileId: Long
        get() = prefs.getLong("profileId", 0)
        set(value) = prefs.edit().putLong("profileId", value).apply()

    /** Local SOCKS port of the running ss-local, chosen by the VPN service at each start. */
    var portProxy: Int
        get() = prefs.getInt("portProxy", 0)
        set(value) = prefs.edit().putInt("portProxy", value).apply()
}

package com.github.shadowsocks.database

import com.github.shadowsocks.ServiceProvider
import org.json.JSONArray
import org.json.JSONObject

/**
 * The profiles by id, filled by ServiceProvider; the listener hears of each change.
 */
object ProfileManager {
    interface Listener {
        fun onAdd(profile: Profile)
        fun onRemove(profileId: Long)
        fun onCleared()
    }

    /**
     * LinkedHashMap keeps insertion order, so JSON lists profiles in first-added order; putting an
     * existing id again keeps its place.
     */
    private val profiles = LinkedHashMap<Long, Profile>()
    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun getProfile(id: Long): Profile? = profiles[id]

    /**
     * Replaces the stored profiles with the list: ids no longer listed are removed, new ones added.
     */
    fun setProfiles(list: List<Profile>) {
        // An empty list clears everything with a single onCleared instead of one onRemove per id;
        // nothing fires when already empty.
        if (list.isEmpty()) {
            if (profiles.isNotEmpty()) {
                profiles.clear()
                listener?.onCleared()
            }
            return
        }
        val ids = list.map { it.id }.toSet()
        // filter copies the stale ids first; removing while iterating the key set would throw
        // ConcurrentModificationException.
        for (id in profiles.keys.filter { it !in ids }) {
            profiles.remove(id)
            listener?.onRemove(id)
        }
        for (profile in list) {
            // A known id is replaced silently; only new ids fire onAdd. With duplicate ids in the
            // list, the last one wins.
            if (profiles.put(profile.id, profile) == null) listener?.onAdd(profile)
        }
    }

    fun ensureNotEmpty() {
        if (profiles.isEmpty()) setProfiles(ServiceProvider.getInstance().profileList)
    }

    /**
     * The profiles in shadowsocks' JSON configuration form, null when there are none.
     */
    fun serializeToJson(): JSONArray? {
        if (profiles.isEmpty()) return null
        return JSONArray(profiles.values.map {
            JSONObject().put("server", it.host)
                    .put("server_port", it.remotePort)
                    .put("password", it.password)
                    .put("method", it.method)
                    .put("remarks", it.name)
                    .put("plugin", it.plugin)
        })
    }
}

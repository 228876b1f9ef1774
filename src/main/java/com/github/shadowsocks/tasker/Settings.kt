/*
 * Reads a start-or-stop flag and a profile id from an optional plugin bundle, defaulting to on and
 * -1. toIntent writes both back into an intent under the Locale extra keys, together with a
 * readable blurb built from the chosen profile.
 */
package com.github.shadowsocks.tasker

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.core.os.bundleOf

import com.github.shadowsocks.database.ProfileManager

import vpn.free.unblock.secure.flixvpn.proxy.R

class Settings(bundle: Bundle?) {
    companion object

    var switchOn: Boolean = bundle?.getBoolean("switch_on", true) ?: true
    /**
     * A value of -1 means no profile is chosen, and the init block below can still recover an id
     * stored as an Int.
     */
    var profileId: Long = bundle?.getLong("profile_id", -1) ?: -1

    init {
        // Older bundles may have stored the id as an Int
        if (profileId < 0) profileId = bundle?.getInt("profile_id", -1)?.toLong() ?: -1
    }

    fun toIntent(context: Context) = Intent().apply {
        val profile = ProfileManager.getProfile(profileId)
        putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundleOf(
                "switch_on" to switchOn,
                "profile_id" to profileId
        ))
        // If the id is -1 or ProfileManager finds no matching profile, the blurb uses the generic
        // start text or the plain stop label.
        val blurb = if (profile != null) {
            context.getString(if (switchOn) R.string.start_service else R.string.stop_service, profile.formattedName)
        } else {
            context.getString(if (switchOn) R.string.start_service_default else R.string.stop)
        }
        putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb)
    }
}

/*
 * Robolectric test that a Settings built from a bundle keeps its switch state and profile id
 * through the intent's bundle extra, and that the blurb extra names the chosen profile, or falls
 * back to the default start text when the id matches no profile.
 */
package com.github.shadowsocks.tasker

import androidx.core.os.bundleOf
import com.github.shadowsocks.Vpn
import com.github.shadowsocks.http.Backend.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vpn.free.unblock.secure.flixvpn.proxy.R

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test
    fun bundleRoundTripsAndBlurbNamesTheProfile() {
        // The blurb assertion below expects profile 2 to be named Japan once this setup has run.
        Vpn.setUp()
        // With switch_on false, the blurb uses the stop_service text formatted with the profile's
        // name.
        val intent = Settings(bundleOf("switch_on" to false, "profile_id" to 2L)).toIntent(app)
        val back = Settings(intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE"))
        assertFalse(back.switchOn)
        assertEquals(2L, back.profileId)
        assertEquals(app.getString(R.string.stop_service, "Japan"),
                intent.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"))
        // an old bundle (Int id) of a profile the backend no longer lists
        val old = Settings(bundleOf("profile_id" to 99)).toIntent(app)
        // An Int-typed id of 99 matches no listed profile, so the blurb is the default start text
        // rather than a profile name.
        assertEquals(app.getString(R.string.start_service_default),
                old.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"))
    }
}

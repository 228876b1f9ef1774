/*
 * Exercises AdUtil's interstitial, rewarded and native-ad paths while the ad SDKs return no fill.
 * Every load request is read from the Ads log tag. Interstitials shown by chance load only when
 * the probability allows and the user is not VIP, and a failed load lets the unit load again once
 * the looper runs. A rewarded ad reports a failure to show after the no-fill arrives. The
 * native-ad pages hide their template yet stay open.
 */
package com.github.shadowsocks.admob

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import com.github.shadowsocks.activity.ConnectActivity
import com.github.shadowsocks.activity.ConnectedActivity
import com.github.shadowsocks.activity.DisconnectActivity
import com.github.shadowsocks.activity.FeedbackActivity
import com.github.shadowsocks.statistics.sdkLog
import com.github.shadowsocks.utils.Preferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vpn.free.unblock.secure.flixvpn.proxy.R

@RunWith(RobolectricTestRunner::class)
class AdUtilTest {
    /**
     * AdUtil is a singleton, so what one call leaves pending is still there for the next call in
     * the same test.
     */
    private val ads = AdUtil.getInstance()!!

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Only load request lines count. Anything else logged under Ads is ignored.
     */
    private fun loads() = sdkLog("Ads").filter { it.contains(".loadAd ") }

    @Test
    fun interstitialByChanceNeverForVip() {
        val activity = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        // At probability 0, none of a hundred tries may start a load.
        repeat(100) { ads.displayInterstitialAdProbability(activity, "unit-p0", 0) }
        Preferences.setUserVip(activity, 2)
        // Level 2 makes the user VIP, so even probability 100 starts no load.
        ads.displayInterstitialAdProbability(activity, "unit-vip", 100)
        assertEquals(emptyList<String>(), loads())

        // Nothing preloaded: the display starts the unit's load; a second one waits for it.
        Preferences.setUserVip(activity, 0)
        ads.displayInterstitialAdProbability(activity, "unit-p100", 100)
        ads.displayInterstitialAd(activity, "unit-p100")
        // A single load line: the second display waited for the pending load instead of starting
        // another.
        assertEquals(listOf("InterstitialAd.loadAd unit-p100: no fill"), loads())
        // After the no-fill answer the unit loads again; an empty unit id is the default unit.
        idle()
        ads.displayInterstitialAd(activity, "unit-p100")
        ads.preloadInterstitialAd(activity, "")
        // Two loads of unit-p100 in all: the first one and the one after its no-fill reply.
        assertEquals(2, loads().count { it.contains("unit-p100") })
        // The empty id was replaced by the default unit, whose id appears in the last load line.
        assertEquals("InterstitialAd.loadAd ca-app-pub-3940256099942544/1033173712: no fill", loads().last())
    }

    @Test
    fun rewardedAdFailsToShowOnNoFill() {
        val activity = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        val failures = ArrayList<Int>()
        ads.displayRewardedAd(activity, "unit-rewarded", object : RewardAdListener {
            override fun onRewardedAdFailedToShow(errorCode: Int) {
                failures += errorCode
            }
        })
        // The failure comes through the looper, so nothing is reported yet.
        assertEquals(emptyList<Int>(), failures)
        idle()
        // Once the queued no-fill is handled, exactly one failure arrives, with code 3.
        assertEquals(listOf(3), failures)
    }

    @Test
    fun nativeAdPagesStillOpenWithoutFill() {
        val pages = listOf<Class<out Activity>>(ConnectActivity::class.java, ConnectedActivity::class.java, DisconnectActivity::class.java)
        for (page in pages) {
            val intent = Intent().putExtra("arg_connect_type", 2)
            val activity = Robolectric.buildActivity(page, intent).setup().get()
            idle()
            // The page's simple name labels the assertion, so a failure says which page broke.
            assertEquals(page.simpleName, View.GONE, activity.findViewById<TemplateView>(R.id.template).visibility)
            assertFalse(activity.isFinishing)
        }
        // One native load per page, three in all, each for a unit id starting with YOUR_.
        assertEquals(3, loads().count { it.startsWith("AdLoader.loadAd YOUR_") })
    }
}

/*
 * Covers the server list and about pages that MainActivity shows in its fragment holder, using the
 * Vpn helpers for setup, teardown and running the service. page() taps an entry, runs the main
 * looper so the fragment transaction commits, then returns the fragment in fragmentHolder. row()
 * and click() reach a list row only once the RecyclerView has laid it out. The tests set private
 * fields by reflection: NetworkManager's baseUrl and ChannelUtil's channel. Each one is put back
 * before its test ends.
 */
package com.github.shadowsocks

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.github.shadowsocks.activity.FeedbackActivity
import com.github.shadowsocks.bg.BaseService.State
import com.github.shadowsocks.dialog.RateFiveStartDialog
import com.github.shadowsocks.dialog.UploadPayDialog
import com.github.shadowsocks.http.Backend.app
import com.github.shadowsocks.http.Backend.waitForActivity
import com.github.shadowsocks.http.Backend.waitUntil
import com.github.shadowsocks.http.NetworkManager
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.utils.ChannelUtil
import com.github.shadowsocks.utils.Preferences
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import vpn.free.unblock.secure.flixvpn.proxy.R

@RunWith(RobolectricTestRunner::class)
class ServerListAndAboutTest {
    @Before fun setUp() = Vpn.setUp()
    @After fun tearDown() = Vpn.tearDown()

    private fun page(main: MainActivity, id: Int): Fragment {
        main.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return main.supportFragmentManager.findFragmentById(R.id.fragmentHolder)!!
    }

    private fun list(f: Fragment) = f.requireView().findViewById<RecyclerView>(R.id.list)
    /**
     * Returns null until the row at position i has been laid out.
     */
    private fun row(f: Fragment, i: Int) = list(f).findViewHolderForAdapterPosition(i)?.itemView

    private fun click(f: Fragment, i: Int) {
        waitUntil("row $i") { row(f, i) != null }
        row(f, i)!!.performClick()
    }
    /**
     * The loading state shows up as an UploadPayDialog fragment.
     */
    private fun loading(main: MainActivity) = main.supportFragmentManager.fragments.any { it is UploadPayDialog }

    @Test
    fun serverListLoadsShowsSwitchesAndExports() {
        ServiceProvider.getInstance().profileList.clear()
        val baseUrl = NetworkManager::class.java.getDeclaredField("baseUrl").apply { isAccessible = true }
        // This socket is bound and listening but is never accepted or answered, so the list
        // request hangs and the loading dialog stays up.
        val silent = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        baseUrl.set(NetworkManager.getInstance(), "http://127.0.0.1:${silent.localPort}/")
        val main = Vpn.main()
        val f = page(main, R.id.llServer) as ProfilesBackUpFragment
        assertTrue(loading(main))
        // Closing the socket makes the pending request fail, which shows the refresh button and
        // removes the dialog.
        silent.close()
        val refresh = f.requireView().findViewById<View>(R.id.llRefresh)
        waitUntil("refresh button") { refresh.visibility == View.VISIBLE }
        assertFalse(loading(main))
        // The base URL from resources is restored before refreshing; otherwise every later request
        // would keep going to the closed port.
        baseUrl.set(NetworkManager.getInstance(), app.getString(R.string.api_base_url))
        refresh.performClick()
        waitUntil("list") { list(f).visibility == View.VISIBLE && row(f, 2) != null }
        // Row 2 carries the VIP flag and row 0 does not.
        assertEquals(View.VISIBLE, row(f, 2)!!.findViewById<View>(R.id.imgVipFlag).visibility)
        assertEquals(View.GONE, row(f, 0)!!.findViewById<View>(R.id.imgVipFlag).visibility)
        f.requireView().findViewById<View>(R.id.rlFree).performClick()
        assertEquals("FREE", f.listType)

        f.toolbar.menu.performIdentifierAction(R.id.menuVip, 0)
        waitForActivity(PayActivity::class.java)
        click(f, 2) // Germany, a VIP server: pay page for a free user
        // generateSequence drains pending result-starts until one matches, because other pay-page
        // starts may be queued ahead of it.
        assertTrue(generateSequence { shadowOf(main).nextStartedActivityForResult }
                .any { it.requestCode == 10500 && it.intent.component!!.className == PayActivity::class.java.name })
        Preferences.setUserVip(app, 2)
        click(f, 2)
        // Once the user is VIP, the same VIP row gives the service-not-active toast instead of the
        // pay page.
        assertEquals(app.getString(R.string.txt_service_not_active), ShadowToast.getTextOfLatestToast())

        val export = File(app.cacheDir, "profiles.json")
        // Drives the export path directly with a file URI. Entry 2 of the written JSON must name
        // server 127.0.0.1.
        f.onActivityResult(2, Activity.RESULT_OK, Intent().setData(Uri.fromFile(export)))
        assertEquals("127.0.0.1", JSONArray(export.readText()).getJSONObject(2).getString("server"))

        click(f, 1) // Japan
        // Choosing Japan stores profile id 2, returns to the main panel and asks for the service,
        // which runService() then runs.
        assertEquals(2L, DataStore.profileId)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.mainPanel).visibility)
        assertEquals("Japan", Vpn.text(main, R.id.tvServerName))
        Vpn.runService()
        waitUntil("Connected") { main.state == State.Connected }
    }

    @Test
    fun pickingAnotherServerWhileConnectedReloadsTheTunnel() {
        val main = Vpn.main()
        Vpn.connect(main)
        val f = page(main, R.id.llServer)
        click(f, 1)
        Vpn.runService()
        waitUntil("Connected to Japan") {
            // The reload is confirmed by a child whose arguments contain "18382". Exactly one live
            // child remaining shows the earlier ss-local was stopped.
            main.state == State.Connected && ProcessHandle.current().children().anyMatch {
                it.info().arguments().orElse(emptyArray()).contains("18382")
            }
        }
        assertEquals(1L, ProcessHandle.current().children().filter { it.isAlive }.count())
    }

    @Test
    fun aboutPage() {
        val main = Vpn.main()
        val v = page(main, R.id.tvAbout).requireView()
        assertEquals("1.6.0.1", v.findViewById<TextView>(R.id.version).text)
        assertEquals(View.GONE, main.findViewById<View>(R.id.tvFreeTrail).visibility)
        v.findViewById<View>(R.id.termServicePolicy).performClick()
        assertEquals(app.getString(R.string.txt_term_service_policy_url), shadowOf(app).nextStartedActivity.dataString)
        v.findViewById<View>(R.id.tvVip).performClick()
        waitForActivity(PayActivity::class.java)
        v.findViewById<View>(R.id.tvFeedback).performClick()
        waitForActivity(FeedbackActivity::class.java)

        // With the channel field null, a long press on the name starts nothing.
        v.findViewById<View>(R.id.tvName).performLongClick()
        assertNull(shadowOf(app).nextStartedActivity)
        val channel = ChannelUtil::class.java.getDeclaredField("mChannelFromApk").apply { isAccessible = true }
        // The field is static, hence set on null. The finally block puts it back to null so later
        // tests see the default.
        channel.set(null, "tester")
        try {
            v.findViewById<View>(R.id.tvName).performLongClick()
            waitForActivity(DebugActivity::class.java)
        } finally {
            channel.set(null, null)
        }

        // Five stars opens the store page for this package.
        rate(main, v, 5f)
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.contains("details?id=${app.packageName}"))
        // Two stars opens FeedbackActivity instead.
        rate(main, v, 2f)
        waitForActivity(FeedbackActivity::class.java)

        // Back closes the about page and returns to the main panel, with the free-trial button
        // visible again.
        main.onBackPressed()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.mainPanel).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tvFreeTrail).visibility)
    }

    private fun rate(main: MainActivity, about: View, stars: Float) {
        about.findViewById<View>(R.id.tvRateUs).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The rating dialog is a framework fragment, so it is looked up in fragmentManager, not
        // supportFragmentManager.
        val dialog = main.fragmentManager.findFragmentByTag("RATE_FIVE_START_DIALOG") as RateFiveStartDialog
        dialog.view!!.findViewById<RatingBar>(R.id.ratingBar).rating = stars
        dialog.view!!.findViewById<View>(R.id.tvRight).performClick()
    }
}

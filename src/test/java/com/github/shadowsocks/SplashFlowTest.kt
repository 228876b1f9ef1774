/*
 * Drives SplashActivity under Robolectric against the test backend and checks where each start-up
 * case routes. A fresh install registers and lands on the policy page, a stored token with the
 * policy agreed lands on the main page, and an unreachable backend shows the shared retry sheet. A
 * paused splash holds routing back, and an unknown token opens the login page. After launching,
 * each test waits with Backend.waitForActivity, which keeps the main looper running so the network
 * replies can arrive and trigger the routing.
 */
package com.github.shadowsocks

import android.os.Looper
import android.view.View
import com.github.shadowsocks.dialog.RegisterOrLoginBottomDialog
import com.github.shadowsocks.http.Backend.app
import com.github.shadowsocks.http.Backend.freshAccount
import com.github.shadowsocks.http.Backend.logged
import com.github.shadowsocks.http.Backend.waitForActivity
import com.github.shadowsocks.http.Backend.waitUntil
import com.github.shadowsocks.http.NetworkManager
import com.github.shadowsocks.utils.Preferences
import com.github.shadowsocks.utils.UserInfoUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import vpn.free.unblock.secure.flixvpn.proxy.R

/** The splash screen's register / login flows against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SplashFlowTest {
    /**
     * Builds SplashActivity and takes it through setup(), which creates, starts and resumes it,
     * before returning it.
     */
    private fun launch() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    @Test
    fun freshInstallRegistersAndOpensPolicyPage() {
        // VIP level 2 is stored first, so the false read below shows the fetched user info
        // overwrote it.
        Preferences.setUserVip(app, 2)
        launch()
        waitForActivity(TermPolicyActivity::class.java)
        assertNotEquals("", UserInfoUtil.getToken(app))
        assertFalse(Preferences.getUserVip(app)) // level 0 from api/info
    }

    @Test
    fun storedTokenLogsInAndOpensMainPage() {
        freshAccount()
        // The old token is kept so the last check can show that logging in replaced it.
        val token = UserInfoUtil.getToken(app)
        // With the policy already agreed, the splash goes to MainActivity instead of the policy
        // page.
        UserInfoUtil.setAgreePolicy(app, true)
        launch()
        waitForActivity(MainActivity::class.java)
        assertNotEquals(token, UserInfoUtil.getToken(app))
    }

    @Test
    fun backendDownShowsRetrySheetAndRetryWorks() {
        // baseUrl is a private field of the NetworkManager singleton, so reflection is used to
        // swap it and later put it back.
        val baseUrl = NetworkManager::class.java.getDeclaredField("baseUrl").apply { isAccessible = true }
        val url = baseUrl.get(NetworkManager.getInstance())
        // Port 1 on loopback, so the splash's requests fail and it falls back to the retry sheet.
        baseUrl.set(NetworkManager.getInstance(), "http://127.0.0.1:1/")
        launch()
        val sheet = RegisterOrLoginBottomDialog.instance
        // The dialog and its tvRetry view exist only once the sheet is shown, so polling for them
        // waits for the failure path.
        waitUntil("retry sheet") { sheet.dialog?.findViewById<View>(R.id.tvRetry) != null }
        // The real URL goes back before the tap, so the retry reaches the backend.
        baseUrl.set(NetworkManager.getInstance(), url)
        sheet.dialog!!.findViewById<View>(R.id.tvRetry).performClick()
        waitForActivity(TermPolicyActivity::class.java)
        assertNull(sheet.listener) // the shared sheet lets the splash go
    }

    @Test
    fun routingWaitsWhileTheSplashIsAway() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().pause()
        // The splash is paused while this reply arrives.
        waitUntil("user info while away") { logged("getUserInfo onSuccess") }
        splash.resume().pause() // back, and away again within the 3 s minimum
        // Looper time moves 4 s, past the 3 s minimum, so any pending routing would have fired by
        // now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertNull(shadowOf(app).nextStartedActivity)
        // Routing may go on only once the splash is back in front.
        splash.resume()
        waitForActivity(TermPolicyActivity::class.java)
    }

    @Test
    fun unknownTokenOpensLoginPage() {
        UserInfoUtil.setToken(app, "no-such-token")
        launch()
        // The login page must carry ui_login 2904. A missing extra reads as the default 0 and
        // fails the check.
        assertEquals(2904, waitForActivity(LoginActivity::class.java).getIntExtra("ui_login", 0))
    }
}

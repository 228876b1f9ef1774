/*
 * Exercises LoginActivity against the backend through the Backend helpers. page() opens it with
 * the ui_login extra, and submit() fills both fields and taps login. The tests then check toasts,
 * stored user data and which activity starts. boundAccount() creates a fresh account and binds the
 * random email and password "secret" to it through api/updateup. It then wipes the "preference"
 * store, so the page starts with no stored user.
 */
package com.github.shadowsocks

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import com.github.shadowsocks.http.Backend.app
import com.github.shadowsocks.http.Backend.freshAccount
import com.github.shadowsocks.http.Backend.logged
import com.github.shadowsocks.http.Backend.post
import com.github.shadowsocks.http.Backend.waitForActivity
import com.github.shadowsocks.http.Backend.waitUntil
import com.github.shadowsocks.utils.Preferences
import com.github.shadowsocks.utils.UserInfoUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import vpn.free.unblock.secure.flixvpn.proxy.R
import java.util.UUID

/** The login page (LoginActivity) in login mode (2904) and update mode (3004). */
@RunWith(RobolectricTestRunner::class)
class LoginPageTest {
    /**
     * Eight characters of a random UUID give each run its own address, so binding does not collide
     * with an account from an earlier run.
     */
    private val email = "u${UUID.randomUUID().toString().take(8)}@example.com"

    private fun page(mode: Int) = Robolectric.buildActivity(LoginActivity::class.java,
            Intent(app, LoginActivity::class.java).putExtra("ui_login", mode)).setup().get()

    private fun LoginActivity.submit(name: String, password: String) {
        findViewById<EditText>(R.id.edtUserName).setText(name)
        findViewById<EditText>(R.id.edtPassword).setText(password)
        findViewById<TextView>(R.id.tvlogin).performClick()
    }

    private fun boundAccount() {
        val name = freshAccount()
        post("api/updateup", "username" to name, "password" to "x", "newUsername" to email, "newPassword" to "secret")
        // commit() writes synchronously, so the cleared store is in place before the page is
        // built.
        app.getSharedPreferences("preference", 0).edit().clear().commit()
    }

    @Test
    fun invalidInputGivesToastAndSendsNothing() {
        val page = page(2904)
        // The three cases are an empty name, a name that fails the email format, and an empty
        // password. Each is checked against its own toast right after its submit.
        for ((name, password, message) in listOf(Triple("", "p", R.string.txt_null_username),
                Triple("not-an-email", "p", R.string.txt_email_format_error), Triple(email, "", R.string.txt_null_passwd))) {
            page.submit(name, password)
            assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast())
        }
        // None of the invalid inputs reached the network: no api/uplogin request was logged.
        assertFalse(logged("api/uplogin"))
    }

    @Test
    fun emailAndPasswordLogIn() {
        boundAccount()
        page(2904).submit(email, "secret")
        waitForActivity(MainActivity::class.java)
        assertEquals(email, UserInfoUtil.getUserName(app))
        assertNotEquals("", UserInfoUtil.getToken(app))
        assertFalse(Preferences.getUserVip(app))
        // The bound account is not VIP, so a successful login ends with the expired-VIP toast.
        assertEquals(app.getString(R.string.txt_vip_expired), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun wrongPasswordShowsServerMessage() {
        boundAccount()
        val page = page(2904)
        page.submit(email, "wrong")
        // This toast text comes from the server's reply, so the test polls for it; on failure the
        // page stays open.
        waitUntil("failure toast") { ShadowToast.getTextOfLatestToast() == "Wrong e-mail or password" }
        assertFalse(page.isFinishing)
    }

    @Test
    fun updateModeBindsEmailToAnonymousAccount() {
        freshAccount()
        val page = page(3004)
        page.submit(email, "secret")
        // In update mode, success closes the page instead of leaving it open.
        waitUntil("page closed") { page.isFinishing }
        assertEquals(email, UserInfoUtil.getUserName(app))
        // A direct api/uplogin with the new email and password is expected to return 0 as its
        // first value, so the binding reached the server.
        assertEquals(0, post("api/uplogin", "username" to email, "password" to "secret").first)
    }
}

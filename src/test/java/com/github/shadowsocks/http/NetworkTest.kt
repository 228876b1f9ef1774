/*
 * Runs the app's network code against the test backend. A paid purchase followed by the app going
 * to the background must refresh VIP and request the server list. The DebugActivity buttons must
 * reach the backend, each request must be logged as a curl line, and HTTP errors must reach
 * onFailure with their status code.
 */
package com.github.shadowsocks.http

import android.content.ComponentCallbacks2
import android.view.View
import com.github.shadowsocks.DebugActivity
import com.github.shadowsocks.FlixApp
import com.github.shadowsocks.http.Backend.app
import com.github.shadowsocks.http.Backend.freshAccount
import com.github.shadowsocks.http.Backend.logged
import com.github.shadowsocks.http.Backend.post
import com.github.shadowsocks.http.Backend.waitUntil
import com.github.shadowsocks.http.handler.JSONResponseHandler
import com.github.shadowsocks.http.handler.TextResponseHandler
import com.github.shadowsocks.utils.Preferences
import com.github.shadowsocks.utils.UserInfoUtil
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import vpn.free.unblock.secure.flixvpn.proxy.R
import java.io.IOException
import java.util.UUID

/** The background refresh, the debug page, the curl log, and NetworkManager's error branches. */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {

    @Test
    fun backFromBackgroundRefreshesVipAndReloadsServers() {
        freshAccount()
        // A receipt with a unique order id. Its purchaseToken t matches the one marked paid just
        // below.
        val receipt = JSONObject().put("orderId", "GPA.${UUID.randomUUID()}").put("packageName", app.packageName)
                .put("productId", "v1_one_month").put("purchaseToken", "t").toString()
        Backend.post("play/paid", "purchaseToken" to "t") // behind the gate: Play records the purchase as paid
        var paid: JSONObject? = null
        // The receipt is sent raw as text/plain. onFailure rethrows, so a failed upload fails the
        // test while the looper runs.
        NetworkManager.getInstance().post(app, "api/onpay", RequestBody.create(MediaType.parse("text/plain"), receipt),
                object : JSONResponseHandler() {
                    override fun onSuccess(response: JSONObject) { paid = response }
                    override fun onFailure(code: Int, throwable: Throwable) { throw throwable }
                })
        waitUntil("order") { paid != null }
        // Clears older logs so the server-list check sees only requests made after the trim.
        ShadowLog.clear()
        (app as FlixApp).onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        waitUntil("VIP stored") { Preferences.getUserVip(app) }
        waitUntil("server list requested") { logged("api/serverlist") }
    }

    @Test
    fun debugPageButtonsCallBackend() {
        val name = freshAccount()
        val page = Robolectric.buildActivity(DebugActivity::class.java).setup().get()
        page.findViewById<View>(R.id.btnTesApi).performClick()
        // The toast begins with the account name and level 0.
        waitUntil("utv toast") { ShadowToast.getTextOfLatestToast()?.startsWith("$name: level 0") == true }
        page.findViewById<View>(R.id.btnUploadPay).performClick()
        waitUntil("onpay toast") { ShadowToast.getTextOfLatestToast()?.contains("check_token") == true }
        page.findViewById<View>(R.id.btnTestPost).performClick()
        // Matches the logged answer: HTTP 200, then JSON whose status code is 0.
        waitUntil("CallAPI answer") { logged("api/info answer: 200 {\"status\":{\"code\":0") }
    }

    @Test
    fun everyRequestIsLoggedAsCurl() {
        // The curl line's token header comes from this stored token.
        UserInfoUtil.setToken(app, "abc")
        post("api/register", "username" to "curl user", "password" to "p")
        // Form values appear URL-encoded, so the space becomes %20, and the URL is the backend
        // base plus the path.
        assertTrue(logged("curl -X POST -H \"token:abc\" -H \"Content-Type:application/x-www-form-urlencoded\" " +
                "-d 'username=curl%20user&password=p' \"http://127.0.0.1:18800/api/register\""))
    }

    @Test
    fun httpErrorsReachOnFailureWithHttpCode() {
        // An unknown path gives 404 as the code and an IOException as the error.
        val (code, error) = post("api/nothing")
        assertEquals(404, code)
        assertTrue(error is IOException)
        var got: Pair<Int, Throwable?>? = null
        NetworkManager.getInstance().get(app, "api/utv", object : TextResponseHandler() {
            override fun onSuccess(response: String?) { got = 0 to null }
            override fun onFailure(code: Int, throwable: Throwable?) { got = code to throwable }
        })
        waitUntil("utv") { got != null }
        // api/utv answers 401 here, and the text handler passes that code to onFailure.
        assertEquals(401, got!!.first)
    }
}

/*
 * Helpers shared by the HTTP-backed tests. They poll the main looper until a condition holds, find
 * a started activity, post a form through NetworkManager and wait for its reply, and create a
 * fresh registered account. Replies are handed back on the main looper, so every wait sleeps and
 * also moves that looper. Without that, no callback would ever run.
 */
package com.github.shadowsocks.http

import android.app.Application
import android.content.Intent
import android.os.Looper
import com.github.shadowsocks.http.handler.JSONResponseHandler
import com.github.shadowsocks.utils.UserInfoUtil
import okhttp3.FormBody
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import java.util.UUID

/**
 * Test helpers: the main looper runs while the stand-in (stubs/server, started by test.sh)
 * answers; direct calls to it go through NetworkManager.
 */
object Backend {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Up to 500 rounds of a 20 ms sleep plus 100 ms of looper time. That is about 10 s of wall
     * clock and 50 s of looper clock before it fails.
     */
    fun waitUntil(what: String, condition: () -> Boolean) {
        repeat(500) {
            if (condition()) return
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        throw AssertionError("timed out waiting for $what")
    }

    fun waitForActivity(cls: Class<*>): Intent {
        var found: Intent? = null
        waitUntil("${cls.simpleName} started") {
            // Drains started intents until one names the class. nextStartedActivity returns null
            // when none are left, which ends the sequence, and intents for other classes are
            // consumed and lost.
            found = generateSequence { shadowOf(app).nextStartedActivity }
                    .firstOrNull { it.component?.className == cls.name }
            found != null
        }
        return found!!
    }

    /** (0, data) on success, else (code, exception). */
    fun post(path: String, vararg fields: Pair<String, String>): Pair<Int, Any?> {
        // Fields go into the form in the order given.
        val body = FormBody.Builder().apply { fields.forEach { add(it.first, it.second) } }.build()
        var answer: Pair<Int, Any?>? = null
        NetworkManager.getInstance().post(app, path, body, object : JSONResponseHandler() {
            override fun onSuccess(response: JSONObject?) { answer = 0 to response }
            override fun onFailure(code: Int, throwable: Throwable?) { answer = code to throwable }
        })
        // The handler sets answer on the main looper, hence the wait.
        waitUntil(path) { answer != null }
        return answer!!
    }

    /** A new anonymous account, its name and token stored as SplashActivity stores them. */
    fun freshAccount(): String {
        // A random UUID makes each name unique.
        val name = "temp903user#_#" + UUID.randomUUID()
        // A failed register gives an exception as second, and this cast then throws.
        val data = post("api/register", "username" to name, "password" to "YOUR_ANONYMOUS_PASSWORD").second as JSONObject
        UserInfoUtil.setUserName(app, name)
        UserInfoUtil.setToken(app, data.getString("token"))
        return name
    }

    /**
     * Searches every captured log line under every tag, up to the last clear or reset.
     */
    fun logged(text: String) = ShadowLog.getLogs().any { it.msg.contains(text) }
}

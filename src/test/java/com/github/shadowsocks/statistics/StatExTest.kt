package com.github.shadowsocks.statistics

import android.provider.Settings
import com.github.shadowsocks.utils.Preferences
import com.github.shadowsocks.utils.UserInfoUtil
import com.github.shadowsocks.utils.resetAnalytics
import com.github.shadowsocks.utils.writeChannelApk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * A one-month subscription at 4.99 USD. ${'$'} puts a literal dollar sign into the raw string.
 */
const val SKU_JSON = """{"productId":"v1_one_month","type":"subs","price":"${'$'}4.99","price_amount_micros":4990000,"price_currency_code":"USD","title":"One month"}"""

/** What the SDK stand-ins recorded under the tag. */
fun sdkLog(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }

@RunWith(RobolectricTestRunner::class)
class StatExTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Kept so tearDown can restore it after the tester test points it at a channel APK.
     */
    private val sourceDir = app.applicationInfo.sourceDir

    @Before
    fun setUp() {
        // Analytics state, the preference file and the log are all reset, so every count below
        // starts from zero.
        resetAnalytics()
        app.getSharedPreferences("preference", 0).edit().clear().commit()
        ShadowLog.reset()
    }

    @After
    fun tearDown() {
        app.applicationInfo.sourceDir = sourceDir
        resetAnalytics()
    }

    @Test
    fun initSetsUpSdksAndEventsReachThem() {
        // The Android id becomes the crash reporter's user identifier.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        UserInfoUtil.setUserName(app, "ann")
        StatEx.init(app)
        assertEquals(listOf("setUserIdentifier a1b2c3", "setUserName ann"), sdkLog("Crashlytics"))

        StatEx.logPageCreated(app, "VIEWS_SETTINGS")
        // 150 characters, more than the 100 kept by the Answers log.
        val long = "v".repeat(150)
        StatEx.onEvent(app, "SEARCH", long)
        StatEx.logPurchase(SKU_JSON, true)
        val answers = sdkLog("Answers")
        assertTrue(answers.contains("logCustom VIEWS_SETTINGS {}"))
        assertTrue(answers.contains("logCustom SEARCH {event=${long.take(100)}}"))
        assertTrue(answers.contains("logPurchase purchase {itemPrice=4.99, currency=USD, itemName=One month, itemType=subs, itemId=v1_one_month, success=true}"))
        // AppsFlyer gets the whole value.
        assertTrue(sdkLog("AppsFlyer").contains("trackEvent SEARCH {event=$long}"))
    }

    @Test
    fun activeUserOncePerDayNewUserOncePerInstall() {
        // The trailing space keeps event names that share a prefix apart.
        fun count(event: String) = sdkLog("Answers").count { it.startsWith("logCustom $event ") }
        StatEx.init(app)
        StatEx.init(app)
        resetAnalytics()
        // Three inits, one after resetAnalytics, still give one of each, so the record of what was
        // sent outlives the reset.
        StatEx.init(app)
        assertEquals(listOf(1, 1), listOf(count("ActiveUserChannel"), count("NewUserChannel")))

        // The next day: active again, not new.
        Preferences.setParam(app, "LAST_ACTIVE_USER_SENT_TIME", System.currentTimeMillis() - 2 * 86_400_000L)
        resetAnalytics()
        StatEx.init(app)
        assertEquals(listOf(2, 1), listOf(count("ActiveUserChannel"), count("NewUserChannel")))
        assertTrue(sdkLog("Answers").contains("logCustom NewUserChannel {event=wktv}"))
    }

    @Test
    fun testerChannelSendsNothing() {
        // writeChannelApk writes a file marked with the tester channel, and the app's source path
        // is pointed at it.
        app.applicationInfo.sourceDir = writeChannelApk(File.createTempFile("tester", ".apk"), "tester")
        StatEx.init(app)
        StatEx.logPageCreated(app, "VIEWS_SETTINGS")
        StatEx.logPurchase(SKU_JSON, true)
        StatEx.logShare("com.example.chat", "Chat")
        assertEquals(emptyList<String>(), sdkLog("Answers"))
        // AppsFlyer may log other lines, so only trackEvent lines must be absent.
        assertEquals(emptyList<String>(), sdkLog("AppsFlyer").filter { it.startsWith("trackEvent") })
    }
}

/*
 * Drives PayActivity with billing answers handed in by PayTesting. open() sets the remote config,
 * builds and idles the page, then supplies three subscription products. The controller is
 * nullable, so close() works whether or not a test opened a page. close() also resets the static
 * PaymentSelectionActivity.answerPaid. Without PayTesting.register(), a purchase ends in a toast
 * that starts with BILLING_UNAVAILABLE; with it, a receipt is verified and the page finishes.
 */
package com.github.shadowsocks

import android.app.Activity
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.github.shadowsocks.pay.PayTesting
import com.github.shadowsocks.pay.PayTesting.idle
import com.github.shadowsocks.pay.PayTesting.sku
import com.github.shadowsocks.utils.Preferences
import com.tordaria.pwunifiedsdk.core.PaymentSelectionActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import vpn.free.unblock.secure.flixvpn.proxy.R

/** The pay page, behind the billing gate: Play's answers are handed to the app's listeners. */
@RunWith(RobolectricTestRunner::class)
class PayActivityTest {
    private var controller: ActivityController<PayActivity>? = null

    private fun open(settingInit: String? = null): PayActivity {
        PayTesting.remoteConfig(settingInit)
        controller = Robolectric.buildActivity(PayActivity::class.java).setup()
        idle()
        // Prices are in micros: 4990000 is 4.99, 29990000 is 29.99 and 47990000 is 47.99.
        PayTesting.products(sku("sub_v1_one_month", 4990000), sku("sub_v1_six_months", 29990000), sku("sub_v1_twelve_months", 47990000))
        return controller!!.get()
    }

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
        // The flag is static, so it is reset here to keep one test's answer from leaking into the
        // next.
        PaymentSelectionActivity.answerPaid = false
    }

    private fun dialog(a: PayActivity, tag: String): DialogFragment? {
        // Idling first lets pending fragment transactions commit, so a sheet just requested can be
        // found by its tag.
        idle()
        return a.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?
    }

    private fun assertUnpaidToast() = assertTrue(ShadowToast.getTextOfLatestToast().startsWith("${BillingResponseCode.BILLING_UNAVAILABLE}: "))

    @Test
    fun productsShowPerMonthPricesRoundedDown() {
        val a = open()
        val month = a.getString(R.string.txt_date_month)
        assertEquals("4.99 USD/$month", a.findViewById<TextView>(R.id.tvOneMonthDesc).text)
        assertEquals("4.99 USD/$month", a.findViewById<TextView>(R.id.tv6MonthDesc).text)
        assertEquals("3.99 USD/$month", a.findViewById<TextView>(R.id.tv12MonthDesc).text)
    }

    @Test
    fun googlePlayAnswersUnpaid() {
        val a = open()
        a.findViewById<View>(R.id.ll1).performClick()
        idle()
        assertUnpaidToast()
    }

    @Test
    fun purchaseFlowFromRemoteConfigPicksTheSheet() {
        // purchaseFlow 2 makes the first option open the pay_detail sheet, whose confirm button
        // then starts the purchase.
        var a = open("""{"purchaseFlow":2}""")
        a.findViewById<View>(R.id.ll1).performClick()
        dialog(a, "pay_detail")!!.requireView().findViewById<View>(R.id.tvConfirm).performClick()
        idle()
        assertUnpaidToast()
        // The first page is closed by hand so the second open() starts fresh; @After then closes
        // the second page.
        close()

        a = open("""{"purchaseFlow":1}""")
        a.findViewById<View>(R.id.ll6).performClick()
        // purchaseFlow 1 makes an option open the pay_method sheet instead.
        assertNotNull(dialog(a, "pay_method"))
    }

    @Test
    fun paywallCancelOffersTheMethodsSheet() {
        val a = open("""{"otherPayMethodVisible":true,"purchaseCancelmorePayMethod":true}""")
        a.findViewById<View>(R.id.flOneVisa).performClick()
        val request = shadowOf(a).nextStartedActivityForResult
        // The paywall is only created, with answerPaid left false, so it reports RESULT_CANCELED.
        // That result is passed back to the page by hand, which then offers the methods sheet.
        val paywall = Robolectric.buildActivity(PaymentSelectionActivity::class.java, request.intent).create().get()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(paywall).resultCode)
        shadowOf(a).receiveResult(request.intent, shadowOf(paywall).resultCode, shadowOf(paywall).resultIntent)

        dialog(a, "pay_method")!!.requireView().findViewById<View>(R.id.llGoogle).performClick()
        idle()
        assertUnpaidToast()
    }

    @Test
    fun legalReceiptIsVerifiedAndEndsInVip() {
        PayTesting.register()
        val a = open()
        PayTesting.purchased(PayTesting.receipt(PayTesting.newOrderId()))
        PayTesting.waitUntil { a.isFinishing }
        assertTrue(Preferences.getUserVip(a))
        // On success the page finishes with result 12292 and starts LoginActivity in update mode,
        // 3004.
        assertEquals(12292, shadowOf(a).resultCode)
        val login = shadowOf(a).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertEquals(3004, login.getIntExtra("ui_login", 0))
    }

    @Test
    fun illegalReceiptShowsTheDialogAndUploadsNothing() {
        val a = open()
        // An acknowledged receipt with this fixed order id is expected to be rejected. The
        // illegal-order dialog appears, and NetworkManager logs no api/onpay request.
        PayTesting.purchased(PayTesting.receipt("12999763169054705758.1371079406387615", acknowledged = true))
        dialog(a, "order_illegal_dialog")!!.requireView().findViewById<View>(R.id.tvRight).performClick()
        // The dialog's right button opens the group URL held in resources.
        assertEquals(Uri.parse(a.getString(R.string.telegram_group_url)), shadowOf(a).nextStartedActivity.data)
        assertFalse(ShadowLog.getLogsForTag("NetworkManager").any { it.msg.contains("api/onpay") })
    }

    @Test
    fun rewardButtonAndLoginIcon() {
        val a = open()
        a.findViewById<View>(R.id.llWatchReward).performClick()
        idle()
        // The reward button is expected to leave this ad-failure line in the log.
        assertTrue(ShadowLog.getLogs().any { it.msg == "onRewardedAdFailedToShow 3..." })
        a.findViewById<View>(R.id.imgLogin).performClick()
        // The login icon opens LoginActivity in login mode, 2904.
        assertEquals(2904, shadowOf(a).nextStartedActivity.getIntExtra("ui_login", 0))
    }
}

/*
 * Drives the free-trial page through the PayTesting billing helpers. accept() builds the page,
 * taps the trial button and idles; each test then feeds a billing answer and checks where the page
 * goes. The controller is set only by accept() and is torn down after every test, so each test
 * must call accept() first.
 */
package com.github.shadowsocks

import android.view.View
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.github.shadowsocks.pay.PayTesting
import com.github.shadowsocks.pay.PayTesting.idle
import com.github.shadowsocks.utils.Preferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import vpn.free.unblock.secure.flixvpn.proxy.R

/** The free-trial page, behind the billing gate. */
@RunWith(RobolectricTestRunner::class)
class FreeTrailActivityTest {
    /**
     * lateinit, so close() throws UninitializedPropertyAccessException if a test never called
     * accept().
     */
    private lateinit var controller: ActivityController<FreeTrailActivity>

    private fun accept(): FreeTrailActivity {
        controller = Robolectric.buildActivity(FreeTrailActivity::class.java).setup()
        val a = controller.get()
        a.findViewById<View>(R.id.tvFreeTrail).performClick()
        idle()
        return a
    }

    @After
    fun close() {
        controller.pause().stop().destroy()
    }

    @Test
    fun acceptPaysTheTrialUnpaidAndCloseOpensMain() {
        val a = accept()
        // Products are supplied only after the click. Without PayTesting.register(), the purchase
        // is expected to fail with a toast that starts with the BILLING_UNAVAILABLE code.
        PayTesting.products(PayTesting.sku("sub_v1_one_month_3dayfree", 4990000))
        idle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("${BillingResponseCode.BILLING_UNAVAILABLE}: "))

        a.findViewById<View>(R.id.imgClose).performClick()
        // The close button opens MainActivity and finishes the page, even after the failed
        // purchase.
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun verifiedReceiptEndsInVipMainAndAccountPage() {
        // register() runs before accept(), so it is already in place when the page starts.
        PayTesting.register()
        val a = accept()
        PayTesting.purchased(PayTesting.receipt(PayTesting.newOrderId(), "sub_v1_one_month_3dayfree"))
        // Polls until the receipt has been handled and the page finishes itself.
        PayTesting.waitUntil { a.isFinishing }
        assertTrue(Preferences.getUserVip(a))
        // Robolectric hands out the most recently started activity first.
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}

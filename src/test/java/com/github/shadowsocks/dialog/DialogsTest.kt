/*
 * Shows each dialog in a FeedbackActivity's fragment manager, taps its buttons and records every
 * listener callback in calls. The order of those calls is then checked. Fragment transactions run
 * on the main looper, so every display and tap is followed by idle() before views or isAdded are
 * read. The dialogs covered are the loading dialog, the retry sheet, the purchase and pay-method
 * sheets, the order and policy confirm dialogs, and the rating dialog.
 */
package com.github.shadowsocks.dialog

import android.os.Looper
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.android.billingclient.api.SkuDetails
import com.github.shadowsocks.activity.FeedbackActivity
import com.github.shadowsocks.statistics.SKU_JSON
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vpn.free.unblock.secure.flixvpn.proxy.R

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    /**
     * JUnit makes a new instance of the class for each test, so each test gets its own activity
     * and calls list.
     */
    private val activity = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
    private val fm = activity.supportFragmentManager
    private val calls = ArrayList<String>()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Taps one of the fragment's views, then runs the looper so dismissal and callbacks finish.
     */
    private fun click(fragment: Fragment, id: Int) {
        fragment.requireView().findViewById<View>(id).performClick()
        idle()
    }

    @Test
    fun loadingDialogShowsTextAndIgnoresBack() {
        val loading = UploadPayDialog.instance()
        loading.display("Uploading...", fm)
        idle()
        assertEquals("Uploading...", loading.requireView().findViewById<TextView>(R.id.tvDesc).text.toString())
        // Back goes straight to the dialog, and the dialog must stay showing.
        loading.dialog!!.onBackPressed()
        idle()
        assertTrue(loading.dialog!!.isShowing)
    }

    @Test
    fun sheetsReportTheChoice() {
        val retry = RegisterOrLoginBottomDialog.instance.setOnResultListener(object : RegisterOrLoginBottomDialog.ResultListener {
            override fun onRetry() { calls += "retry" }
            override fun onCancel() { calls += "cancel" }
        })
        retry.display(fm)
        idle()
        click(retry, R.id.tvRetry)
        // Tapping retry removes the sheet from the fragment manager.
        assertFalse(retry.isAdded)

        // SKU_JSON holds the price $4.99 that tvAmount must show.
        val purchase = PurchaseBottomSheetDialog.getInstance().init(SkuDetails(SKU_JSON)).setOnActionListener(object : PurchaseBottomSheetDialog.ActionListener {
            override fun onConfirm() { calls += "confirm" }
            override fun onCancel() { calls += "cancel" }
        })
        purchase.display(fm)
        idle()
        assertEquals("$4.99", purchase.requireView().findViewById<TextView>(R.id.tvAmount).text.toString())
        click(purchase, R.id.tvConfirm)

        val methods = PurchaseMethodBottomSheetDialog.instance.setOnMethodListener(object : PurchaseMethodBottomSheetDialog.MethodListener {
            override fun onMethod(index: Int) { calls += "method $index" }
            override fun onCancel() { calls += "cancel" }
        })
        // The same shared sheet is shown again for each row, because every tap dismisses it.
        for (row in listOf(R.id.llGoogle, R.id.llBtc)) {
            methods.display(fm)
            idle()
            click(methods, row)
        }
        // Reading the list: retry reports only onRetry, and the confirm and each method row are
        // followed by onCancel. llGoogle maps to index 0 and llBtc to index 3.
        assertEquals(listOf("retry", "confirm", "cancel", "method 0", "cancel", "method 3", "cancel"), calls)
    }

    @Test
    fun confirmPolicyAndRateDialogs() {
        val order = OrderIllegalDialog.instance().setOnActionListener(object : OrderIllegalDialog.IDialogAction {
            override fun onConfirm() { calls += "confirm" }
            override fun onCancel() { calls += "cancel" }
        })
        order.display(fm)
        idle()
        // Only confirm is recorded here, and the policy dialog below records nothing.
        click(order, R.id.tvRight)
        val policy = PolicyTipsDialog.instance()
        policy.display(fm)
        idle()
        click(policy, R.id.tvRight)
        assertFalse(order.isAdded || policy.isAdded)

        // The empty description is why tvDialogDesc must be GONE below.
        val rate = RateFiveStartDialog.newInstance("Rate us", "", "Later", "Rate").setStatusListener(object : RateFiveStartDialog.ActionListener {
            override fun onLeft(rate: Float) { calls += "left $rate" }
            override fun onRight(rate: Float) { calls += "right $rate" }
        })
        // This dialog is shown through the framework fragment manager, not the support one.
        rate.superShow(activity, activity.fragmentManager)
        idle()
        val view = rate.view!!
        assertEquals(View.GONE, view.findViewById<View>(R.id.tvDialogDesc).visibility)
        view.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        // tvRight reports the rating but leaves the dialog added, while tvLeft reports it and
        // dismisses.
        view.findViewById<View>(R.id.tvRight).performClick()
        assertTrue(rate.isAdded)
        view.findViewById<View>(R.id.tvLeft).performClick()
        idle()
        // Ratings come through as floats, so 4f reads as 4.0.
        assertEquals(listOf("confirm", "right 4.0", "left 4.0"), calls)
        assertFalse(rate.isAdded)
    }
}

/*
 * Runs the VIP purchase page: it reads remote config, loads product details through the Billing
 * singleton, and turns each plan's buttons into payment launches. A click goes through
 * payInterceptor, which may first show a detail or method sheet, and then to pay, which records
 * payType and productId before starting Google billing or the tordaRia path. A completed purchase
 * result reaches uploadWhenPay, which posts the purchase JSON to api/onpay and stores the returned
 * check_token. PayHandler then polls api/paystatus every 1.5 seconds while the page is resumed. An
 * order_status of 2 leads to api/info, which stores the user's level. The single loading dialog is
 * shown and hidden only through displayDialog and dismissLoadingDialog.
 */
package com.github.shadowsocks

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat

import com.alibaba.android.arouter.facade.annotation.Route
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.github.shadowsocks.admob.AdUtil
import com.github.shadowsocks.admob.RewardAdListener
import com.github.shadowsocks.dialog.OrderIllegalDialog
import com.github.shadowsocks.dialog.PurchaseBottomSheetDialog
import com.github.shadowsocks.dialog.PurchaseMethodBottomSheetDialog
import com.github.shadowsocks.dialog.UploadPayDialog
import com.github.shadowsocks.http.NetworkManager
import com.github.shadowsocks.http.handler.JSONResponseHandler
import com.github.shadowsocks.module.OnlineConfigModel
import com.github.shadowsocks.pay.Billing
import com.github.shadowsocks.pay.BrickService
import com.github.shadowsocks.pay.Security
import com.github.shadowsocks.statistics.StatEx
import com.github.shadowsocks.utils.Lg
import com.github.shadowsocks.utils.Preferences
import com.github.shadowsocks.utils.Router
import com.github.shadowsocks.utils.SystemUtils
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.material.appbar.MaterialToolbar
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import java.math.RoundingMode
import java.text.DecimalFormat
import java.util.HashMap

import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

import vpn.free.unblock.secure.flixvpn.proxy.R

/**
 * Registered with ARouter under the path "/ver/pay". It listens for clicks on the close, login and
 * reward views, and for focus changes so that plan tiles scale up while focused.
 */
@Route(path = "/ver/pay")
class PayActivity : AppCompatActivity(), View.OnClickListener, View.OnFocusChangeListener {

    /**
     * One UploadPayDialog reused for every progress message. displayDialog shows it, and
     * dismissLoadingDialog hides it.
     */
    private var loading: UploadPayDialog? = null
    /**
     * Filled from the check_token field of the api/onpay reply. While it is null, PayHandler skips
     * the status request and does not reschedule.
     */
    private var checkToken: String? = null
    /**
     * Holds either "google" or "paywall", as set by the last pay() call. It is sent as pay_type to
     * api/onpay, and isTordaRia reads it to decide whether uploads skip the local order check and
     * whether activity results go to Billing.
     */
    private var payType: String = "google"
    /**
     * SKU of the last pay() call. onActivityResult passes it to Billing for the paywall result.
     */
    private var productId: String = ""
    /**
     * Parsed remote config. While it is null, every getter below returns its default.
     */
    private var onlinConfig: OnlineConfigModel? = null
    /**
     * Created in onCreate. Each queued PAY_STATUS_CHECK message on it triggers one api/paystatus
     * request.
     */
    private var payHandler: PayHandler? = null
    /**
     * The plan the user last tapped. The USER_CANCELED branch reuses it to retry with another
     * method, and does nothing if it is still null.
     */
    private var payItem: SkuDetails? = null
    /**
     * True between onResume and onPause. Poll callbacks check it and stop the polling chain once
     * it is false.
     */
    private var isResume = false

    /**
     * A non-null value makes payInterceptor skip opening another method sheet. Only that sheet's
     * onCancel sets it back to null.
     */
    var purchaseMethodDialog: PurchaseMethodBottomSheetDialog? = null
    /**
     * Same guard for the detail sheet used by purchase flow 2. It is cleared only in that sheet's
     * onCancel.
     */
    var purchaseDetailDialog: PurchaseBottomSheetDialog? = null


    /**
     * Order matters here: the config must be applied before billing is attached, and loading and
     * payHandler must exist before attachBilling can show progress or start polling.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay)
        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.elevation = 0f

        findViewById<View>(R.id.imgClose).setOnClickListener(this)
        findViewById<View>(R.id.imgLogin).setOnClickListener(this)
        findViewById<View>(R.id.llWatchReward).setOnClickListener(this)

        // Must be assigned before attachBilling, whose displayDialog call uses it. With a null
        // dialog, the ?. calls would just show nothing.
        loading = UploadPayDialog.instance()

        onlineConfig()

        // from_page may be absent. In that case null is passed along to the page-created event.
        val from = intent.getStringExtra("from_page")
        StatEx.logPageCreated(this, "VIEWS_VIP_BUY_PAGE", "VIEWS_VIP_BUY_PAGE_WITH_FROM", from)

        payHandler = PayHandler(this)

        attachBilling()

        startService(Intent(this, BrickService::class.java))

        // A tap on this tile only scales it up through zoomOut. Nothing scales it back unless its
        // focus changes.
        findViewById<FrameLayout>(R.id.flSvPercent).setOnClickListener {
            zoomOut(it)
        }
    }

    /**
     * Shows the product-list progress text, attaches Google billing, and registers two listeners.
     * The SKU listener hides the dialog in both outcomes and hands a successful map to
     * updatePurchaseItem. The purchase listener handles each billing result code.
     */
    private fun attachBilling() {
        displayDialog(getString(R.string.txt_update_product_list))
        // The !! throws a NullPointerException if Billing has no instance.
        Billing.getInstance()!!.run {
            attachGooglePay(application)
            setOnQuerySkuDetailsListener(object : Billing.QuerySkuDetailsListener {
                override fun onSuccess(map: HashMap<String, SkuDetails>) {
                    Lg.d("queryAllProductqueryAllProduct map success")
                    StatEx.onEvent(this@PayActivity, "PRODUCT_LIST_LOADED_WITH_STATUS", "success")
                    dismissLoadingDialog()
                    updatePurchaseItem(map)
                }

                override fun onFailure(code: Int, msg: String) {
                    Lg.d("queryAllProductqueryAllProduct list onFailure")
                    dismissLoadingDialog()
                    StatEx.onEvent(this@PayActivity, "PRODUCT_LIST_LOADED_WITH_STATUS", "code: $code, $msg")
                }
            })

            setOnPurchaseListener(object : Billing.OnPurchaseListener {
                override fun onPurchaseResult(code: Int, purchase: Purchase?, msg: String) {
                    // OK and ITEM_ALREADY_OWNED both upload the purchase so the server can verify
                    // it, and USER_CANCELED may offer another method. 4387 shows the connecting
                    // text and 4388 is only logged. Any other code hides the dialogs and shows a
                    // toast of the form "code: msg".
                    when (code) {
                        BillingResponseCode.OK -> {
                            Lg.d("BILLING_OK")
                            debugToast("BILLING_OK")
                            // orderId is null when purchase is null. msg is the text uploaded as
                            // the request body.
                            uploadWhenPay(purchase?.orderId, msg)

                            StatEx.onEvent(this@PayActivity, "IN_APP_PAY_SUCCESS_ACT_PAY")
                            StatEx.onEvent(this@PayActivity, "TOTAL_IN_APP_PAY_SUCCESS")

                            // Builds SkuDetails from the purchase JSON only for the purchase stat.
                            // Any parse exception is swallowed so that logging cannot interrupt
                            // the success path.
                            try {
                                SkuDetails(purchase?.originalJson).run {
                                    StatEx.logPurchase(this, true)
                                }
                            } catch (e: Exception) {
                            }
                        }
                        BillingResponseCode.USER_CANCELED -> {
                            dismissLoadingDialog()

                            // When remote config turns this on, the method sheet reopens after a
                            // cancel. Method 0 retries with Google billing for payItem, and any
                            // other method uses paywall.
                            if (getMorePayMethod()) {
                                PurchaseMethodBottomSheetDialog.instance?.run {
                                    setOnMethodListener(object : PurchaseMethodBottomSheetDialog.MethodListener {
                                        override fun onCancel() {

                                        }

                                        override fun onMethod(method: Int) {
                                            when (method) {
                                                0 -> {
                                                    payItem?.let { pay(it, "google") }
                                                }
                                                else -> {
                                                    payItem?.let { pay(it, "paywall") }
                                                }
                                            }
                                        }
                                    })
                                    display(supportFragmentManager)
                                }
                            }

                            StatEx.onEvent(this@PayActivity, "IN_APP_PAY_CANCEL_ACT_PAY")
                            StatEx.onEvent(this@PayActivity, "TOTAL_IN_APP_PAY_CANCEL")
                        }
                        BillingResponseCode.ITEM_ALREADY_OWNED -> {
                            Lg.d("IAB_PURCHASE_ALREADY_PAYED")
                            debugToast("IAB_PURCHASE_ALREADY_PAYED")
                            uploadWhenPay(purchase?.orderId, msg)
                        }
                        4387 -> {
                            displayDialog(getString(R.string.txt_connecting))
                        }
                        4388 -> {
                            Lg.d("IAB_BILLING_CONSUME_FINISH")
                        }
                        else -> {
                            // Any other code ends the attempt with a toast. The failure stats are
                            // best effort, and any exception from them is ignored.
                            dismissLoadingDialog()
                            Toast.makeText(this@PayActivity, "$code: $msg", Toast.LENGTH_SHORT).show()
                            try {
                                val item = SkuDetails(purchase?.originalJson)
                                StatEx.logPurchase(purchase?.originalJson, false)
                                StatEx.logAppsFlyerPurchase(this@PayActivity, item, msg, false)
                            } catch (e: Exception) {
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Reads the "setting_init" remote-config string. When it is present, it is parsed into
     * onlinConfig and then used for the icon row's visibility and the save-percent label.
     */
    private fun onlineConfig() {
        val json = FirebaseRemoteConfig.getInstance()?.getString("setting_init")
        if (json != null) {
            onlinConfig = OnlineConfigModel(json)

            val visibility = if (getPurchaseIconSwitch()) View.VISIBLE else View.GONE
            findViewById<LinearLayout>(R.id.llNetflixAndTorrent).visibility = visibility
            findViewById<TextView>(R.id.tvNetflix).isSelected = true
            findViewById<TextView>(R.id.tvTorrent).isSelected = true
            // The percent string, which is "70" when the config field is null, is inserted into
            // R.string.save_percent with String.format.
            findViewById<TextView>(R.id.tvSavePercent).text = String.format(getString(R.string.save_percent), getPurchaseSavePercent())
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so hidden method tiles keep their space in the layout.
     */
    private fun morePayMethodVisible(view: View) {
        if (isMorePayMethodVisible()) view.visibility = View.VISIBLE
        else view.visibility = View.INVISIBLE
    }

    /**
     * True only when the last pay() call used "paywall".
     */
    private fun isTordaRia(): Boolean = payType == "paywall"

    /**
     * payInterceptor handles the values 0, 1 and 2. With no config the value is 0, which means pay
     * immediately.
     */
    private fun getPurchaseFlow(): Int {
        return onlinConfig?.purchaseFlow ?: 0
    }

    private fun getPurchaseIconSwitch(): Boolean {
        return onlinConfig?.purchaseIconSwitch ?: false
    }

    private fun isMorePayMethodVisible(): Boolean {
        return onlinConfig?.otherPayMethodVisible ?: false
    }

    /**
     * Read by the USER_CANCELED branch in attachBilling. It is false without config.
     */
    fun getMorePayMethod(): Boolean {
        return onlinConfig?.purchaseCancelmorePayMethod ?: false
    }

    private fun getPurchaseSavePercent(): String {
        return onlinConfig?.purchaseSavePercent ?: "70"
    }

    /**
     * Closes the loading dialog and both purchase sheets, each in its own try block so that one
     * failure does not stop the others. dismissAllowingStateLoss also works after the state has
     * been saved.
     */
    fun dismissLoadingDialog() {
        try {
            loading?.dismissAllowingStateLoss()
        } catch (e: Exception) {

        }
        try {
            purchaseDetailDialog?.dismissAllowingStateLoss()
        } catch (e: Exception) {
        }
        try {
            purchaseMethodDialog?.dismissAllowingStateLoss()
        } catch (e: Exception) {
        }
    }

    /**
     * Always closes every dialog first, including an open purchase sheet, so only one dialog is
     * visible. A null or empty message uses the dialog's display method that takes no text.
     */
    fun displayDialog(msg: String) {
        dismissLoadingDialog()

        try {
            if (TextUtils.isEmpty(msg))
                loading?.display(supportFragmentManager)
            else
                loading?.display(msg, supportFragmentManager)
        } catch (e: Exception) {
        }
    }

    /**
     * Starts the page timing that onStop ends.
     */
    override fun onStart() {
        super.onStart()

        StatEx.onPageStart(this, "VIEWS_VIP_BUY_PAGE")
    }

    override fun onStop() {
        super.onStop()

        StatEx.onPageEnd(this, "VIEWS_VIP_BUY_PAGE")
    }


    /**
     * Setting isResume to false makes the next poll callback stop the chain, and onResume does not
     * restart it.
     */
    override fun onPause() {
        super.onPause()

        isResume = false

        dismissLoadingDialog()
    }

    /**
     * The login icon is shown only to users who are not VIPs.
     */
    override fun onResume() {
        super.onResume()

        isResume = true

        if (!Preferences.getUserVip(this)) {
            findViewById<ImageView>(R.id.imgLogin).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.imgLogin).visibility = View.GONE
        }
    }

    /**
     * Fills in the per-month price and wires the buttons for each known plan key, both the in-app
     * and the "sub_" variant. Keys for unknown plans are ignored, and a null map does nothing.
     * Google buttons and the plain plan row pass "google", and every other method tile passes
     * "paywall". Each click stores payItem before calling payInterceptor.
     */
    fun updatePurchaseItem(skuDetailsList: Map<String, SkuDetails>?) {
        if (null == skuDetailsList) return

        val billing = Billing.getInstance()!!
        // priceAmountMicros is in millionths of the currency unit, so both billing types divide by
        // 1,000,000. Any other type leaves the divisor at 1.
        var times = 1.0
        when (billing.billingType) {
            BillingClient.SkuType.INAPP -> {
                times = 1000000.0
            }
            BillingClient.SkuType.SUBS -> {
                times = 1000000.0
            }
        }
        for (sku in skuDetailsList) {
            val skuId = sku.key
            val item = sku.value

            when (skuId) {
                "v1_one_month", "sub_v1_one_month" -> {
                    // Example: 4,990,000 micros divided by 1,000,000 gives 4.99, shown as "4.99
                    // USD/" followed by the month label.
                    val price = formatDecimal(item.priceAmountMicros / (times * 1.0))
                    val formatStr = "$price ${item.priceCurrencyCode}/${getString(R.string.txt_date_month)}"
                    findViewById<TextView>(R.id.tvOneMonthDesc).text = formatStr
                    findViewById<LinearLayout>(R.id.ll1).setOnClickListener {
                        payItem = item
                        StatEx.onEvent(this, "CLICKS_1MONTH_YELLOW_BUTTON")
                        payInterceptor(item, "google")
                    }
                    findViewById<FrameLayout>(R.id.flOneGooglePay).run {
                        onFocusChangeListener = this@PayActivity
                        setOnClickListener {
                            payItem = item
                            zoomOut(it)
                            StatEx.onEvent(this@PayActivity, "CLICKS_1MONTH_GOOGLEPLAY")
                            payInterceptor(item, "google")
                        }
                    }
                    findViewById<FrameLayout>(R.id.flOneVisa).run {
                        onFocusChangeListener = this@PayActivity
                        morePayMethodVisible(this)

                        setOnClickListener {
                            payItem = item
                            zoomOut(it)
                            StatEx.onEvent(this@PayActivity, "CLICKS_1MONTH_VISA")
                            payInterceptor(item, "paywall")
                        }
                    }
                    findViewById<FrameLayout>(R.id.flOneMaster).run {
                        onFocusChangeListener = this@PayActivity
                        morePayMethodVisible(this)

                        setOnClickListener {
                            payItem = item
                            zoomOut(it)
                            StatEx.onEvent(this@PayActivity, "CLICKS_1MONTH_MASTER")
                            payInterceptor(item, "paywall")
                        }
                    }
                    findViewById<FrameLayout>(R.id.flOnePayPal).run {
                        onFocusChangeListener = this@PayActivity
                        morePayMethodVisible(this)

                        setOnClickListener {
                            payItem = item
                            zoomOut(it)
                            StatEx.onEvent(this@PayActivity, "CLICKS_1MONTH_PAYPAL")
                            payInterceptor(item, "paywall")
                        }
                    }
                    findViewById<FrameLayout>(R.id.flOneBitcoin).run {
                        onFocusChangeListener = this@PayActivity
                        morePayMethodVisible(this)

                        setOnClickListener {
                            payItem = item
                            zoomOut(it)
                            StatEx.onEvent(this@PayActivity, "CLICKS_1MONTH_BITCOIN")
                            payInterceptor(item, "paywall")
                        }
                    }
                    // The "more" tile gets no focus listener and no zoom, unlike the other tiles.
                    findViewById<FrameLayout>(R.id.flOneMore).run {
                        morePayMethodVisible(this)

                        setOnClickListener {
                            payItem = item
                            StatEx.onEvent(this@PayActivity, "CLICKS_1MONTH_MORE_OPTIONS")
                            payInterceptor(item, "paywall")
                        }
                    }
                }
                "v1_six_months", "sub_v1_six_months" -> {
                    // Shows the price per month. For example, 29,990,000 micros divided by (6 ×
                    // 1,000,000) is 4.99833…, which formatDecimal truncates to "4.99".
                    val price = formatDecimal(item.priceAmountMicros / (6 * times))
                    val formatStr = "$price ${item.priceCurrencyCode}/${getString(R.string.txt_date_month)}"
                    findViewById<TextView>(R.id.tv6MonthDesc).text = formatStr
                    findViewById<LinearLayout>(R.id.ll6).setOnClickListener {
                        payItem = item
                        StatEx.onEvent(this, "CLICKS_6MONTHS_YELLOW_BUTTON")
                        payInterceptor(item, "google")
                    }
                    findViewById<FrameLayout>(R.id.fl6GooglePay).run {
                        onFocusChangeListener = this@PayActivity
                        setOnClickListener {
                            payItem = item
                            zoomOut(it)
                            StatEx.onEvent(this@PayActivity, "CLICKS_6MONTHS_GOOGLEPLAY")
                            payInterceptor(item, "google")
                        }
                    }
                    findViewById<FrameLayout>(R.id.fl6Visa).run {
                        onFocusChangeListener = this@PayActivity
                        morePayMethodVisible(this)

                        setOnClickListener {
                            payItem = item
                            zoomOut(it)
                            StatEx.onEvent(this@PayActivity, "CLICKS_6MONTHS_VISA")
                            payInterceptor(item, "paywall")
                        }
                    }
                    findViewById<FrameLayout>(R.id.fl6Master).run {
                        onFocusChangeListener = this@PayActivity
                        morePayMethodVisible(this)

                        setOnClickListener {
                            payItem = item
                            zoomOut(it)
                            StatEx.onEvent(this@PayActivity, "CLICKS_6MONTHS_MASTER")
                            payInterceptor(item, "paywall")
                        }
                    }
                    findViewById<FrameLayout>(R.id.fl6PayPal).run {
                        onFocusChangeListener = this@PayActivity
                        morePayMethodVisible(this)

                        setOnClickListener {
                            payItem = item
                            zoomOut(it)
                            StatEx.onEvent(this@PayActivity, "CLICKS_6MONTHS_PAYPAL")
                            payInterceptor(item, "paywall")
                        }
                    }
                    findViewById<FrameLayout>(R.id.fl6Bitcoin).run {
                        onFocusChangeListener = this@PayActivity
                        morePayMethodVisible(this)

                        setOnClickListener {
                            payItem = item
                            zoomOut(it)
                            StatEx.onEvent(this@PayActivity, "CLICKS_6MONTHS_BITCOIN")
                            payInterceptor(item, "paywall")
                        }
                    }
                    findViewById<FrameLayout>(R.id.fl6More).run {
                        morePayMethodVisible(this)

                        setOnClickListener {
                            payItem = item
                            StatEx.onEvent(this@PayActivity, "CLICKS_6MONTHS_MORE_OPTIONS")
                            payInterceptor(item, "paywall")
                        }
                    }
                }
                "v1_twelve_months", "sub_v1_twelve_months" -> {
                    // Example: 59,990,000 micros divided by (12 × 1,000,000) is 4.99916…, which is
                    // truncated to "4.99".
                    val price = formatDecimal(item.priceAmountMicros / (12 * times))
                    val formatStr = "$price ${item.priceCurrencyCode}/${getString(R.string.txt_date_month)}"
                    findViewById<TextView>(R.id.tv12MonthDesc).text = formatStr
                    findViewById<LinearLayout>(R.id.ll12).setOnClickListener {
                        payItem = item
                        StatEx.onEvent(this, "CLICKS_12MONTHS_YELLOW_BUTTON")
                        payInterceptor(item, "google")
                    }
                    findViewById<FrameLayout>(R.id.fl12GooglePay).run {
                        onFocusChangeListener = this@PayActivity
                        setOnClickListener {
                            payItem = item
                            zoomOut(it)
                            StatEx.onEvent(this@PayActivity, "CLICKS_12MONTHS_GOOGLEPLAY")
                            payInterceptor(item, "google")
                        }
                    }
                    findViewById<FrameLayout>(R.id.fl12Visa).run {
                        onFocusChangeListener = this@PayActivity
                        morePayMethodVisible(this)

                        setOnClickListener {
                            payItem = item
                            zoomOut(it)
                            StatEx.onEvent(this@PayActivity, "CLICKS_12MONTHS_VISA")
                            payInterceptor(item, "paywall")
                        }
                    }
                    findViewById<FrameLayout>(R.id.fl12Master).run {
                        onFocusChangeListener = this@PayActivity
                        morePayMethodVisible(this)

                        setOnClickListener {
                            payItem = item
                            zoomOut(it)
                            StatEx.onEvent(this@PayActivity, "CLICKS_12MONTHS_MASTER")
                            payInterceptor(item, "paywall")
                        }
                    }
                    findViewById<FrameLayout>(R.id.fl12PayPal).run {
                        onFocusChangeListener = this@PayActivity
                        morePayMethodVisible(this)

                        setOnClickListener {
                            payItem = item
                            zoomOut(it)
                            StatEx.onEvent(this@PayActivity, "CLICKS_12MONTHS_PAYPAL")
                            payInterceptor(item, "paywall")
                        }
                    }
                    findViewById<FrameLayout>(R.id.fl12Bitcoin).run {
                        onFocusChangeListener = this@PayActivity
                        morePayMethodVisible(this)

                        setOnClickListener {
                            payItem = item
                            zoomOut(it)
                            StatEx.onEvent(this@PayActivity, "CLICKS_12MONTHS_BITCOIN")
                            payInterceptor(item, "paywall")
                        }
                    }
                    findViewById<FrameLayout>(R.id.fl12More).run {
                        morePayMethodVisible(this)

                        setOnClickListener {
                            payItem = item
                            StatEx.onEvent(this@PayActivity, "CLICKS_12MONTHS_MORE_OPTIONS")
                            payInterceptor(item, "paywall")
                        }
                    }
                }
            }
        }
    }


    /**
     * Always shows two decimals and at least one integer digit, and RoundingMode.DOWN truncates
     * instead of rounding: 4.999 gives "4.99" and 0.5 gives "0.50". DecimalFormat uses the default
     * locale, so the decimal separator can be a comma.
     */
    private fun formatDecimal(value: Double): String {
        return DecimalFormat("#0.00").run {
            roundingMode = RoundingMode.DOWN
            format(value)
        }
    }

    /**
     * Sets the result code before the default back handling, so the caller gets 12292 both here
     * and from the close button.
     */
    override fun onBackPressed() {
        finishThis()
        super.onBackPressed()
    }

    private fun finishThis() {
        setResult(12292)
        finish()
    }

    /**
     * Reward ad callbacks only log and grant nothing on this page. The login icon opens the login
     * page with request code 2904.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.imgClose -> finishThis()
            R.id.llWatchReward -> {
                AdUtil.getInstance()!!.run {
                    displayRewardedAd(this@PayActivity, "ca-app-pub-3940256099942544/5224354917", object : RewardAdListener {
                        override fun onRewardedAdOpened(adName: String) {
                            super.onRewardedAdOpened(adName)
                        }

                        override fun onReward(adName: String, rewardItem: RewardItem) {
                            super.onReward(adName, rewardItem)

                            Lg.d("onReward...")
                        }

                        override fun onRewardedAdFailedToShow(error: Int) {
                            super.onRewardedAdFailedToShow(error)
                            Lg.d("onRewardedAdFailedToShow $error...")
                        }

                        override fun onRewardedAdClosed(adName: String) {
                            super.onRewardedAdClosed(adName)
                            Lg.d("onRewardedAdClosed $adName...")
                        }
                    })
                }
            }
            R.id.imgLogin -> {
                Router.openLoginPage(this, 2904)
                StatEx.onEvent(this, "ACT_PAY_TO_LOGIN_BTN_CLICK")
            }
        }
    }


    /**
     * Parses msg as JSON. If its orderId starts with "GPA.", it sends an event whose name is the
     * orderId parameter. Nothing is sent when orderId is null, and malformed JSON is ignored.
     */
    private fun logGPAStylePurchaseEvent(orderId: String?, msg: String) {
        if (orderId != null && msg != null) {
            try {
                val json = JSONObject(msg)
                val tempOrderId = json.optString("orderId")
                if (tempOrderId != null && tempOrderId.startsWith("GPA.")) {
                    StatEx.onEvent(this, orderId)
                }
            } catch (e: Exception) {

            }
        }
    }

    /**
     * Posts the raw purchase JSON as text/plain to api/onpay, with pay_type taken from the current
     * payType. On success it stores check_token and starts polling, and on failure it hides the
     * dialogs and shows the error message.
     */
    fun uploadWhenPay(orderId: String?, msg: String) {
        displayDialog(getString(R.string.txt_verifying))

        debugToast(msg)

        val mediaType = MediaType.parse("text/plain; charset=utf-8")
        val body = RequestBody.create(mediaType, msg)

        Lg.d(msg)

        logGPAStylePurchaseEvent(orderId, msg)

        // Paywall orders skip Security.isOrderLegal because the payType check comes first. Google
        // orders that fail the check never reach the server and show OrderIllegalDialog instead.
        if (isTordaRia() || Security.isOrderLegal(msg)) {//检查订单是否合法
            val map = HashMap<String, String>()
            map["pay_type"] = payType
            NetworkManager.getInstance().post(this, "api/onpay", body, map, object : JSONResponseHandler() {
                @SuppressLint("HardwareIds")
                override fun onFailure(code: Int, e: Throwable) {
                    Lg.d("ApiConst.PAY_STATUS $code, ${e.message}")
                    dismissLoadingDialog()
                    Toast.makeText(this@PayActivity, e.message.toString(), Toast.LENGTH_SHORT).show()
                }

                override fun onSuccess(json: JSONObject) {
                    Lg.d("$json")
                    checkToken = json.optString("check_token")
                    checkPayResult()
                }
            })
        } else {
            dismissLoadingDialog()
            OrderIllegalDialog.instance().run {
                setOnActionListener(object : OrderIllegalDialog.IDialogAction {
                    override fun onCancel() {
                    }

                    // Confirming the dialog calls Billing.joinTelegramGroup with this activity.
                    override fun onConfirm() {
                        Billing.joinTelegramGroup(this@PayActivity)
                    }
                })

                display(supportFragmentManager)
            }
        }
    }

    /**
     * Receives the api/paystatus reply. Only order_status 2 continues to api/info. Any other
     * status, or a null reply, just hides the dialog, and because nothing reschedules the check,
     * polling ends there.
     */
    fun onPaySuccess(json: JSONObject?) {
        Lg.d("ApiConst.PAY_STATUS onSuccess...")
        dismissLoadingDialog()

        json?.run {
            if (optInt("order_status") == 2) {
                StatEx.onEvent(this@PayActivity, "VERIFY_PAY_TO_FLIX_SUCCESS_ACT_PAY")
                displayDialog(this@PayActivity.getString(R.string.txt_verifying))
                NetworkManager.getInstance().post(this@PayActivity, "api/info", object : JSONResponseHandler() {
                    override fun onFailure(code: Int, e: Throwable?) {
                        Lg.d("getUserInfo onFailure $code, ${e?.message}")
                        Toast.makeText(this@PayActivity, "$code: ${e?.message}", Toast.LENGTH_LONG).show()
                        dismissLoadingDialog()
                    }

                    override fun onSuccess(json: JSONObject?) {
                        Lg.d("getUserInfo onSuccess ${json.toString()}")
                        dismissLoadingDialog()

                        json?.run {
                            // The level defaults to 0 when missing and is stored through
                            // setUserVip. Levels of 2 and above call updateUIState(true), and
                            // lower levels show the txt_order_exist toast.
                            val level = optInt("level", 0)
                            val remaining = optLong("remaining")
                            val expire = optString("expire")
                            var netflix = false

                            Lg.d("level: $level, remaining: $remaining, expire: $expire")
                            Preferences.setUserVip(this@PayActivity, level)

                            netflix = level >= 2

                            if (!netflix) {
                                Toast.makeText(this@PayActivity, this@PayActivity.getString(R.string.txt_order_exist), Toast.LENGTH_LONG).show()
                            } else {
                                updateUIState(netflix)
                            }

                            // The server list is refreshed after every successful info reply,
                            // whatever the level.
                            ServiceProvider.getInstance().requestServerList(this@PayActivity, true)
                        }
                    }
                })
            }
        }
    }

    /**
     * Switches between the order list and the after-pay tips based on the stored VIP flag. When
     * netflix is true, it opens the login page with request code 3004 and finishes with the 12292
     * result.
     */
    fun updateUIState(netflix: Boolean) {
        if (Preferences.getUserVip(this)) {
            findViewById<LinearLayout>(R.id.llOrderList).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llAfterPayTips).visibility = View.VISIBLE
            dismissLoadingDialog()
        } else {
            findViewById<LinearLayout>(R.id.llOrderList).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llAfterPayTips).visibility = View.GONE
        }

        if (netflix) {
            Router.openLoginPage(this, 3004)
            finishThis()
        }
    }

    /**
     * Chooses the step before payment from the remote purchaseFlow value. Flow 2 shows the detail
     * sheet, which calls pay on confirm. Flow 1 shows the method sheet, where methods 0, 1 and 2
     * all call pay with the same payType passed in here. Flow 0 pays at once, and any other value
     * does nothing.
     */
    fun payInterceptor(item: SkuDetails, payType: String) {
        val flow = getPurchaseFlow()
        when (flow) {
            2 -> {
                if (null == purchaseDetailDialog) {
                    // run returns the dialog so that the field keeps it. If getInstance returns
                    // null, the field stays null and nothing is shown.
                    purchaseDetailDialog = PurchaseBottomSheetDialog.getInstance()?.run {
                        init(item)
                        setOnActionListener(object : PurchaseBottomSheetDialog.ActionListener {
                            override fun onCancel() {
                                purchaseDetailDialog = null
                            }

                            override fun onConfirm() {
                                pay(item, payType)
                            }

                        })
                        display(supportFragmentManager)
                        this
                    }
                }
            }
            1 -> {
                if (null == purchaseMethodDialog) {
                    purchaseMethodDialog = PurchaseMethodBottomSheetDialog.instance?.apply {
                        setOnMethodListener(object : PurchaseMethodBottomSheetDialog.MethodListener {
                            override fun onCancel() {
                                purchaseMethodDialog = null
                            }

                            override fun onMethod(method: Int) {
                                when (method) {
                                    0 -> {
                                        pay(item, payType)
                                    }
                                    1 -> {
                                        pay(item, payType)
                                    }
                                    2 -> {
                                        pay(item, payType)
                                    }
                                }
                            }
                        })
                    }
                    purchaseMethodDialog?.display(supportFragmentManager)
                }
            }
            0 -> {
                pay(item, payType)
            }
        }
    }

    /**
     * payType and productId are stored before the network check, so they reflect the last attempt
     * even when the function returns early. Add-to-cart and click events are also logged before
     * that check. Any payType other than "google" or "paywall" only logs.
     */
    fun pay(item: SkuDetails, payType: String) {
        this.payType = payType
        productId = item.sku

        StatEx.logOnAddToCart(item)
        StatEx.onEvent(this@PayActivity, "CLICKS_ORDER_ITEM")

        if (!SystemUtils.isConnected(this)) {
            Toast.makeText(this, getString(R.string.txt_check_network), Toast.LENGTH_SHORT).show()
            return
        }

        when (payType) {
            "google" -> {
                Billing.getInstance()!!.pay(this, item)
            }
            "paywall" -> {
                StatEx.logPageCreated(this, "VIEWS_TORDARIA_SDK")
                Billing.getInstance()!!.tordaRia(this, item)
            }
        }
    }

    /**
     * Removes any pending check before posting a new one 1500 ms later, so at most one check is
     * queued at a time.
     */
    fun checkPayResult() {
        stopCheckPay()

        payHandler?.sendEmptyMessageDelayed(PayHandler.PAY_STATUS_CHECK, PayHandler.DELAY)
    }

    fun stopCheckPay() {
        payHandler?.removeMessages(PayHandler.PAY_STATUS_CHECK)
    }

    /**
     * Clears any queued check so it cannot fire after the activity is destroyed.
     */
    override fun onDestroy() {

        stopCheckPay()

        super.onDestroy()

    }

    /**
     * requestCode is not checked. While the last payType is paywall, every result, including
     * results from the login page, is forwarded to Billing along with productId.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (isTordaRia()) {
            Billing.getInstance()!!.onPaymengWallActResult(productId, resultCode, data)
        }
    }

    /**
     * Scales the view to 110% and raises translationZ to 1. zoomIn restores the scale but keeps
     * the same elevation.
     */
    fun zoomOut(view: View) {
        ViewCompat.animate(view).run {
            scaleX(1.1f)
            scaleY(1.1f)
            translationZ(1.0f)
            start()
        }
    }

    private fun zoomIn(view: View) {
        ViewCompat.animate(view).run {
            scaleX(1f)
            scaleY(1f)
            translationZ(1.0f)
            start()
        }
    }

    /**
     * Registered on the Google and paywall method tiles, so a focused tile scales up and an
     * unfocused one scales back down.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (hasFocus) {
            zoomOut(v)
        } else {
            zoomIn(v)
        }
    }

    fun debugToast(msg: String) {
    }


    companion object {

        /**
         * The no-argument Handler constructor binds to the looper of the thread that creates it,
         * here the main thread in onCreate. Each PAY_STATUS_CHECK message sends one api/paystatus
         * request with check_token in both the form body and the map. A failure reschedules the
         * check while the page is resumed, and a success hands the reply to onPaySuccess.
         */
        class PayHandler(private val payActivity: PayActivity?) : Handler() {

            companion object {
                const val PAY_STATUS_CHECK = 0x5dc
                /**
                 * Wait in milliseconds between status checks, used by checkPayResult.
                 */
                const val DELAY = 1500L
            }

            override fun handleMessage(msg: Message?) {
                super.handleMessage(msg)

                payActivity?.run {
                    msg?.run {
                        if (what == PAY_STATUS_CHECK) {
                            // Returns from handleMessage without rescheduling, so polling waits
                            // until uploadWhenPay sets a token and calls checkPayResult.
                            if (checkToken == null) return

                            val requestBody = FormBody.Builder()
                                .add("check_token", checkToken!!)
                                .build()
                            val headers = HashMap<String, String>()
                            headers["check_token"] = checkToken!!
                            NetworkManager.getInstance().post(payActivity, "api/paystatus", requestBody, headers, object : JSONResponseHandler() {

                                @SuppressLint("HardwareIds")
                                override fun onFailure(code: Int, e: Throwable?) {

                                    // Once the page is paused, a failed check is not retried, and
                                    // onResume does not restart polling.
                                    if (!isResume) return

                                    checkPayResult()
                                }

                                override fun onSuccess(json: JSONObject?) {

                                    if (!isResume) return

                                    onPaySuccess(json)
                                }
                            })
                        }
                    }
                }
            }
        }
    }
}

/*
 * Runs a free-trial subscription purchase and its server check. Tapping the accept view loads
 * products through Billing and buys one fixed SKU. The purchase result's receipt is posted to
 * "api/onpay", which returns a check_token. PayHandler then polls "api/paystatus" every 1.5 s
 * until an answer arrives, and order_status 2 leads to "api/info" to store the VIP level and route
 * the user. The flow shares checkToken, the single loading dialog and isResume, and onPause
 * cancels pending polls so callbacks that arrive after pause do nothing.
 */
package com.github.shadowsocks

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.alibaba.android.arouter.facade.annotation.Route
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.github.shadowsocks.dialog.OrderIllegalDialog
import com.github.shadowsocks.dialog.UploadPayDialog
import com.github.shadowsocks.http.NetworkManager
import com.github.shadowsocks.http.handler.JSONResponseHandler
import com.github.shadowsocks.module.OnlineConfigModel
import com.github.shadowsocks.pay.Billing
import com.github.shadowsocks.pay.Security
import com.github.shadowsocks.statistics.StatEx
import com.github.shadowsocks.utils.Lg
import com.github.shadowsocks.utils.Preferences
import com.github.shadowsocks.utils.Router
import com.github.shadowsocks.utils.SystemUtils
import com.google.android.material.appbar.MaterialToolbar
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import java.util.HashMap

import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

import vpn.free.unblock.secure.flixvpn.proxy.R

@Route(path = "/app/free_trail")
class FreeTrailActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Filled from the "api/onpay" response, then sent by every status poll both as a form field
     * and as a header; while it is null, a poll tick does nothing.
     */
    var checkToken: String? = null
    private var onlinConfig: OnlineConfigModel? = null

    /**
     * Created in onCreate; each message with what == 500 is one poll tick.
     */
    private var payHandler: PayHandler? = null
    /**
     * True only between onResume and onPause, and status callbacks check it so a late response
     * cannot reopen dialogs or restart polling on a paused screen.
     */
    var isResume = false

    companion object {
        /**
         * Turns each 500 message into one status request; a failed request queues the next tick
         * through checkPayResult, so polling repeats every 1500 ms until a success arrives or the
         * activity pauses.
         */
        class PayHandler(private val payActivity: FreeTrailActivity?) : Handler() {
            override fun handleMessage(msg: Message?) {
                super.handleMessage(msg)
                if (payActivity == null || msg == null) return
                if (msg.what == 500) {
                    if (payActivity.checkToken == null) return
                    val params = FormBody.Builder()
                            .add("check_token", payActivity.checkToken!!).build()
                    val headers = HashMap<String, String>()
                    headers["check_token"] = payActivity.checkToken!!
                    NetworkManager.getInstance().post(payActivity, "api/paystatus", params, headers, object : JSONResponseHandler() {
                        @SuppressLint("HardwareIds")
                        override fun onFailure(code: Int, error: Throwable?) {
                            if (!payActivity.isResume) {
                                return
                            }

                            // Retry: a network or server failure schedules another check 1.5 s
                            // later instead of ending the flow.
                            payActivity.checkPayResult()
                        }

                        override fun onSuccess(data: JSONObject?) {
                            if (!payActivity.isResume) {
                                return
                            }
                            // A success ends polling here; whether the flow goes on is decided by
                            // order_status in onPaySuccess.
                            payActivity.onPaySuccess(data)
                        }
                    })
                }
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_free_trail)

        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // One dialog instance is made here and reused by displayDialog and dismissLoadingDialog
        // for every loading state on this screen.
        loading = UploadPayDialog.instance()
        payHandler = PayHandler(this)

        findViewById<ImageView>(R.id.imgClose).setOnClickListener(this)
        findViewById<TextView>(R.id.tvFreeTrail).setOnClickListener(this)

        onlineConfig()

        StatEx.logPageCreated(this, "VIEWS_FREE_TRAIL_PAGE")
    }

    /**
     * Back opens the main route rather than just closing, the same as the close icon.
     */
    override fun onBackPressed() {
        jumpToMain()
    }

    override fun onResume() {
        super.onResume()
        isResume = true
    }

    override fun onPause() {
        // Pending ticks are removed before isResume turns false, so nothing new is posted while
        // paused; a request already in flight is dropped by its isResume check.
        stopCheckPay()
        super.onPause()
        isResume = false
        dismissLoadingDialog()
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.imgClose -> {
                StatEx.onEvent(this, "CLICK_FREE_TRAIL_CLOSE")
                jumpToMain()
            }
            R.id.tvFreeTrail -> {
                StatEx.onEvent(this, "CLICK_FREE_TRAIL_ACCEPT")
                attachBilling()
            }
        }
    }

    fun jumpToMain() {
        Router.open(this, "/app/main")
        finish()
    }

    /**
     * Starts the billing flow only with a connection; otherwise the user just gets a network toast
     * and no purchase starts.
     */
    fun pay(skuDetails: SkuDetails) {
        debugToast("${skuDetails.sku}")
        StatEx.logOnAddToCart(skuDetails)
        if (SystemUtils.isConnected(this)) {
            Billing.instance!!.pay(this, skuDetails)
        } else {
            Toast.makeText(this, getString(R.string.txt_check_network), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Listeners are registered on each tap of the accept view, and the loading dialog stays up
     * until the SKU query answers either way.
     */
    private fun attachBilling() {
        displayDialog(getString(R.string.txt_update_product_list))
        Billing.instance!!.let { bill ->
            bill.attachGooglePay(application)
            bill.setOnQuerySkuDetailsListener(object : Billing.QuerySkuDetailsListener {
                override fun onSuccess(map: HashMap<String, SkuDetails>) {
                    Lg.d("queryAllProductqueryAllProduct map success")
                    dismissLoadingDialog()
                    // Only this one SKU key is bought; if the query map lacks it, no purchase
                    // starts and the dialog is already closed.
                    map["sub_v1_one_month_3dayfree"]?.let {
                        pay(it)
                    } ?: debugToast("no product id found .")

                }

                override fun onFailure(code: Int, msg: String) {
                    Lg.d("queryAllProductqueryAllProduct list onFailure")
                    dismissLoadingDialog()
                }

            })

            bill.setOnPurchaseListener(object : Billing.OnPurchaseListener {
                override fun onPurchaseResult(code: Int, purchase: Purchase?, msg: String) {
                    // Result codes: 0 uploads and logs success, 1 is a cancel, 7 (logged as
                    // already paid) also uploads so the server can verify the existing order, 4388
                    // is only logged, and any other code shows "code: msg".
                    when (code) {
                        0 -> {
                            Lg.d("IAB_PURCHASE_BILLING_OK")
                            // The msg string from the billing result is what gets uploaded as the
                            // receipt body.
                            uploadWhenPay(purchase?.orderId, msg)
                            StatEx.onEvent(this@FreeTrailActivity, "IN_APP_PAY_SUCCESS_ACT_FREE_TRAIL")
                            StatEx.onEvent(this@FreeTrailActivity, "TOTAL_IN_APP_PAY_SUCCESS")
                            // Building SkuDetails from purchase JSON can throw on bad input; the
                            // catch keeps analytics errors from interrupting the upload already
                            // started.
                            try {
                                val skuDetails = SkuDetails(purchase?.originalJson)
                                StatEx.logPurchase(skuDetails, true)
                            } catch (e: Exception) {
                            }
                        }
                        1 -> {
                            dismissLoadingDialog()
                            StatEx.onEvent(this@FreeTrailActivity, "IN_APP_PAY_CANCEL_ACT_FREE_TRAIL")
                            StatEx.onEvent(this@FreeTrailActivity, "TOTAL_IN_APP_PAY_CANCEL")
                        }
                        7 -> {
                            Lg.d("IAB_PURCHASE_ALREADY_PAYED")
                            debugToast("IAB_PURCHASE_ALREADY_PAYED")
                            uploadWhenPay(purchase?.orderId, msg)
                        }
                        4387 -> {
                        }
                        4388 -> {
                            Lg.d("IAB_BILLING_CONSUME_FINISH")
                        }
                        else -> {
                            dismissLoadingDialog()
                            Toast.makeText(this@FreeTrailActivity, "$code: $msg", Toast.LENGTH_SHORT).show()
                            try {
                                val skuDetails = SkuDetails(purchase?.originalJson)
                                StatEx.logPurchase(purchase?.originalJson, false)
                                StatEx.logAppsFlyerPurchase(this@FreeTrailActivity, skuDetails, msg, false)
                            } catch (e: Exception) {
                            }
                        }
                    }
                }

            })
        }
    }

    private var loading: UploadPayDialog? = null

    /**
     * Exceptions from dismissing are ignored, so every callback and onPause can call this whether
     * or not the dialog is showing.
     */
    fun dismissLoadingDialog() {
        try {
            loading?.dismissAllowingStateLoss()
        } catch (e: Exception) {
        }
    }

    /**
     * Dismisses first so the shared instance is never shown twice; an empty message uses the
     * dialog's default text.
     */
    private fun displayDialog(msg: String) {
        dismissLoadingDialog()
        try {
            if (TextUtils.isEmpty(msg)) {
                loading?.display(supportFragmentManager)
            } else {
                loading?.display(msg, supportFragmentManager)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Returns at once, with no dialog, when either value is null or empty. Security.isOrderLegal
     * decides the path: a legal receipt is posted as text/plain to "api/onpay", otherwise
     * OrderIllegalDialog is shown, whose confirm calls Billing.joinTelegramGroup.
     */
    fun uploadWhenPay(orderId: String?, receipt: String?) {
        if (orderId.isNullOrEmpty() || receipt.isNullOrEmpty()) return
        displayDialog(getString(R.string.txt_verifying))

        debugToast("$receipt")
        val MEDIA_PNG = MediaType.parse("text/plain; charset=utf-8")
        val body = RequestBody.create(MEDIA_PNG, receipt)
        Lg.d("$receipt")
        if (Security.isOrderLegal(receipt)) {
            NetworkManager.getInstance().post(this, "api/onpay", body, object : JSONResponseHandler() {
                @SuppressLint("HardwareIds")
                override fun onFailure(code: Int, error: Throwable) {
                    Lg.d("ApiConst.PAY_STATUS $code, ${error.message}")
                    dismissLoadingDialog()
                    Toast.makeText(this@FreeTrailActivity, error.message.toString(), Toast.LENGTH_SHORT).show()
                }

                override fun onSuccess(response: JSONObject) {
                    // Every later status poll sends this token; checkPayResult sends the first one
                    // 1.5 s from now.
                    checkToken = response.optString("check_token")
                    checkPayResult()
                }
            })

        } else {
            dismissLoadingDialog()
            val dialog = OrderIllegalDialog.instance()
            dialog.setOnActionListener(object : OrderIllegalDialog.IDialogAction {
                override fun onConfirm() {
                    Billing.joinTelegramGroup(this@FreeTrailActivity)
                }

                override fun onCancel() {}
            })
            dialog.display(supportFragmentManager)
        }
    }

    /**
     * Clearing before queuing keeps at most one tick pending: two calls 1 s apart leave a single
     * tick, due 1.5 s after the second call.
     */
    fun checkPayResult() {
        stopCheckPay()
        payHandler?.sendEmptyMessageDelayed(500, 1500L)
    }

    private fun stopCheckPay() {
        payHandler?.removeMessages(500)
    }

    /**
     * Only order_status 2 goes further; any other value, including a missing field (read as 0),
     * just closes the dialog and ends the flow with no further poll.
     */
    fun onPaySuccess(data: JSONObject?) {
        Lg.d("ApiConst.PAY_STATUS onSuccess...")
        dismissLoadingDialog()
        if (data == null) return
        val order_status = data.optInt("order_status")
        if (order_status == 2) {

            StatEx.onEvent(this, "VERIFY_PAY_TO_FLIX_SUCCESS_ACT_FREE_TRAIL")

            displayDialog(getString(R.string.txt_verifying))
            NetworkManager.getInstance().post(this, "api/info", object : JSONResponseHandler() {
                override fun onFailure(code: Int, error: Throwable?) {
                    Lg.d("getUserInfo onFailure $code, ${error?.message}")
                    Toast.makeText(this@FreeTrailActivity, "$code: ${error?.message}", Toast.LENGTH_LONG).show()
                    dismissLoadingDialog()
                }

                override fun onSuccess(userInfo: JSONObject?) {
                    Lg.d("getUserInfo onSuccess ${userInfo?.toString()}")
                    dismissLoadingDialog()
                    userInfo?.let {
                        // The level defaults to 0 and is stored in every case. Below 2 the user
                        // sees "order exists"; at 2 or above the main screen opens, then the login
                        // page with request code 3004.
                        val vipLevel = userInfo.optInt("level", 0)
                        val remaining = userInfo.optLong("remaining")
                        val expire = userInfo.optString("expire")
                        Lg.d("level: $vipLevel, remaining: $remaining, expire: $expire")
                        Preferences.setUserVip(this@FreeTrailActivity, vipLevel)
                        if (vipLevel < 2) {
                            Toast.makeText(this@FreeTrailActivity, getString(R.string.txt_order_exist), Toast.LENGTH_LONG).show()
                        } else {
                            jumpToMain()
                            Router.openLoginPage(this@FreeTrailActivity, 3004)
                            finish()
                        }
                    }
                    // The server list is refreshed after any successful info response, even when
                    // userInfo is null.
                    ServiceProvider.getInstance().requestServerList(this@FreeTrailActivity, true)
                }
            })
        }
    }

    /**
     * Parses the "setting_init" remote config value; the torrent and Netflix rows are shown only
     * when its purchaseIconSwitch is true, and hidden otherwise.
     */
    private fun onlineConfig() {
        val onlineConfig = FirebaseRemoteConfig.getInstance()
        val parameterValue = onlineConfig?.getString("setting_init")
        if (parameterValue != null) {
            this.onlinConfig = OnlineConfigModel(parameterValue)
            //显示部分隐藏功能
            val visibility = if (purchaseIconSwitch) View.VISIBLE else View.GONE
            findViewById<LinearLayout>(R.id.llTorrent).visibility = visibility
            findViewById<LinearLayout>(R.id.llNetflix).visibility = visibility
        }
    }

    /**
     * False whenever no config model has been parsed yet.
     */
    private val purchaseIconSwitch: Boolean get() = onlinConfig?.purchaseIconSwitch == true


    fun debugToast(msg: String?) {}
}

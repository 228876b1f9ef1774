/*
 * Wraps one Google Play BillingClient shared through a single instance. attachGooglePay connects
 * and loads the product details, and pay launches the purchase flow. Play's purchase answers come
 * back to onPurchasesUpdated, which acknowledges new purchases before reporting them. The screens
 * register one product listener and one purchase listener, and each setter replaces the previous
 * one. Every connection goes through connect, which reuses a ready client. tordaRia and
 * onPaymengWallActResult form a separate path through the payment selection screen, whose outcome
 * is turned into the same purchase-listener call.
 */
package com.github.shadowsocks.pay

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.github.shadowsocks.utils.Lg
import com.tordaria.pwunifiedsdk.core.PaymentSelectionActivity

import org.json.JSONObject

import java.util.HashMap

import vpn.free.unblock.secure.flixvpn.proxy.R

/**
 * Google Play billing (billing library 4) and the Paymentwall screen. Results reach the screens
 * through OnPurchaseListener: BillingResponseCode values, ACKNOWLEDGING while a purchase is being
 * acknowledged and ACKNOWLEDGED once that is done; on success msg is the purchase's JSON.
 */
class Billing private constructor() : PurchasesUpdatedListener, SkuDetailsResponseListener {

    companion object {
        /**
         * Codes of this class, passed in the same code argument as BillingResponseCode values so
         * the listener can tell the acknowledge steps apart.
         */
        private const val ACKNOWLEDGING = 4387
        private const val ACKNOWLEDGED = 4388
        private const val PAYWALL_REQUEST_CODE = 4389

        /**
         * Queried together as subscriptions by attachGooglePay; a SKU that Play does not return is
         * simply absent from the answered map.
         */
        private val SKUS = listOf("v1_one_month", "v1_six_months", "v1_twelve_months",
                "sub_v1_one_month", "sub_v1_six_months", "sub_v1_twelve_months", "sub_v1_one_month_3dayfree")

        @JvmField
        val instance: Billing? = Billing()

        @JvmStatic
        fun getInstance(): Billing? = instance

        @JvmStatic
        fun joinTelegramGroup(context: Context) {
            // The link comes from the string resource. NEW_TASK lets a non-activity context start
            // it, and a failure, such as no app to open the link, is ignored.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.telegram_group_url)))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(intent)
            } catch (e: Exception) {
            }
        }
    }

    interface QuerySkuDetailsListener {
        fun onSuccess(map: HashMap<String, SkuDetails>)
        fun onFailure(code: Int, msg: String)
    }

    interface OnPurchaseListener {
        fun onPurchaseResult(code: Int, purchase: Purchase?, msg: String)
    }

    val billingType = BillingClient.SkuType.SUBS

    private val mainHandler = Handler(Looper.getMainLooper())
    private var client: BillingClient? = null
    private var app: Application? = null
    private var skuListener: QuerySkuDetailsListener? = null
    private var purchaseListener: OnPurchaseListener? = null
    /**
     * Set by pay and read only when Play answers ITEM_ALREADY_OWNED, to pick the owned purchase of
     * the SKU last paid for.
     */
    private var payingSku: String? = null

    fun setOnQuerySkuDetailsListener(l: QuerySkuDetailsListener) {
        skuListener = l
    }

    fun setOnPurchaseListener(l: OnPurchaseListener) {
        purchaseListener = l
    }

    /** Connects the client and queries the products; the answer goes to the sku listener. */
    fun attachGooglePay(app: Application) {
        connect(app) { result ->
            if (result.responseCode == BillingResponseCode.OK) {
                val params = SkuDetailsParams.newBuilder().setSkusList(SKUS).setType(billingType).build()
                client!!.querySkuDetailsAsync(params, this)
            } else {
                skuListener?.onFailure(result.responseCode, result.debugMessage)
            }
        }
    }

    /**
     * The client answers its setup at once when there is no Play Store; posting the answer lets
     * the screens set their listeners first.
     */
    private fun connect(app: Application, onSetup: (BillingResult) -> Unit) {
        // A new client is built on first use or when a different Application is passed; otherwise
        // the same one is reused.
        if (client == null || this.app !== app) {
            this.app = app
            client = BillingClient.newBuilder(app).setListener(this).enablePendingPurchases().build()
        }
        val c = client!!
        // A ready client answers OK at once, synchronously on the caller's thread, without
        // reconnecting.
        if (c.isReady) {
            onSetup(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build())
            return
        }
        c.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                mainHandler.post { onSetup(result) }
            }

            // A disconnect is only logged; the next call to connect finds the client not ready and
            // starts the connection again.
            override fun onBillingServiceDisconnected() {
                Lg.d("Billing", "service disconnected")
            }
        })
    }

    /**
     * Keys the details by SKU, e.g. "v1_one_month" to its SkuDetails; a null list counts as
     * failure even with OK.
     */
    override fun onSkuDetailsResponse(result: BillingResult, list: MutableList<SkuDetails>?) {
        if (result.responseCode == BillingResponseCode.OK && list != null) {
            val map = HashMap<String, SkuDetails>()
            list.forEach { map[it.sku] = it }
            skuListener?.onSuccess(map)
        } else {
            skuListener?.onFailure(result.responseCode, result.debugMessage)
        }
    }

    fun pay(activity: Activity, skuDetails: SkuDetails) {
        // Remembered before connecting so that an ITEM_ALREADY_OWNED answer can be matched to this
        // SKU.
        payingSku = skuDetails.sku
        connect(activity.application) { result ->
            if (result.responseCode == BillingResponseCode.OK) {
                // Errors of the flow itself arrive in onPurchasesUpdated.
                client!!.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build())
            } else {
                purchaseListener?.onPurchaseResult(result.responseCode, null, result.debugMessage)
            }
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        val code = result.responseCode
        when {
            // Each purchase in the answer goes through handlePurchase, which decides what the
            // listener hears.
            code == BillingResponseCode.OK && purchases != null -> purchases.forEach { handlePurchase(it) }
            // Play sends no purchase with this answer: the owned one is looked up for upload.
            code == BillingResponseCode.ITEM_ALREADY_OWNED -> client?.queryPurchasesAsync(billingType) { _, owned ->
                val purchase = owned.firstOrNull { it.skus.contains(payingSku) }
                // If no owned purchase lists the SKU, purchase is null and msg falls back to the
                // debug message.
                purchaseListener?.onPurchaseResult(code, purchase, purchase?.originalJson ?: result.debugMessage)
            }
            else -> purchaseListener?.onPurchaseResult(code, null, result.debugMessage)
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        // A pending purchase is only logged; the listener is not called for it here.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            Lg.d("Billing", "purchase pending: ${purchase.orderId}")
            return
        }
        if (purchase.isAcknowledged) {
            purchaseListener?.onPurchaseResult(BillingResponseCode.OK, purchase, purchase.originalJson)
            return
        }
        // The listener first hears ACKNOWLEDGING, then, after the acknowledge call, ACKNOWLEDGED
        // with its debug message and OK with the receipt; both follow whatever the acknowledge
        // response code is.
        purchaseListener?.onPurchaseResult(ACKNOWLEDGING, purchase, purchase.originalJson)
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        client!!.acknowledgePurchase(params) { ack ->
            mainHandler.post {
                purchaseListener?.onPurchaseResult(ACKNOWLEDGED, purchase, ack.debugMessage)
                purchaseListener?.onPurchaseResult(BillingResponseCode.OK, purchase, purchase.originalJson)
            }
        }
    }

    /** Opens the Paymentwall payment screen; its answer comes back through onPaymengWallActResult. */
    fun tordaRia(activity: Activity, skuDetails: SkuDetails) {
        val intent = Intent(activity, PaymentSelectionActivity::class.java)
                .putExtra(PaymentSelectionActivity.EXTRA_PRODUCT_ID, skuDetails.sku)
        // The answer comes back in the calling activity's onActivityResult under
        // PAYWALL_REQUEST_CODE.
        activity.startActivityForResult(intent, PAYWALL_REQUEST_CODE)
    }

    fun onPaymengWallActResult(productId: String, resultCode: Int, data: Intent?) {
        when (resultCode) {
            Activity.RESULT_OK -> {
                // Builds the receipt from the returned order id and the given product id; with no
                // data intent the order id is null, and org.json's put drops that key, leaving
                // only productId.
                val receipt = JSONObject()
                        .put("orderId", data?.getStringExtra(PaymentSelectionActivity.EXTRA_ORDER_ID))
                        .put("productId", productId)
                purchaseListener?.onPurchaseResult(BillingResponseCode.OK, null, receipt.toString())
            }
            // Cancel maps to USER_CANCELED, and any other result code maps to ERROR with the code
            // in msg, e.g. "paywall result 1".
            Activity.RESULT_CANCELED -> purchaseListener?.onPurchaseResult(BillingResponseCode.USER_CANCELED, null, "")
            else -> purchaseListener?.onPurchaseResult(BillingResponseCode.ERROR, null, "paywall result $resultCode")
        }
    }
}

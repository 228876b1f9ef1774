package com.github.shadowsocks.pay

import android.os.Looper
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.github.shadowsocks.http.Backend
import com.github.shadowsocks.http.NetworkManager
import com.github.shadowsocks.http.handler.JSONResponseHandler
import com.github.shadowsocks.utils.UserInfoUtil
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import okhttp3.FormBody
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID
import vpn.free.unblock.secure.flixvpn.proxy.R

/** Helpers of the payment tests: what Play would hand the app, behind the billing gate. */
object PayTesting {
    /**
     * One OK result shared by every answer handed to the listeners.
     */
    private val ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()

    /**
     * The price text is fixed; only the micros amount varies, e.g. 4990000 for 4.99.
     */
    fun sku(id: String, micros: Long) = SkuDetails("""{"productId":"$id","type":"subs","price":"US$","price_amount_micros":$micros,"price_currency_code":"USD","title":"$id","description":""}""")

    /**
     * The purchase token is derived from the order id, e.g. "token-GPA.1" for order "GPA.1", so
     * each order has its own token.
     */
    fun receipt(orderId: String, productId: String = "sub_v1_one_month", acknowledged: Boolean = false) =
            """{"orderId":"$orderId","packageName":"vpn.free.unblock.secure.flixvpn.proxy","productId":"$productId","purchaseTime":1562049072519,"purchaseState":0,"purchaseToken":"token-$orderId","autoRenewing":true,"acknowledged":$acknowledged}"""

    /**
     * Random, with the GPA. prefix the receipt check demands.
     */
    fun newOrderId() = "GPA.${UUID.randomUUID()}"

    /** Play's answer to the product query, handed to the app's own listener. */
    fun products(vararg skus: SkuDetails) = Billing.instance!!.onSkuDetailsResponse(ok, skus.toMutableList())

    /** Play's answer after a purchase, handed to the app's own listener; Play (the backend's stand-in for it)
     *  records the purchase as paid. */
    fun purchased(receipt: String) {
        // An empty signature.
        val purchase = Purchase(receipt, "")
        // Recorded as paid before the listener runs, so whatever the app then asks the backend
        // finds the purchase paid.
        Backend.post("play/paid", "purchaseToken" to purchase.purchaseToken)
        Billing.instance!!.onPurchasesUpdated(ok, mutableListOf(purchase))
    }

    /** The remote value of setting_init (defaults from the app's XML, then this value if given). */
    fun remoteConfig(settingInit: String? = null) {
        val config = FirebaseRemoteConfig.getInstance()
        // Loads the XML defaults first, so only setting_init differs from them below.
        config.setDefaults(R.xml.remote_config_def)
        if (settingInit != null) {
            // Writes straight into the private defaults map, so setting_init changes and the other
            // XML values stay.
            val field = FirebaseRemoteConfig::class.java.getDeclaredField("defaults").apply { isAccessible = true }
            @Suppress("UNCHECKED_CAST")
            (field.get(config) as MutableMap<String, String>)["setting_init"] = settingInit
        }
    }

    /** A fresh anonymous account at the backend stand-in, its token stored as the app stores it. */
    fun register() {
        val app = RuntimeEnvironment.getApplication()
        // Cleared first so the wait below ends only once the new token is stored.
        UserInfoUtil.setToken(app, "")
        val form = FormBody.Builder().add("username", "test-${UUID.randomUUID()}").add("password", "pw").build()
        NetworkManager.getInstance().post(app, "api/register", form, object : JSONResponseHandler() {
            override fun onSuccess(json: JSONObject?) {
                UserInfoUtil.setToken(app, json!!.getString("token"))
            }

            override fun onFailure(code: Int, e: Throwable?) {
                throw AssertionError("register: $code $e")
            }
        })
        waitUntil { UserInfoUtil.getToken(app).isNotEmpty() }
    }

    /** Runs the main looper (its clock too, for the 1500 ms polls) until the condition holds. */
    fun waitUntil(timeoutMs: Long = 20000, condition: () -> Boolean) {
        // Real-time deadline. The looper clock moves 100 ms per round, so a 1500 ms poll fires
        // every 15 rounds, about 0.3 s of real sleep.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

package com.github.shadowsocks.pay

import org.json.JSONException
import org.json.JSONObject

/**
 * Local check of a Google Play receipt before it is sent for verification.
 */
object Security {
    private const val PACKAGE_NAME = "vpn.free.unblock.secure.flixvpn.proxy"

    /**
     * Legal when the JSON parses, its orderId starts with "GPA.", its packageName is this app's,
     * and productId and purchaseToken are present.
     */
    fun isOrderLegal(receipt: String): Boolean {
        return try {
            val json = JSONObject(receipt)
            // optString gives "" for missing keys, so a receipt lacking any of these four fails;
            // "GPA.1234" passes the orderId test.
            json.optString("orderId").startsWith("GPA.") &&
                    json.optString("packageName") == PACKAGE_NAME &&
                    json.optString("productId").isNotEmpty() &&
                    json.optString("purchaseToken").isNotEmpty()
        } catch (e: JSONException) {
            // An unparsable receipt counts as not legal instead of throwing.
            false
        }
    }
}

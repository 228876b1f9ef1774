/*
 * Checks Security.isOrderLegal against a valid receipt and against copies that each break one
 * rule: broken JSON, a numeric order id, a lower-case prefix, another package name, a null product
 * id and an empty purchase token.
 */
package com.github.shadowsocks.pay

import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecurityTest {
    private val legal = PayTesting.receipt("GPA.3391-1782-0740-41393")

    /**
     * Copies the valid receipt with one key replaced. In org.json, put with a null value removes
     * the key.
     */
    private fun with(key: String, value: Any?) = JSONObject(legal).put(key, value).toString()

    @Test
    fun everyRuleOfTheReceiptCheckIsInForce() {
        assertTrue(Security.isOrderLegal(legal))
        // Dropping the last character removes the closing brace, so the JSON no longer parses.
        assertFalse(Security.isOrderLegal(legal.dropLast(1)))
        assertFalse(Security.isOrderLegal(with("orderId", "12999763169054705758.1371079406387615")))
        assertFalse(Security.isOrderLegal(with("orderId", "gpa.3391-1782-0740-41393")))
        assertFalse(Security.isOrderLegal(with("packageName", "com.example.other")))
        assertFalse(Security.isOrderLegal(with("productId", null)))
        assertFalse(Security.isOrderLegal(with("purchaseToken", "")))
    }
}

/*
 * Native ad load callbacks with no defaults, so implementers must handle both outcomes.
 */
package com.github.shadowsocks.admob

interface NativeListener {
    fun onAdFailedToLoad(errorCode: Int)
    fun onAdLoaded(adId: String)
}

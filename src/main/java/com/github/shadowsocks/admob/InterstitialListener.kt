/*
 * Interstitial ad event callbacks; each has an empty default body, so implementers override only
 * what they need.
 */
package com.github.shadowsocks.admob

interface InterstitialListener {
    fun onAdClicked(adId: String) {}

    fun onAdClosed(adId: String) {}

    fun onAdFailedToLoad(errorCode: Int) {}

    fun onAdImpression(adId: String) {}

    fun onAdLeftApplication() {}

    fun onAdLoaded(adId: String) {}

    fun onAdOpened(adId: String) {}
}

/*
 * Stand-in for Google Mobile Ads (play-services-ads, not served here): com.google.android.gms.ads.AdListener,
 * the callbacks of an interstitial or native load. Only the members the app uses.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}

/*
 * Stand-in for Google Mobile Ads (play-services-ads, not served here): com.google.android.gms.ads.rewarded.RewardedAd.
 * Every load answers "no fill", so an ad is never loaded and show() has nothing to show.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class RewardedAd {

    private final String adUnitId;

    public RewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        // Answered "no fill" asynchronously on the main looper, as the SDK answers.
        Log.d("Ads", "RewardedAd.loadAd " + adUnitId + ": no fill");
        new Handler(Looper.getMainLooper()).post(() -> callback.onRewardedAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
    }

    public boolean isLoaded() {
        return false;
    }

    public void show(Activity activity, RewardedAdCallback callback) {
        Log.d("Ads", "RewardedAd.show " + adUnitId + ": not loaded");
    }
}

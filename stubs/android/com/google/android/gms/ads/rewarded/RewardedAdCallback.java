/*
 * Stand-in for Google Mobile Ads (play-services-ads, not served here): com.google.android.gms.ads.rewarded.RewardedAdCallback,
 * the callbacks of a shown rewarded ad.
 */
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdCallback {

    public void onRewardedAdOpened() {
    }

    public void onRewardedAdClosed() {
    }

    public abstract void onUserEarnedReward(RewardItem reward);

    public void onRewardedAdFailedToShow(int errorCode) {
    }
}

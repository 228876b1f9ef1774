/*
 * Stand-in for Google Mobile Ads (play-services-ads, not served here): com.google.android.gms.ads.rewarded.RewardItem,
 * the reward a user earned from a rewarded ad.
 */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    String getType();

    int getAmount();
}

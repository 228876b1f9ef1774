/*
 * Rewarded ad event callbacks, each with an empty default body; onReward also passes the granted
 * RewardItem.
 */
package com.github.shadowsocks.admob

import com.google.android.gms.ads.rewarded.RewardItem

interface RewardAdListener {
    fun onReward(id: String, item: RewardItem) {}

    fun onRewardedAdClosed(id: String) {}

    fun onRewardedAdFailedToShow(errorCode: Int) {}

    fun onRewardedAdOpened(id: String) {}
}

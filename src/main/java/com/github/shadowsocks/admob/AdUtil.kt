package com.github.shadowsocks.admob

import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.View

import com.github.shadowsocks.utils.Lg
import com.github.shadowsocks.utils.Preferences
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import kotlin.random.Random

/**
 * Interstitial, rewarded and native ads, kept per ad unit id; an empty unit id means the default
 * unit of that format.
 */
class AdUtil private constructor() {

    companion object {
        private const val TAG = "AdUtil"
        private const val DEFAULT_INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712"
        private const val DEFAULT_REWARDED_AD_UNIT_ID = "ca-app-pub-3940256099942544/5224354917"
        private const val DEFAULT_NATIVE_AD_UNIT_ID = "ca-app-pub-3940256099942544/2247696110"

        /**
         * Always non-null; the nullable type only changes how callers must read it.
         */
        @JvmField
        val instance: AdUtil? = AdUtil()

        fun getInstance(): AdUtil? = instance
    }

    // Loading or loaded ads by unit id; an ad leaves its map when it fails or is shown.
    private val interstitialAds = HashMap<String, InterstitialAd>()
    private val rewardedAds = HashMap<String, RewardedAd>()
    // Native ads that arrived after their page had closed, kept for displayNativeAd.
    private val nativeAds = HashMap<String, UnifiedNativeAd>()

    fun init(app: Application) {
        MobileAds.initialize(app)
    }

    /**
     * Starts loading an interstitial for the unit unless one is already loading or loaded.
     */
    fun preloadInterstitialAd(ctx: Context, unitId: String) {
        val unit = unitId.ifEmpty { DEFAULT_INTERSTITIAL_AD_UNIT_ID }
        // The key is present while an ad is loading or loaded, so repeated calls start one load.
        if (interstitialAds.containsKey(unit)) return
        // The application context keeps a waiting ad from holding an activity.
        val ad = InterstitialAd(ctx.applicationContext)
        ad.setAdUnitId(unit)
        ad.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                Lg.d(TAG, "interstitial loaded: $unit")
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                Lg.d(TAG, "interstitial failed to load: $unit, $errorCode")
                // Removed so the next preload or display tries again.
                interstitialAds.remove(unit)
            }

            override fun onAdClosed() {
                // A shown interstitial cannot be reused; a new one is loaded for the next time.
                interstitialAds.remove(unit)
                preloadInterstitialAd(ctx, unit)
            }
        })
        // Stored before loading, so a second call during the load returns at the key check.
        interstitialAds[unit] = ad
        ad.loadAd(AdRequest.Builder().build())
    }

    /**
     * Shows the unit's preloaded interstitial; when none is ready, one is loaded for the next time.
     */
    fun displayInterstitialAd(activity: Activity, unitId: String) {
        val unit = unitId.ifEmpty { DEFAULT_INTERSTITIAL_AD_UNIT_ID }
        val ad = interstitialAds[unit]
        if (ad != null && ad.isLoaded) {
            ad.show()
        } else {
            // A load already running makes this a no-op; this call shows nothing.
            preloadInterstitialAd(activity, unit)
        }
    }

    /**
     * Displays the interstitial with a chance of percent in 100; VIP users never get one.
     */
    fun displayInterstitialAdProbability(activity: Activity, unitId: String, percent: Int) {
        if (Preferences.getUserVip(activity)) return
        // nextInt(100) is 0 to 99: percent 30 shows about 30 times in 100, 0 or less never, 100 or
        // more always.
        if (Random.nextInt(100) < percent) {
            displayInterstitialAd(activity, unitId)
        }
    }

    /**
     * Debug page: loads a fresh interstitial and shows it as soon as it has loaded.
     */
    fun testInterstitialAd(activity: Activity, unitId: String) {
        val unit = unitId.ifEmpty { DEFAULT_INTERSTITIAL_AD_UNIT_ID }
        // Kept out of the map, so it does not change what the other calls show.
        val ad = InterstitialAd(activity)
        ad.setAdUnitId(unit)
        ad.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                ad.show()
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                Lg.d(TAG, "test interstitial failed to load: $unit, $errorCode")
            }
        })
        ad.loadAd(AdRequest.Builder().build())
    }

    fun preloadRewardedAd(ctx: Context, unitId: String) {
        val unit = unitId.ifEmpty { DEFAULT_REWARDED_AD_UNIT_ID }
        // A unit already loading or loaded is left alone; a preload has no listener, so its ad
        // waits in the map.
        if (!rewardedAds.containsKey(unit)) loadRewardedAd(ctx, unit, null)
    }

    /**
     * Shows the unit's preloaded rewarded ad, or loads one and shows it once it arrives; a failed
     * load reaches the listener as onRewardedAdFailedToShow with the load's error code.
     */
    fun displayRewardedAd(activity: Activity, unitId: String, listener: RewardAdListener) {
        val unit = unitId.ifEmpty { DEFAULT_REWARDED_AD_UNIT_ID }
        val ad = rewardedAds[unit]
        if (ad != null && ad.isLoaded) {
            showRewardedAd(activity, unit, ad, listener)
        } else {
            loadRewardedAd(activity, unit, listener)
        }
    }

    private fun loadRewardedAd(ctx: Context, unit: String, listener: RewardAdListener?) {
        val ad = RewardedAd(ctx.applicationContext, unit)
        // Replaces any earlier entry for the unit, loaded or not.
        rewardedAds[unit] = ad
        ad.loadAd(AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
            override fun onRewardedAdLoaded() {
                Lg.d(TAG, "rewarded loaded: $unit")
                // Shown on arrival only for a display call whose activity is still open; otherwise
                // it waits for display.
                if (listener != null && ctx is Activity && !ctx.isFinishing) {
                    showRewardedAd(ctx, unit, ad, listener)
                }
            }

            override fun onRewardedAdFailedToLoad(errorCode: Int) {
                Lg.d(TAG, "rewarded failed to load: $unit, $errorCode")
                // Removed only if still this ad, so an older failed load cannot drop a newer
                // entry.
                if (rewardedAds[unit] === ad) rewardedAds.remove(unit)
                listener?.onRewardedAdFailedToShow(errorCode)
            }
        })
    }

    private fun showRewardedAd(activity: Activity, unit: String, ad: RewardedAd, listener: RewardAdListener) {
        // A rewarded ad can be shown once; the next one is preloaded when this one closes.
        rewardedAds.remove(unit)
        ad.show(activity, object : RewardedAdCallback() {
            override fun onRewardedAdOpened() = listener.onRewardedAdOpened(unit)

            override fun onUserEarnedReward(reward: RewardItem) = listener.onReward(unit, reward)

            override fun onRewardedAdClosed() {
                listener.onRewardedAdClosed(unit)
                // The preload switches to the application context.
                preloadRewardedAd(activity, unit)
            }

            override fun onRewardedAdFailedToShow(errorCode: Int) = listener.onRewardedAdFailedToShow(errorCode)
        })
    }

    /**
     * Loads a native ad into the template; with no ad the template is hidden. An ad arriving after
     * the page has closed is kept for the unit's next displayNativeAd.
     */
    fun attachNativeAd(activity: Activity, templateView: TemplateView, unitId: String) {
        val unit = unitId.ifEmpty { DEFAULT_NATIVE_AD_UNIT_ID }
        AdLoader.Builder(activity, unit)
                .forUnifiedNativeAd { ad ->
                    if (activity.isFinishing || activity.isDestroyed) {
                        nativeAds[unit] = ad
                    } else {
                        templateView.setNativeAd(ad)
                    }
                }
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(errorCode: Int) {
                        Lg.d(TAG, "native failed to load: $unit, $errorCode")
                        // Hidden so an empty template takes no space.
                        templateView.visibility = View.GONE
                    }
                })
                .build()
                .loadAd(AdRequest.Builder().build())
    }

    /**
     * Puts the unit's kept native ad into the template; false when there is none.
     */
    fun displayNativeAd(activity: Activity, templateView: TemplateView, unitId: String): Boolean {
        // Removed on use: a kept ad fills at most one template.
        val ad = nativeAds.remove(unitId.ifEmpty { DEFAULT_NATIVE_AD_UNIT_ID }) ?: return false
        templateView.setNativeAd(ad)
        return true
    }
}

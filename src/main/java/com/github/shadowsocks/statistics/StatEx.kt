/*
 * Sends analytics events to Firebase Analytics, Crashlytics Answers and AppsFlyer from one shared
 * object. init must run once at app start: it sets up the SDKs, marks the object ready, decides
 * from the APK channel whether to ignore all events, and then sends the startup events. Most
 * public methods return early when events are ignored or init has not run. Generic events go
 * through onBothEvent, which sends the same key, with or without a value, to all three SDKs in
 * turn. Errors are either sent to Crashlytics through logException or silently dropped, so callers
 * almost never see an exception.
 */
package com.github.shadowsocks.statistics

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils

import com.android.billingclient.api.SkuDetails
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.AddToCartEvent
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.crashlytics.android.answers.LoginEvent
import com.crashlytics.android.answers.PurchaseEvent
import com.crashlytics.android.answers.RatingEvent
import com.crashlytics.android.answers.ShareEvent
import com.crashlytics.android.answers.SignUpEvent
import com.crashlytics.android.answers.StartCheckoutEvent
import com.crashlytics.android.ndk.CrashlyticsNdk
import com.github.shadowsocks.utils.ChannelUtil
import com.github.shadowsocks.utils.Lg
import com.github.shadowsocks.utils.Preferences
import com.github.shadowsocks.utils.SystemUtils
import com.github.shadowsocks.utils.TimeZoneUtils
import com.github.shadowsocks.utils.UserInfoUtil
import com.google.firebase.analytics.FirebaseAnalytics

import io.fabric.sdk.android.Fabric

import java.math.BigDecimal
import java.util.Calendar
import java.util.Currency
import java.util.HashMap
import java.util.Locale

import org.json.JSONObject

object StatEx {

    /**
     * Channel name that ignore() compares against. When the APK channel equals it, every event
     * method returns early.
     */
    private var TESTER_CHANNEL = "tester"

    /**
     * Becomes true only at the end of SDK setup in init. Methods that call checkInit drop events
     * sent before that point.
     */
    private var sIsInit = false

    /**
     * Stays null until init runs, and onFirebaseEvent skips sending while it is null.
     */
    private var sFirebaseAnalytics: FirebaseAnalytics? = null

    @SuppressLint("HardwareIds")
    fun init(ctx: Application){
        // Repeat calls return here, so the SDKs are not set up twice and the startup events are
        // not sent again.
        if (sIsInit) {
            return
        }
        val crashlytics = Crashlytics()
        // The identity lookups are wrapped in a try. If one fails, Crashlytics simply has no user
        // id or name, and setup still goes on.
        try {
            val deviceId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
            if (!TextUtils.isEmpty(deviceId)) {
                crashlytics.core.setUserIdentifier(deviceId)
            }
            val nickName = UserInfoUtil.getUserName(ctx)
            if (!TextUtils.isEmpty(nickName)) {
                crashlytics.core.setUserName(nickName)
            }
            Lg.d("DeviceId: $deviceId, Name: $nickName")
        } catch (e: Exception) {
        }

        // The crashlytics instance registered here already carries the user identifier and name
        // set above.
        Fabric.with(ctx, crashlytics, CrashlyticsNdk())
        sFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx)
        AppsFlyerLib.getInstance().setDebugLog(false)
        // The conversion listener only writes attribution data and failures to the debug log. It
        // stores nothing.
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", object : AppsFlyerConversionListener {
            override fun onAppOpenAttribution(map: MutableMap<String, String>?) {
                Lg.d("AppsFlyer", "onAppOpenAttribution")
                map?.forEach { (attrName, value) -> Lg.d("AppsFlyer","onAppOpenAttribution--> key: $attrName, value: $value") }
            }

            override fun onAttributionFailure(s: String?) {
                Lg.d("AppsFlyer", "onAttributionFailure $s")
            }

            override fun onInstallConversionDataLoaded(map: MutableMap<String, String>?) {
                Lg.d("AppsFlyer", "onInstallConversionDataLoaded")
                map?.forEach { (attrName, value) -> Lg.d("AppsFlyer", "onInstallConversionDataLoaded--> key: $attrName, value: $value") }
            }

            override fun onInstallConversionFailure(s: String?) {
                Lg.d("AppsFlyer", "onInstallConversionFailure $s")
            }
        }, ctx.applicationContext)
        AppsFlyerLib.getInstance().startTracking(ctx)
        // This must be set before the two startup loggers below run, because onBothEvent returns
        // early while checkInit is false.
        sIsInit = true

        // Computed after the ready flag but before the startup events, so builds on the tester
        // channel send none of them.
        ignore = ignore(ctx)
        logNewAndActiveUserEvent(ctx)
        logDefaultEvent(ctx)
    }

    private fun checkInit(): Boolean{
        return sIsInit
    }

    /**
     * Stays false until init sets it. Events sent before init therefore pass isIgnore, but most
     * paths still stop them through checkInit.
     */
    private var ignore: Boolean = false

    private fun isIgnore(): Boolean{
        return ignore
    }

    /**
     * Any exception is wrapped in a new Exception that keeps only its message, then sent to
     * Crashlytics. The original stack trace is not passed on.
     */
    fun onEvent(context: Context?, key: String) {
        if (isIgnore()) {
            return
        }
        try {
            onBothEvent(context, key)
        } catch (e: Exception) {
            logException(Exception("FlixVPN:  ${e.message}"))
        }
    }

    /**
     * If the value is empty or null, nothing is sent, because onBothEvent requires a non-empty
     * value.
     */
    fun onEvent(context: Context?, key: String, value: String?) {
        if (isIgnore()) {
            return
        }
        try {
            onBothEvent(context, key, value)
        } catch (e: Exception) {
            logException(Exception("FlixVPN: ${e.message}"))
        }
    }

    /**
     * The name is added as a custom attribute only when it is non-empty. The method attribute is
     * always set to "Digits".
     */
    fun logLogin(name: String, isSuc: Boolean){
        if (isIgnore() || !checkInit()) return
        try {
            val logEvent = LoginEvent()
            if (!TextUtils.isEmpty(name)) {
                logEvent.putCustomAttribute("name", name)
            }
            Answers.getInstance().logLogin(logEvent.putMethod("Digits").putSuccess(isSuc))
        } catch (e: Exception) {
            logException(Exception("FlixVPN: ${e.message}"))
        }
    }

    /**
     * Passes an empty name, so the event carries no name attribute.
     */
    fun logLogin(isSuc: Boolean){
        if (isIgnore() || !checkInit()) return
        try {
            logLogin("", isSuc)
        } catch (e: Exception) {
            logException(Exception("FlixVPN: ${e.message}"))
        }
    }

    /**
     * Follows the same pattern as logLogin, but logs a sign-up event.
     */
    fun logSignUp(name: String, isSuc: Boolean){
        if (isIgnore() || !checkInit()) return
        try {
            val logEvent = SignUpEvent()
            if (!TextUtils.isEmpty(name)) {
                logEvent.putCustomAttribute("name", name)
            }
            Answers.getInstance().logSignUp(logEvent.putMethod("Digits").putSuccess(isSuc))
        } catch (e: Exception) {
            logException(Exception("FlixVPN: ${e.message}"))
        }
    }

    fun logSignUp(isSuc: Boolean){
        if (isIgnore() || !checkInit()) return
        try {
            logSignUp("", isSuc)
        } catch (e: Exception) {
            logException(Exception("FlixVPN: ${e.message}"))
        }
    }

    fun logRating(rating: Int, itemName: String){
        if (isIgnore() || !checkInit()) return
        try {
            Answers.getInstance().logRating(RatingEvent().putRating(rating).putContentName(itemName))
        } catch (e: Exception) {
            logException(Exception("FlixVPN: ${e.message}"))
        }
    }

    /**
     * skuDetails is a JSON string parsed by the SkuDetails constructor. The price is converted
     * from micros, so 4990000 becomes 4.99. Malformed JSON or an unknown currency code throws and
     * is reported through logException.
     */
    fun logPurchase(skuDetails: String?, isSuc: Boolean) {
        if (isIgnore() || !checkInit() || skuDetails == null) {
            return
        }
        try {
            val skuDetailsNew = SkuDetails(skuDetails)
            Answers.getInstance().logPurchase(PurchaseEvent()
                    .putItemPrice(BigDecimal.valueOf(skuDetailsNew.priceAmountMicros / 1000000.0))
                    .putCurrency(Currency.getInstance(skuDetailsNew.priceCurrencyCode))
                    .putItemName(skuDetailsNew.title)
                    .putItemType(skuDetailsNew.type)
                    .putItemId(skuDetailsNew.sku)
                    .putSuccess(isSuc)
            )
        } catch (e: Exception) {
            logException(Exception("FlixVPN: ${e.message}"))
        }
    }

    /**
     * Does the same as the String overload, for details that are already parsed.
     */
    fun logPurchase(skuDetailsNew: SkuDetails?, isSuc: Boolean) {
        if (isIgnore() || !checkInit() || skuDetailsNew == null) return
        try {
            Answers.getInstance().logPurchase(PurchaseEvent()
                    .putItemPrice(BigDecimal.valueOf(skuDetailsNew.priceAmountMicros / 1000000.0))
                    .putCurrency(Currency.getInstance(skuDetailsNew.priceCurrencyCode))
                    .putItemName(skuDetailsNew.title)
                    .putItemType(skuDetailsNew.type)
                    .putItemId(skuDetailsNew.sku)
                    .putSuccess(isSuc)
            )
        } catch (e: Exception) {
            logException(Exception("FlixVPN: ${e.message}"))
        }
    }

    fun logPageCreated(ctx: Context?,  keyCreate: String){
        if (isIgnore() || !checkInit() || ctx == null) return
        onEvent(ctx,  keyCreate)
    }

    /**
     * The keyCreate event is always sent. The source/action key-value event is sent only when both
     * are non-empty; TextUtils.isEmpty is true for null, which is why the !! below does not throw.
     */
    fun logPageCreated(ctx: Context?, keyCreate: String, source: String?, action: String?) {
        if (isIgnore() || !checkInit() || ctx == null) {
            return
        }
        onEvent(ctx, keyCreate)
        if (!TextUtils.isEmpty(source) && !TextUtils.isEmpty(action)) {
            onEvent(ctx, source!!, action!!)
        }
    }

    /**
     * Needs non-empty purchaseData even when a purchase is removed. With isAdd, af_purchase is
     * sent only for orders whose id starts with "GPA.". Without isAdd, af_cancel_purchase carries
     * the revenue as a string with a leading minus, so 4990000 micros becomes "-4.99".
     */
    fun logAppsFlyerPurchase(ctx: Context?, skuDetails: SkuDetails?, purchaseData: String?, isAdd: Boolean){
        if (isIgnore() || !checkInit()
            || skuDetails == null || ctx == null || TextUtils.isEmpty(purchaseData)) return
        try {
            val eventValue = HashMap<String, Any>()
            eventValue["af_content_type"] = skuDetails.type
            eventValue["af_content_id"] = skuDetails.sku
            eventValue["af_currency"] = skuDetails.priceCurrencyCode

            if (isAdd) {
                // Invalid purchase JSON throws here, and the catch below reports it.
                val json = JSONObject(purchaseData)
                val orderId = json.optString("orderId")
                // Only orders with a Google Play order id count as revenue
                if (orderId != null && orderId.startsWith("GPA.")) {
                    eventValue["af_revenue"] = skuDetails.priceAmountMicros / 1000000.0
                    AppsFlyerLib.getInstance().trackEvent(ctx.applicationContext, "af_purchase", eventValue)
                }
            } else {
                eventValue["af_revenue"] = "-" + skuDetails.priceAmountMicros / 1000000.0
                AppsFlyerLib.getInstance().trackEvent(ctx.applicationContext, "af_cancel_purchase", eventValue)
            }
        } catch (e: Exception){
            logException(Exception("FlixVPN: ${e.message}"))
        }
    }

    /**
     * Checks only the ignore flag and null, not init. The item count is fixed at 1, and the price
     * comes from micros as in logPurchase.
     */
    fun logOnStartCheckout(skuDetails: String?) {
        if (isIgnore() || skuDetails == null) return
        try {
            val skuDetailsNew = SkuDetails(skuDetails)
            Answers.getInstance().logStartCheckout(StartCheckoutEvent()
                    .putTotalPrice(BigDecimal.valueOf(skuDetailsNew.priceAmountMicros / 1000000.0))
                    .putCurrency(Currency.getInstance(skuDetailsNew.priceCurrencyCode))
                    .putItemCount(1))
        } catch (e: Exception) {
            logException(Exception("FlixVPN: ${e.message}"))
        }
    }

    /**
     * Has the same guards as logOnStartCheckout and sends the item fields from the parsed
     * SkuDetails.
     */
    fun logOnAddToCart(skuDetails: SkuDetails?) {
        if (isIgnore() || skuDetails == null) return
        try {
            Answers.getInstance().logAddToCart(AddToCartEvent()
                    .putItemPrice(BigDecimal.valueOf(skuDetails.priceAmountMicros / 1000000.0))
                    .putCurrency(Currency.getInstance(skuDetails.priceCurrencyCode))
                    .putItemName(skuDetails.title)
                    .putItemType(skuDetails.type)
                    .putItemId(skuDetails.sku))
        } catch (e: Exception) {
            logException(Exception("FlixVPN: ${e.message}"))
        }
    }

    /**
     * Has no try/catch, so Answers exceptions reach the caller. The app label goes into method and
     * the package goes into contentId.
     */
    fun logShare(pkg: String,name: String){
        if (isIgnore() || !checkInit()) return
        Answers.getInstance().logShare(ShareEvent()
                .putMethod(name)
                .putContentName("ShareAction")
                .putContentType("System")
                .putContentId(pkg)
        )
    }

    /**
     * Reads the channel from the APK on every call. init stores the result in ignore.
     */
    fun ignore(c: Context): Boolean {
        return ChannelUtil.getChannelFromApk(c) == TESTER_CHANNEL
    }

    /**
     * Sends the key to Firebase, then Answers, then AppsFlyer, and drops the event if the key is
     * empty.
     */
    private fun onBothEvent(context: Context?, key: String) {
        if (isIgnore() || !checkInit() || TextUtils.isEmpty(key)) return
        onFirebaseEvent(key)
        onFabricEvent(key)
        onAppsFlyerEvent(context, key)
    }

    /**
     * Requires both key and value to be non-empty before sending anything.
     */
    private fun onBothEvent(context: Context?, key: String, value: String?) {
        if (isIgnore() || !checkInit() || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return
        }
        onFirebaseEvent(key, value)
        onFabricEvent(key, value)
        onAppsFlyerEvent(context, key, value)
    }

    private fun onFirebaseEvent(key: String) {
        if (isIgnore() || !checkInit() || TextUtils.isEmpty(key)) return
        try {
            // Returns quietly if Firebase was never set up.
            val firebaseAnalytics = sFirebaseAnalytics ?: return
            firebaseAnalytics.logEvent(key, null)
        } catch (e: Exception) {
        }

    }

    private fun onFirebaseEvent(key: String, value: String?) {
        if (isIgnore() || !checkInit() || TextUtils.isEmpty(key)) return

        // The value goes into the "event" parameter. An empty or null value is replaced with
        // "unknown".
        val valueResult = if (TextUtils.isEmpty(value)) "unknown" else value
        val bundle = Bundle()
        bundle.putString("event", valueResult)
        try {
            sFirebaseAnalytics?.logEvent(key, bundle)
        } catch (e: Exception) {
        }
    }

    private fun onFabricEvent(key: String) {
        // Checks only the ignore flag and the key, and swallows any error from Answers.
        if (isIgnore() || TextUtils.isEmpty(key)) return
        try {
            Answers.getInstance().logCustom(CustomEvent(key))
        } catch (e: Exception) {
        }

    }

    private fun onFabricEvent(key: String, value: String?) {

        if (isIgnore() || !checkInit() || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) return

        try {
            // Cuts values to at most 100 characters. For example, a 150-character value is sent as
            // its first 100.
            val valueResult = value?.let {
                if (it.length > 100) it.substring(0, 100) else it
            }
            Answers.getInstance().logCustom(CustomEvent(key).putCustomAttribute("event", valueResult))
        } catch (e: Exception) {
        }

    }

    private fun onAppsFlyerEvent(context: Context?, key: String) {
        if (isIgnore() || !checkInit() || TextUtils.isEmpty(key)) return
        try {
            // Sends the event with an empty value map. The context is passed through as given.
            AppsFlyerLib.getInstance().trackEvent(context, key, HashMap())
        } catch (e: Exception) {
        }

    }

    private fun onAppsFlyerEvent(context: Context?, key: String, value: String?) {
        if (isIgnore() || !checkInit() || TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) return
        try {
            val eventData = HashMap<String, Any>()
            // The value is placed under the "event" key.
            value?.let { eventData["event"] = it }
            AppsFlyerLib.getInstance().trackEvent(context, key, eventData)
        } catch (e: Exception) {
        }

    }

    /**
     * Swallows any failure, so reporting an exception never throws back into the callers above.
     */
    fun logException(e: Exception) {
        try {
            Crashlytics.logException(e)
        } catch (logE: Exception) {
        }

    }

    /**
     * Sends each device property as a config_* event only when it is non-empty. Country and SIM
     * codes are lowercased with Locale.ROOT, while timezone and language use the default locale.
     * The two version events always carry the same fixed values.
     */
    private fun logDefaultEvent(context: Context) {
        if (!checkInit()) return
        val country = SystemUtils.getCurrentCountryCode()
        if (!TextUtils.isEmpty(country)) {
            onBothEvent(context, "config_country_code", country?.toLowerCase(Locale.ROOT))
        }

        val timezone = TimeZoneUtils.getEncodedTimeZoneId()
        if (!TextUtils.isEmpty(timezone)) {
            onBothEvent(context, "config_timezone", timezone?.toLowerCase())
        }

        val simIso = SystemUtils.getSimCountryIso(context)
        if (!TextUtils.isEmpty(simIso)) {
            onBothEvent(context, "config_sim_iso", simIso?.toLowerCase(Locale.ROOT))
        }

        val language = SystemUtils.getCurrentLanguage()
        if (!TextUtils.isEmpty(language)) {
            onBothEvent(context, "config_language", language?.toLowerCase())
        }

        val channelName = ChannelUtil.getChannel(context)
        if (!TextUtils.isEmpty(channelName)) {
            onBothEvent(context, "config_channel", channelName)
        }

        onBothEvent(context, "config_version", 16.toString())
        onBothEvent(context, "config_version_name", "1.6.0.1")
    }

    /**
     * Active-user events go out at most once per calendar day. The stored time defaults to 0, so
     * the first run falls on a different day and sends, and then the current time is saved.
     * New-user events go out once, while FIRST_OPEN_APP is still true, and then it is set to
     * false. An empty channel name drops only the channel events.
     */
    private fun logNewAndActiveUserEvent(context: Context) {
        val channelName = ChannelUtil.getChannel(context)

        val lastActiveSent = Preferences.getParam(context, "LAST_ACTIVE_USER_SENT_TIME", 0L) as Long
        val current = System.currentTimeMillis()
        if (!isSameDay(lastActiveSent, current)) {
            onBothEvent(context, "ActiveUserChannel", channelName)

            onBothEvent(context, "ActiveUserCountry", Locale.getDefault().displayCountry)
            onBothEvent(context, "ActiveUserLanguage", Locale.getDefault().displayLanguage)
            Preferences.setParam(context, "LAST_ACTIVE_USER_SENT_TIME", current)
            Lg.d("ActiveUserChannel...")
        }

        val isNew = Preferences.getParam(context, "FIRST_OPEN_APP", true) as Boolean
        if (isNew) {
            onBothEvent(context, "NewUserChannel", channelName)

            onBothEvent(context, "NewUserCountry", Locale.getDefault().displayCountry)
            onBothEvent(context, "NewUserLanguage", Locale.getDefault().displayLanguage)
            Preferences.setParam(context, "FIRST_OPEN_APP", false)
            Lg.d("NewUserChannel...")
        }
    }

    /**
     * Compares the year and the day of the year in the default time zone. For example, 23:59 and
     * 00:01 on the next day return false.
     */
    private fun isSameDay(timeInMillisSrc1: Long, timeInMillisSrc2: Long): Boolean {
        val cal1 = Calendar.getInstance()
        cal1.timeInMillis = timeInMillisSrc1
        val cal2 = Calendar.getInstance()
        cal2.timeInMillis = timeInMillisSrc2

        return cal1.get(Calendar.DAY_OF_YEAR) ==  cal2.get(Calendar.DAY_OF_YEAR) && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
    }

    /**
     * Sends OnPageStart with the page name as the value. An empty name sends nothing.
     */
    fun onPageStart(context: Context?, startPageName: String) {
        onEvent(context, "OnPageStart", startPageName)
    }

    /**
     * Mirrors onPageStart, using the OnPageEnd key.
     */
    fun onPageEnd(context: Context?, endPageName: String) {
        onEvent(context, "OnPageEnd", endPageName)
    }
}

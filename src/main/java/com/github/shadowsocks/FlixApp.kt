/*
 * Application class that sets up app-wide services and tracks when the UI goes to the background
 * so it can act on return. onCreate registers a lifecycle tracker and initialises routing,
 * networking, statistics and ads only in the main process. Core.init runs in every process. When
 * the UI is hidden, onTrimMemory sets isInBackGround and refreshes user info from api/info. The
 * next resumed activity clears that flag and may show an interstitial ad, while the user-info
 * callback stores the VIP level and reloads the server list when VIP status changed.
 */
package com.github.shadowsocks

import android.app.Activity
import android.app.Application
import android.content.res.Configuration
import android.os.Bundle
import android.os.Process
import android.text.TextUtils
import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDexApplication
import com.github.shadowsocks.admob.AdUtil
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.http.NetworkManager
import com.github.shadowsocks.http.exception.ApiRuntimeException
import com.github.shadowsocks.http.handler.JSONResponseHandler
import com.github.shadowsocks.statistics.StatEx
import com.github.shadowsocks.utils.Lg
import com.github.shadowsocks.utils.Preferences
import com.github.shadowsocks.utils.Router
import com.github.shadowsocks.utils.SystemUtils
import org.json.JSONObject

class FlixApp : MultiDexApplication() {

    /**
     * The class is inner so it can read and reset the application's isInBackGround flag; only the
     * resumed callback has a body.
     */
    inner class AppLifecycleTracker : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}
        override fun onActivityDestroyed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {
            // The flag is cleared after the ad attempt, so only the first activity resumed after
            // going to the background triggers it.
            if (isInBackGround) {
                Lg.d("FlixLifeCycle", "resume app show interstitial ad.")
                loadResumeInterstitialAd(activity)
                isInBackGround = false
            }
        }

        private fun loadResumeInterstitialAd(activity: Activity?) {
            // An ad is attempted only for a MainActivity whose state is Connected. Any other
            // activity or state still clears the flag, but without an ad.
            if (activity != null && activity is MainActivity && activity.state == BaseService.State.Connected) {
                AdUtil.instance!!.displayInterstitialAdProbability(activity, "", 30)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(AppLifecycleTracker())

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        val processName = SystemUtils.getProcessName(this, Process.myPid())
        // Application.onCreate runs once in each process of the app, so the one-time services are
        // set up only where the process name equals the package name.
        if (!TextUtils.isEmpty(processName) && processName == packageName) {
            Router.init(this)
            NetworkManager.getInstance().init(this, "overseas")
            StatEx.init(this)
            AdUtil.instance!!.init(this)
        }
        // Core.init sits outside the process check, so it runs in every process.
        Core.init(this, MainActivity::class)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Core.updateNotificationChannels()
    }

    /**
     * The flag starts false, so the first launch is not treated as a return from the background.
     * onTrimMemory sets it, and the tracker's next resume clears it.
     */
    var isInBackGround: Boolean = false

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        when (level) {
            // The app's UI is no longer visible, so it went to the background
            TRIM_MEMORY_UI_HIDDEN -> {
                isInBackGround = true
                Lg.d("onTrimMemory, isInBackGround: $isInBackGround")
                // A user-info request is sent every time the UI becomes hidden.
                getUserInfo()
            }
        }
    }

    private fun getUserInfo() {
        Lg.d("getUserInfo request start")
        // The stored value is read before the request, so it still holds the state from before
        // setUserVip overwrites it in the callback.
        val myVip = Preferences.getUserVip(applicationContext)
        NetworkManager.getInstance().post(applicationContext, "api/info",
                object : JSONResponseHandler() {
                    override fun onSuccess(response: JSONObject?) {
                        if (response != null) {
                            // level defaults to 0 when absent. remaining and expire are only
                            // logged.
                            val level = response.optInt("level", 0)
                            val remaining = response.optLong("remaining")
                            val expire = response.optString("expire")
                            Preferences.setUserVip(applicationContext, level)

                            // Reload the server list when the VIP status has changed
                            val isVip = level >= 2
                            // Example: stored not VIP and level 2 gives isVip true, which differs,
                            // so the list reloads. Stored not VIP and level 1 gives false, which
                            // matches, so no reload happens.
                            if (myVip != isVip) {
                                ServiceProvider.getInstance().requestServerList(applicationContext)
                            }

                            Lg.d("getUserInfo, level: $level, remaining: $remaining, expire: $expire")
                        }
                    }

                    override fun onFailure(statusCode: Int, error: Throwable?) {
                        Lg.d("getUserInfo onFailure ${statusCode}, ${error?.message}")
                        // Failures are reported to StatEx tagged with the path and status code,
                        // mirroring the log line above.
                        StatEx.logException(ApiRuntimeException("api/info code: " + statusCode + ", " + error?.message))
                    }
                })
    }
}

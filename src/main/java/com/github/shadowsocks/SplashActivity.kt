/*
 * Shows a portrait splash while it gets the user a session token, then routes to the policy screen
 * or the main screen. When no token is stored, onCreate starts anonymous registration; otherwise
 * it starts token login. On success, either call saves the returned token and calls getUserInfo,
 * which calls next whether it succeeds or fails. next holds the route until 3 s after onCreate and
 * runs only while resumed: onPause cancels a pending route and onResume retries it through
 * routeReady. Register or login failures go either to the login page or to a retry/cancel bottom
 * sheet, and a remote config fetch and ad preloading run alongside.
 */
package com.github.shadowsocks

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import com.github.shadowsocks.admob.AdUtil
import com.github.shadowsocks.dialog.RegisterOrLoginBottomDialog
import com.github.shadowsocks.dialog.UploadPayDialog
import com.github.shadowsocks.http.NetworkManager
import com.github.shadowsocks.http.exception.ApiException
import com.github.shadowsocks.http.exception.ApiRuntimeException
import com.github.shadowsocks.http.handler.JSONResponseHandler
import com.github.shadowsocks.statistics.StatEx
import com.github.shadowsocks.utils.Lg
import com.github.shadowsocks.utils.Preferences
import com.github.shadowsocks.utils.Router
import com.github.shadowsocks.utils.UserInfoUtil
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

import java.util.UUID

import okhttp3.FormBody

import org.json.JSONObject

import vpn.free.unblock.secure.flixvpn.proxy.R

class SplashActivity : FragmentActivity() {
    /**
     * True between onResume and onPause; next checks it so that a route is never scheduled while
     * the splash is in the background.
     */
    private var isResume = false
    /** Set once the replies are in, so a splash that was away routes when it resumes. */
    private var routeReady = false
    /**
     * Every pending route goes through this handler, so removeCallbacksAndMessages(null) cancels
     * all of them at once.
     */
    private val mHandler = Handler()
    /**
     * Set in onCreate; next measures the 3 s minimum from it.
     */
    private var startTime = 0L
    /**
     * Created in registerOrLogin; while it is null, displayDialog and dismissLoadingDialog do
     * nothing.
     */
    private var loading: UploadPayDialog? = null

    /**
     * Uses dismissAllowingStateLoss so that network callbacks can call it after the activity state
     * was saved; any exception is only logged.
     */
    fun dismissLoadingDialog() {
        try {
            loading?.dismissAllowingStateLoss()
        } catch (e: Exception) {
            Lg.d(e.message)
        }
    }

    /**
     * Dismisses first so the single dialog instance is never shown twice; a null or empty msg
     * picks the display variant that takes no text.
     */
    private fun displayDialog(msg: String?) {
        dismissLoadingDialog()
        try {
            if (TextUtils.isEmpty(msg)) {
                loading?.display(supportFragmentManager)
            } else {
                loading?.display(msg, supportFragmentManager)
            }
        } catch (e: Exception) {
            Lg.d(e.message)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_splash)
        // When other activities already sit below this one in the task, the splash closes at once
        // and starts no network work.
        if (!isTaskRoot) {
            finish()
            return
        }
        // Recorded before the requests start, so their round-trip time counts toward the 3 s
        // minimum.
        startTime = System.currentTimeMillis()
        registerOrLogin()
        preloadAd()
    }

    override fun onResume() {
        super.onResume()
        isResume = true
        if (routeReady) next()
    }

    override fun onPause() {
        super.onPause()
        isResume = false
        // A route still waiting for its 3 s minimum is dropped here and scheduled again on resume.
        mHandler.removeCallbacksAndMessages(null)
    }

    private fun preloadAd() {
        // This count is raised only by saveAppLaunchTimes, so ads are preloaded only after the
        // splash has routed to the main screen at least twice.
        val launchTimes = Preferences.getParam(this, "APP_LAUNCH_COUNTS", 0) as Int
        if (launchTimes >= 2) {
            AdUtil.instance!!.preloadInterstitialAd(this, "YOUR_AD_UNIT_ID_1")
            AdUtil.instance!!.preloadInterstitialAd(this, "YOUR_AD_UNIT_ID_2")
            AdUtil.instance!!.preloadInterstitialAd(this, "YOUR_AD_UNIT_ID_2")
            AdUtil.instance!!.preloadInterstitialAd(this, "")
        }
    }

    /**
     * Reads the stored count, adds one and writes it back; for example, 1 becomes 2, which enables
     * ad preloading on the next start.
     */
    fun saveAppLaunchTimes() {
        var launchTimes = Preferences.getParam(this, "APP_LAUNCH_COUNTS", 0) as Int
        Lg.d("saveAppLaunchTimes: " + ++launchTimes)
        Preferences.setParam(this, "APP_LAUNCH_COUNTS", launchTimes)
    }

    /**
     * Posts to api/info and stores the reply's "level" (0 when absent) as the VIP level; success
     * and failure both call next, so this call never blocks routing.
     */
    fun getUserInfo() {
        NetworkManager.getInstance().post(this, "api/info", object : JSONResponseHandler() {
            override fun onSuccess(response: JSONObject?) {
                Lg.d("getUserInfo onSuccess ${response?.toString()}")
                if (response != null) {
                    val level = response.optInt("level", 0)
                    Lg.d("level: $level, remaining: ${response.optLong("remaining")}, expire: ${response.optString("expire")}")
                    Preferences.setUserVip(this@SplashActivity, level)
                }
                next()
            }

            override fun onFailure(code: Int, throwable: Throwable?) {
                Lg.d("getUserInfo onFailure ${code}, ${throwable?.message}")
                next()

                StatEx.logException(ApiRuntimeException("api/info code: $code, ${throwable?.message}"))
            }


        })
    }

    /**
     * The loading dialog is created before either request because both show it; an empty stored
     * token selects registration.
     */
    private fun registerOrLogin() {
        loading = UploadPayDialog.instance()
        if (TextUtils.isEmpty(UserInfoUtil.getToken(this))) {
            anonymousRegister()
        } else {
            loginByToken()
        }

        // The fetch does not gate routing; its result is only logged, and the 3600 s minimum
        // interval lets it reuse cached values younger than an hour.
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val configSetting = FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .setMinimumFetchIntervalInSeconds(3600)
                .build()
        remoteConfig.setConfigSettings(configSetting)
        remoteConfig.setDefaults(R.xml.remote_config_def)
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val updated = task.result
                        Lg.d("config params updated: $updated")
                    }
                }
    }

    /**
     * Reuses a stored user name, so retries and later launches register the same name; a new name
     * is made only when none is stored.
     */
    fun anonymousRegister() {
        displayDialog("initializing...")
        var userName = UserInfoUtil.getUserName(this)
        if (TextUtils.isEmpty(userName)) {
            val uuid: UUID = UUID.randomUUID()
            var tag = ""
            if (NetworkManager.isTestDevice(this)) {
                tag = "_debug"
            }
            // The name joins a fixed prefix, a random UUID and a "_debug" suffix on test devices;
            // it is saved before the request so a retry sends the same name.
            userName = "temp903user#_#$uuid$tag"
            Lg.d("anonymous name : $userName")
            UserInfoUtil.setUserName(this, userName)
        }
        val body = FormBody.Builder()
                .add("username", userName!!)
                .add("password", "YOUR_ANONYMOUS_PASSWORD")
                .build();
        NetworkManager.getInstance().post(this, "api/register", body, object : JSONResponseHandler() {
            override fun onSuccess(response: JSONObject?) {
                Lg.d("anonymousRegister onSuccess()...")
                if (response != null) {
                    val token = response.optString("token")
                    UserInfoUtil.setToken(this@SplashActivity, token)
                    Lg.d("anonymousRegister onSuccess()... token saved")
                }
                // Both registration and login continue into getUserInfo, which leads on to next.
                getUserInfo()
            }

            override fun onFailure(code: Int, throwable: Throwable?) {
                Lg.d("anonymousRegister onFailure()...")
                if (null != throwable) {
                    // Error code 2 abandons the splash for the login page; any other non-null
                    // throwable shows the retry sheet. A null throwable only gets logged.
                    if (throwable is ApiException && throwable.code == 2) {
                        loginPage()
                        return
                    }
                    dismissLoadingDialog()
                    // Retry runs registration again, which shows the loading dialog once more;
                    // cancel closes the splash.
                    val dialog = RegisterOrLoginBottomDialog.instance
                    dialog?.setOnResultListener(object : RegisterOrLoginBottomDialog.ResultListener {
                        override fun onRetry() {
                            Lg.d("anonymousRegister: retry")
                            anonymousRegister()
                        }

                        override fun onCancel() {
                            Lg.d("anonymousRegister: onCancel")
                            finish()
                        }
                    })
                    dialog?.display(supportFragmentManager)
                    Toast.makeText(this@SplashActivity, throwable.message, Toast.LENGTH_LONG).show()

                }

                StatEx.logException(ApiRuntimeException("api/register code: $code, ${throwable?.message}"))
            }
        })
    }

    /**
     * Posts to api/login with no form body, replaces the stored token with the one in the reply,
     * and then takes the same path as registration.
     */
    fun loginByToken() {
        displayDialog(getString(R.string.txt_init_loading_desc))
        NetworkManager.getInstance().post(this, "api/login", object : JSONResponseHandler() {
            override fun onSuccess(response: JSONObject?) {
                if (response != null) {
                    val token = response.optString("token")
                    UserInfoUtil.setToken(this@SplashActivity, token)
                    Lg.d("loginByToken onSuccess()... token saved")
                }
                getUserInfo()
            }

            override fun onFailure(code: Int, throwable: Throwable?) {
                Lg.d("loginByToken onFailure()... ${throwable?.message}")
                if (null != throwable) {
                    if (throwable is ApiException && throwable.code == 2) {
                        loginPage()
                        return
                    }
                    // Failure handling matches registration, except that Retry repeats the login.
                    dismissLoadingDialog()
                    val dialog = RegisterOrLoginBottomDialog.instance
                    dialog?.setOnResultListener(object : RegisterOrLoginBottomDialog.ResultListener {
                        override fun onRetry() {
                            Lg.d("anonymousRegister: retry")
                            loginByToken()
                        }

                        override fun onCancel() {
                            Lg.d("anonymousRegister: onCancel")
                            finish()
                        }
                    })
                    dialog?.display(supportFragmentManager)
                    Toast.makeText(this@SplashActivity, throwable.message, Toast.LENGTH_LONG).show()

                }

                StatEx.logException(ApiRuntimeException("api/login code: $code, ${throwable?.message}"))
            }
        })
    }

    /**
     * Does nothing while paused; a response that arrived in the background routes when onResume
     * calls this again.
     */
    fun next() {
        routeReady = true
        if (!isResume) {
            return
        }
        // For example, if 1200 ms have passed since onCreate, delay is 1800 ms; at 4500 ms it
        // stays 0 and the route runs at once.
        val time = System.currentTimeMillis() - startTime
        var delay = 0L
        if (time < 3000L) {
            delay = 3000L - time
        }
        // next can be called by both a callback and onResume, so an earlier pending route is
        // cleared first and only one remains.
        mHandler.removeCallbacksAndMessages(null)
        mHandler.postDelayed({
            // Without a stored agreement, the policy screen opens, and a server list request
            // starts if ServiceProvider has no profiles yet.
            val isAgreePolicy = UserInfoUtil.getAgreePolicy(this)
            if (!isAgreePolicy) {
                Router.open(this, "/app/term_policy")

                val instance = ServiceProvider.getInstance()
                if (instance.profileList.isEmpty()) {
                    ServiceProvider.getInstance().requestServerList(this)
                }
            } else {
                // Only the route to the main screen counts as a launch.
                saveAppLaunchTimes()
                Router.open(this, "/app/main")
            }

            // The splash closes after either route.
            dismissLoadingDialog()
            finish()
        }, delay)
    }

    /**
     * Cancels any pending route so it cannot open a second screen alongside the login page.
     */
    fun loginPage() {
        mHandler.removeCallbacksAndMessages(null)
        // 2904 opens the login page in login mode
        Router.openLoginPage(this, 2904)
        finish()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Portrait is requested again after every configuration change.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}

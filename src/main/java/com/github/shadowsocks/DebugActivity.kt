/*
 * Debug screen, registered under a router path, whose buttons run manual checks of ads, payment
 * reporting, HTTP calls, dialogs and navigation. onCreate sets up the toolbar and shows a flag
 * image when one resolves. It also attaches a Lottie listener, makes this activity the click
 * listener for each button it looks up, and preloads a rewarded ad. onResume logs a freshly
 * generated UUID and attaches billing every time the screen comes back. onClick dispatches on the
 * view id, and the network checks go through the shared NetworkManager and report results through
 * toasts and the log.
 */
package com.github.shadowsocks

import android.animation.Animator
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import com.airbnb.lottie.LottieAnimationView
import com.alibaba.android.arouter.facade.annotation.Route
import com.github.shadowsocks.admob.AdUtil
import com.github.shadowsocks.admob.RewardAdListener
import com.github.shadowsocks.admob.TemplateView
import com.github.shadowsocks.dialog.PurchaseBottomSheetDialog
import com.github.shadowsocks.dialog.UploadPayDialog
import com.github.shadowsocks.http.CallAPI
import com.github.shadowsocks.http.NetworkManager
import com.github.shadowsocks.http.exception.ApiRuntimeException
import com.github.shadowsocks.http.handler.JSONResponseHandler
import com.github.shadowsocks.http.handler.TextResponseHandler
import com.github.shadowsocks.pay.Billing
import com.github.shadowsocks.statistics.StatEx
import com.github.shadowsocks.utils.Lg
import com.github.shadowsocks.utils.Router
import com.github.shadowsocks.utils.SystemUtils
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.material.appbar.MaterialToolbar
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import java.util.UUID
import vpn.free.unblock.secure.flixvpn.proxy.R

/**
 * ARouter registers the activity under this path, so it can be opened by path instead of by class.
 */
@Route(path = "/app/debug")
class DebugActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * The lint check is suppressed because the toolbar title below is set from a hard-coded
     * literal rather than a string resource.
     */
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug_info)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The built-in action bar title is hidden because the layout's own toolbarTitle view shows
        // the page name.
        supportActionBar?.setDisplayShowTitleEnabled(false)

        val titleView = findViewById<AppCompatTextView>(R.id.toolbarTitle)
        titleView.text = "Debug Info Page"
        findViewById<ImageView>(R.id.imgClose).setOnClickListener(this)

        // The flag lookup uses the fixed code "ru". The image view is made visible only when a
        // drawable comes back; on null it keeps whatever visibility the layout gives it.
        val fileDrawable = ServiceProvider.getDrawableByCountryCode(this, "ru")
        if (fileDrawable != null) {
            findViewById<ImageView>(R.id.testGlide).setImageDrawable(fileDrawable)
            findViewById<ImageView>(R.id.testGlide).visibility = View.VISIBLE
        }

        // Stop the animation after its third repeat
        var loopNum = 0
        var animationView = findViewById<LottieAnimationView>(R.id.animationView)
        animationView.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
                Lg.d("onAnimationRepeat")
                // loopNum lives in onCreate and counts repeat callbacks, which fire as each new
                // pass begins. The count reaches 1 after pass one, 2 after pass two and 3 after
                // pass three, so three full passes are shown before the cancel. Once cancelled no
                // more repeats arrive, so the equality check matches only once.
                loopNum++
                if (loopNum == 3) {
                    // The view is looked up again by the same id, so this is the same view held in
                    // animationView.
                    findViewById<LottieAnimationView>(R.id.animationView).cancelAnimation()
                }
            }

            // A cancel on an Animator reports onAnimationCancel and then onAnimationEnd, so both
            // log lines appear after the third repeat.
            override fun onAnimationEnd(animation: Animator?) {
                Lg.d("onAnimationEnd")
            }

            override fun onAnimationCancel(animation: Animator?) {
                Lg.d("onAnimationCancel")
            }

            override fun onAnimationStart(animation: Animator?) {
                Lg.d("onAnimationStart")
            }
        })

        findViewById<Button>(R.id.btnNativeTest).setOnClickListener(this)
        findViewById<Button>(R.id.btnNativeVideoTest).setOnClickListener(this)
        findViewById<Button>(R.id.btnInterstitialTest).setOnClickListener(this)
        findViewById<Button>(R.id.btnInterstitialVideoTest).setOnClickListener(this)
        // The preload uses the same unit id that the rewarded button later displays, so the ad can
        // be ready before the tap. AdUtil.instance is force-unwrapped and throws if it is null.
        AdUtil.instance!!.preloadRewardedAd(this, "ca-app-pub-3940256099942544/5224354917")
        findViewById<Button>(R.id.btnRewardedTest).setOnClickListener(this)
        findViewById<Button>(R.id.btnConsumePay).setOnClickListener(this)
        findViewById<Button>(R.id.btnUploadPay).setOnClickListener(this)
        findViewById<Button>(R.id.btnTestPay).setOnClickListener(this)
        findViewById<Button>(R.id.btnTestLogin).setOnClickListener(this)
        findViewById<Button>(R.id.btnTestPost).setOnClickListener(this)
        findViewById<Button>(R.id.btnTestTermPolicy).setOnClickListener(this)
        findViewById<Button>(R.id.btnTesApi).setOnClickListener(this)
        findViewById<Button>(R.id.btnTestBottomSheet).setOnClickListener(this)
        findViewById<Button>(R.id.btnAdmobTestsuit).setOnClickListener(this)

        findViewById<Button>(R.id.btnDebugInfo).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        // A new random UUID is made on every resume, so the logged DeviceId changes each time. It
        // is the UUID text with its four dashes removed, which leaves 32 hex characters.
        val uuid = UUID.randomUUID()
        Lg.d("DeviceId: ${uuid.toString().replace("-", "")}, UUID: $uuid")

        // This runs on every resume, not just once, so billing is attached again each time the
        // screen returns to the foreground.
        Billing.instance!!.attachGooglePay(application)
    }

    override fun onClick(view: View?) {
        // view is force-unwrapped, so a null view throws. Ids with no matching branch fall through
        // to else and do nothing.
        when (view!!.id) {
            R.id.imgClose -> finish()
            // This shows one long toast such as "cd:<country>,simIso:<iso>,lan:<language>", built
            // from three separate SystemUtils lookups.
            R.id.btnDebugInfo -> Toast.makeText(this,
                    "cd:" + SystemUtils.getCurrentCountryCode() + ",simIso:" + SystemUtils.getSimCountryIso(this) + ",lan:" + SystemUtils.getCurrentLanguage(),
                    Toast.LENGTH_LONG).show()
            R.id.btnNativeTest -> {
                val templateView = findViewById<TemplateView>(R.id.template)
                // The plain native test passes an empty unit id, while the video test below passes
                // an explicit id into the same TemplateView.
                AdUtil.instance!!.attachNativeAd(this, templateView, "")
            }
            R.id.btnNativeVideoTest -> {
                val templateView = findViewById<TemplateView>(R.id.template)
                AdUtil.instance!!.attachNativeAd(this, templateView, "ca-app-pub-3940256099942544/1044960115")
            }
            R.id.btnInterstitialTest -> {
                // The two interstitial tests differ only in the unit id they pass.
                AdUtil.instance!!.testInterstitialAd(this, "ca-app-pub-3940256099942544/1033173712")
            }
            R.id.btnInterstitialVideoTest -> {
                AdUtil.instance!!.testInterstitialAd(this, "ca-app-pub-3940256099942544/8691691433")
            }
            // Each listener override calls super first, so any default behaviour in
            // RewardAdListener still runs. The failure, reward and close callbacks then add a log
            // line; the open callback adds nothing.
            R.id.btnRewardedTest ->
                AdUtil.instance!!.displayRewardedAd(this, "ca-app-pub-3940256099942544/5224354917",
                        object : RewardAdListener {
                            override fun onRewardedAdOpened(id: String) {
                                super.onRewardedAdOpened(id)
                            }

                            override fun onReward(id: String, item: RewardItem) {
                                super.onReward(id, item)
                                Lg.d("onReward...")
                            }

                            override fun onRewardedAdFailedToShow(errorCode: Int) {
                                super.onRewardedAdFailedToShow(errorCode)
                                Lg.d("onRewardedAdFailedToShow " + errorCode + "...")
                            }

                            override fun onRewardedAdClosed(id: String) {
                                super.onRewardedAdClosed(id)
                                Lg.d("onRewardedAdClosed " + id + "...")
                            }
                        })
            R.id.btnTestLogin ->
                Router.openLoginPage(this, 2904)
            R.id.btnUploadPay -> {
                // The dialog is shown before the request and dismissed in both onSuccess and
                // onFailure, so it stays up for the length of the call. dismissAllowingStateLoss
                // avoids the exception a plain dismiss throws if the callback arrives after the
                // activity has saved its state.
                val uploadPayDialog = UploadPayDialog.instance()
                uploadPayDialog.display(supportFragmentManager)
                Lg.d("IAB_PURCHASE_PAYED_SUCCESSFULLY")
                Toast.makeText(this, "测试支付上报接口.", Toast.LENGTH_SHORT).show()
                // The body is a hand-written JSON purchase record, sent with a text/plain media
                // type rather than application/json.
                val body = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"),
                        "{\n" +
                                "    \"orderId\": \"GPA.3391-1782-0740-41393-DEBUG\",\n" +
                                "    \"packageName\": \"vpn.free.unblock.secure.flixvpn.proxy\",\n" +
                                "    \"productId\": \"sub_v1_one_month\",\n" +
                                "    \"purchaseTime\": 1562049072519,\n" +
                                "    \"purchaseState\": 0,\n" +
                                "    \"purchaseToken\": \"PURCHASE_TOKEN_PLACEHOLDER\",\n" +
                                "    \"autoRenewing\": true,\n" +
                                "    \"acknowledged\": false\n" +
                                "}")
                NetworkManager.getInstance().post(this, "api/onpay", body,
                        object : JSONResponseHandler() {
                            override fun onSuccess(response: JSONObject) {
                                // Toast and clipboard errors are swallowed so that the dismiss
                                // after the try block always runs.
                                try {
                                    Lg.d(response.toString())
                                    Toast.makeText(this@DebugActivity, response.toString(), Toast.LENGTH_LONG).show()
                                    SystemUtils.setClipboard(this@DebugActivity, response.toString())
                                } catch (e: Exception) {
                                }
                                uploadPayDialog.dismissAllowingStateLoss()
                            }

                            override fun onFailure(statusCode: Int, error: Throwable) {
                                // As in onSuccess, the swallowed exceptions guarantee that the
                                // dialog is dismissed on failure too.
                                try {
                                    Lg.d("ApiConst.PAY_STATUS " + statusCode + ", " + error.message)
                                    Toast.makeText(this@DebugActivity, "code: " + statusCode + ", error: " + error.message, Toast.LENGTH_LONG).show()
                                } catch (e: Exception) {
                                }
                                uploadPayDialog.dismissAllowingStateLoss()
                            }
                        })
            }

            R.id.btnTestPost -> {
                CallAPI().execute()
            }
            R.id.btnTestTermPolicy ->
                Router.open(this, "/app/term_policy")
            R.id.btnTesApi -> {
                NetworkManager.getInstance().get(this, "api/utv",
                        object : TextResponseHandler() {
                            override fun onSuccess(response: String?) {
                                Toast.makeText(this@DebugActivity, response, Toast.LENGTH_SHORT).show()
                            }

                            // error may be null, so its message is read with a safe call
                            // and can print as "null".
                            override fun onFailure(statusCode: Int, error: Throwable?) {
                                Toast.makeText(this@DebugActivity, statusCode.toString() + ", " + error?.message, Toast.LENGTH_SHORT).show()
                                // Besides the toast, failures are reported to StatEx with the path
                                // and code, for example "api/utv code: 500, timeout".
                                StatEx.logException(ApiRuntimeException("api/utv code: " + statusCode + ", " + error?.message))
                            }
                        })
            }
            R.id.btnTestBottomSheet -> {
                // A new dialog is created on each tap and added to the activity's fragment manager
                // under the tag "bottom_sheet".
                val bottomSheetDialog = PurchaseBottomSheetDialog()
                bottomSheetDialog.show(supportFragmentManager, "bottom_sheet")
            }
            R.id.btnAdmobTestsuit -> {
            }
            R.id.btnTestPay -> {
            }
            else -> {
            }
        }
    }
}

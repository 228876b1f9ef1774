/*
 * Asks the user to confirm a disconnect while showing the current profile, a native ad and
 * possibly an interstitial. The choice is handed back to the calling activity as a result code.
 * onCreate registers this activity as the one click listener for six views and loads the ads.
 * onResume shows or hides the ad banner and the remove-ad button by VIP status each time the
 * screen comes to the front. Every exit, including the back key, goes through finishThis, which
 * sets the result before finishing.
 */
package com.github.shadowsocks.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.alibaba.android.arouter.facade.annotation.Route
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.github.shadowsocks.ServiceProvider
import com.github.shadowsocks.admob.AdUtil
import com.github.shadowsocks.admob.TemplateView
import com.github.shadowsocks.statistics.StatEx
import com.github.shadowsocks.utils.Preferences
import com.github.shadowsocks.utils.Router
import com.google.android.material.appbar.MaterialToolbar

import java.util.Locale

import vpn.free.unblock.secure.flixvpn.proxy.R

@Route(path = "/app/disconnect")
class DisconnectActivity : AppCompatActivity(), View.OnClickListener {
    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_disconnect)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        StatEx.logPageCreated(this, "VIEWS_DISCONNECT_DIALOG_PAGE")

        findViewById<ImageView>(R.id.imgClose).setOnClickListener(this)
        findViewById<TextView>(R.id.tvRemoveAd).setOnClickListener(this)
        findViewById<TextView>(R.id.tvCancel).setOnClickListener(this)
        findViewById<TextView>(R.id.tvDisconnect).setOnClickListener(this)
        findViewById<ImageView>(R.id.imgVip).setOnClickListener(this)
        findViewById<ImageView>(R.id.imgShowAd).setOnClickListener(this)

        ServiceProvider.getInstance().getCurrentProfile()?.let { profile ->
            findViewById<TextView>(R.id.tvTips).text = profile.name
            Glide.with(this).load("file:///android_asset/flag_" + profile.country?.toLowerCase(Locale.ROOT) + ".png")
                .centerCrop()
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(false)
                .placeholder(R.drawable.icon_earth_auto)
                .into(findViewById<ImageView>(R.id.imgFlag))
        }

        // Fall back to loading a fresh native ad when no cached one could be shown
        if (!AdUtil.getInstance()!!.displayNativeAd(this, findViewById<TemplateView>(R.id.template), "YOUR_DISCONNECT_NATIVE_AD_UNIT_ID")) {
            // Reached only when displayNativeAd returns false; both calls target the same template
            // view and ad unit.
            AdUtil.getInstance()!!.attachNativeAd(this, findViewById<TemplateView>(R.id.template), "YOUR_DISCONNECT_NATIVE_AD_UNIT_ID")
        }

        AdUtil.getInstance()!!.displayInterstitialAdProbability(this, "YOUR_DISCONNECT_INTERSTITIAL_AD_UNIT_ID", 50)
    }

    override fun onResume() {
        // Checked in onResume rather than onCreate, so a VIP status change made while this screen
        // was in the background is picked up when it returns.
        super.onResume()
        if (!Preferences.getUserVip(this)) {
            findViewById<LinearLayout>(R.id.llAdTop).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvRemoveAd).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.llAdTop).visibility = View.GONE
            findViewById<TextView>(R.id.tvRemoveAd).visibility = View.GONE
        }
    }

    override fun onStart() {
        super.onStart()
        StatEx.onPageStart(this, "VIEWS_DISCONNECT_DIALOG_PAGE")
    }

    override fun onStop() {
        super.onStop()
        StatEx.onPageEnd(this, "VIEWS_DISCONNECT_DIALOG_PAGE")
    }

    override fun onPause() {
        super.onPause()
        if (isFinishing) {
            overridePendingTransition(0, R.anim.slide_out_bottom)
        }
    }

    /**
     * Result codes by view: the VIP icon, close icon and cancel send 17, remove-ad sends 18, and
     * disconnect sends 19. The back key also sends 17.
     */
    override fun onClick(v: View) {
        when (v.id) {

            R.id.imgVip -> {
                // finish() only requests closing, so the pay page still launches from this
                // activity's context on the next line, after the result is set.
                finishThis(17)
                Router.openPayPage(this, "DisconnectActToPay")
            }

            R.id.imgShowAd -> {
                debugToast("btn imgShowAd click.")
                // The only branch that keeps the screen open; it shows an interstitial and sets no
                // result.
                AdUtil.getInstance()!!.displayInterstitialAd(this, "YOUR_SHOW_AD_INTERSTITIAL_AD_UNIT_ID");
            }

            R.id.imgClose -> {
                finishThis(17)
            }

            R.id.tvRemoveAd -> {
                StatEx.onEvent(this, "CLICKS_REMOVE_AD_BTN_DISCONNECT_DIALOG_PAGE")
                finishThis(18)
            }

            R.id.tvCancel -> {
                StatEx.onEvent(this, "CLICKS_CANCEL_BTN_DISCONNECT_DIALOG_PAGE")
                finishThis(17)
            }

            R.id.tvDisconnect -> {
                StatEx.onEvent(this, "CLICKS_DISCONNECT_BTN_DISCONNECT_DIALOG_PAGE")
                finishThis(19)
            }
        }
    }

    private fun finishThis(code: Int) {
        // The result must be set before finish() so that it reaches the caller.
        setResult(code)
        finish()
    }

    /**
     * Replaces the default back behaviour, which would finish with RESULT_CANCELED, so back
     * reports the same code as cancel.
     */
    override fun onBackPressed() {
        finishThis(17)
    }

    private fun debugToast(msg: String) {
    }
}

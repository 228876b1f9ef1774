/*
 * Shows a summary screen after a disconnect: download and upload totals passed in as intent
 * extras, the current profile's name and country flag, a native ad and a share row. onCreate sets
 * up every view and registers the activity as the click handler for the close icon and the share
 * row. onClick then either finishes the screen or calls shareAction. onStart and onStop bracket
 * page-view statistics under the same page key. The options menu adds a VIP item only for users
 * who are not VIP, and selecting it opens the pay page.
 */
package com.github.shadowsocks.activity

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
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
import com.github.shadowsocks.receiver.ApplicationSelectorReceiver
import com.github.shadowsocks.statistics.StatEx
import com.github.shadowsocks.utils.Lg
import com.github.shadowsocks.utils.Preferences
import com.github.shadowsocks.utils.Router
import com.google.android.material.appbar.MaterialToolbar

import java.util.Locale

import vpn.free.unblock.secure.flixvpn.proxy.R

@Route(path = "/app/connected")
class ConnectedActivity : AppCompatActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connected)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        StatEx.logPageCreated(this, "VIEWS_CONNECTION_DETAILS_AFTER_DISCONNECT")

        intent?.let {
            // Both extras are expected as preformatted strings such as "1.2 MB". A null or empty
            // value is replaced by fixed default text, so neither field is ever shown blank.
            var dlTotal = intent.getStringExtra("arg_rx_total")
            var ulTotal = intent.getStringExtra("arg_tx_total")
            if (TextUtils.isEmpty(dlTotal)) {
                dlTotal = "99 KB"
            }

            if (TextUtils.isEmpty(ulTotal)) {
                ulTotal = "64 KB"
            }

            findViewById<TextView>(R.id.tvDownloadData).text = dlTotal
            findViewById<TextView>(R.id.tvUploadData).text = ulTotal
        }

        findViewById<ImageView>(R.id.imgClose).setOnClickListener(this)

        // Runs only when a current profile exists; otherwise the tips text and flag image keep
        // what the layout defines.
        ServiceProvider.getInstance().getCurrentProfile()?.let { profile ->
            findViewById<TextView>(R.id.tvTips).text = profile.name
            // The asset name comes from the lower-cased country code: "US" loads flag_us.png.
            // Locale.ROOT keeps lower-casing independent of the device language, so a Turkish
            // locale cannot turn "I" into a dotless i.
            Glide.with(this).load("file:///android_asset/flag_" + profile.country?.toLowerCase(Locale.ROOT) + ".png")
                .centerCrop()
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(false)
                .placeholder(R.drawable.ic_share_global)
                .into(findViewById<ImageView>(R.id.imgFlag))

        }

        // Unlike the disconnect screen, no cached native ad is tried first; a new one is always
        // attached. The `!!` throws if AdUtil.getInstance() returns null.
        AdUtil.getInstance()!!.attachNativeAd(this, findViewById<TemplateView>(R.id.template), "YOUR_CONNECTED_NATIVE_AD_UNIT_ID")

        findViewById<LinearLayout>(R.id.llShare).setOnClickListener(this)
    }

    override fun onStart() {
        super.onStart()
        StatEx.onPageStart(this, "VIEWS_CONNECTION_DETAILS_AFTER_DISCONNECT")
    }

    override fun onStop() {
        super.onStop()
        StatEx.onPageEnd(this, "VIEWS_CONNECTION_DETAILS_AFTER_DISCONNECT")
    }

    override fun onPause() {
        super.onPause()
        // The custom slide-out runs only when the activity is really finishing. Pausing behind
        // another screen, such as the share chooser, keeps the default transition.
        if (isFinishing) {
            overridePendingTransition(0, R.anim.slide_out_bottom)
        }
    }

    /**
     * Returning true shows the menu even when nothing was inflated, so VIP users get no VIP item.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (!Preferences.getUserVip(this)) {
            menuInflater.inflate(R.menu.top_menu, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.menuVip -> {
                Router.openPayPage(this, "UsageAndShare")
                return true
            }
            else -> {
                // Returning false for any other item lets the default handling of the base class
                // run.
                return false
            }
        }
    }

    override fun onClick(v: View) {
        when(v.id) {
            R.id.llShare -> {
                StatEx.onEvent(this, "CLICKS_SHARE_TO_FRIENDS")
                shareAction()
            }

            R.id.imgClose -> {
                finish()
            }
        }
    }

    /**
     * Shares the share description as plain text through a system chooser. Any exception, such as
     * no activity able to take the chooser, is only logged and the screen stays open.
     */
    private fun shareAction() {
        try {
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.txt_share_action_desc))
            intent.type = "text/plain"
            val receiver = Intent(this, ApplicationSelectorReceiver::class.java)
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across repeated
            // shares, updating its extras instead of adding a new one each time.
            val sender = PendingIntent.getBroadcast(this, 0, receiver, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            var chooser: Intent? = null
            // From Android 5.1 on, the chooser reports the picked target through the IntentSender,
            // which broadcasts to ApplicationSelectorReceiver; older releases only get a titled
            // chooser.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                chooser = Intent.createChooser(intent, null, sender.intentSender)
            } else {
                chooser = Intent.createChooser(intent, getString(R.string.app_name))
            }
            startActivity(chooser)
        } catch (e: Exception) {
            Lg.d("${e.message}")
        }
    }
}

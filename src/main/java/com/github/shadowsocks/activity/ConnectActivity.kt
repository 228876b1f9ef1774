/*
 * Shows a post-connection screen whose layout comes from the "arg_connect_type" extra: 0 is a
 * star-rating prompt, 1 is a randomly chosen promotional image with a free-trial button, and 2 is
 * a native ad. Each exit goes through finishThis, which sets result 22 for the free-trial button
 * and 21 for close, back or a completed rating, then finishes the activity. Remote config decides
 * whether the Netflix and torrent row appears. An interstitial ad is requested after any branch
 * has run.
 */
package com.github.shadowsocks.activity

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.alibaba.android.arouter.facade.annotation.Route
import com.github.shadowsocks.ServiceProvider
import com.github.shadowsocks.admob.AdUtil
import com.github.shadowsocks.admob.TemplateView
import com.github.shadowsocks.dialog.RateFiveStartDialog
import com.github.shadowsocks.module.OnlineConfigModel
import com.github.shadowsocks.statistics.StatEx
import com.github.shadowsocks.utils.Lg
import com.github.shadowsocks.utils.Preferences
import com.github.shadowsocks.utils.Router
import com.google.android.material.appbar.MaterialToolbar
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import kotlin.random.Random

import me.zhanghai.android.materialratingbar.MaterialRatingBar

import vpn.free.unblock.secure.flixvpn.proxy.R

@Route(path = "/app/connect")
class ConnectActivity : AppCompatActivity(), View.OnClickListener {
    companion object {

    }

    /**
     * desc and resId fill the promo view. type (0 to 3) picks the analytics event names for both
     * the page view and the free-trial click.
     */
    data class ConnectRandomImage(val desc: String, val resId: Int, val type: Int)

    /**
     * Set only in branch 1. In every other mode it stays null, so the free-trial click logs
     * nothing and just finishes with 22.
     */
    var randomImage: ConnectRandomImage? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connect)

        findViewById<MaterialToolbar>(R.id.toolbar)!!.apply {
            setSupportActionBar(this)
            supportActionBar?.setDisplayShowTitleEnabled(false)
        }

        val imgClose = findViewById<ImageView>(R.id.imgClose)
        imgClose.setOnClickListener(this)

        // Reads remote config before the mode is known, so the Netflix and torrent row is
        // configured the same way in every mode.
        onlineConfig()

        // If the extra is missing, showType keeps its default of 0 and the rating prompt is shown.
        if (intent != null) {
            showType = intent.getIntExtra("arg_connect_type", 0)
        }
        val currentProfile = ServiceProvider.getInstance().currentProfile
        findViewById<TextView>(R.id.tvTips).text = currentProfile?.name
        // VIP users get these texts INVISIBLE rather than GONE, so their space stays reserved in
        // the layout.
        if (Preferences.getUserVip(this)) {
            findViewById<TextView>(R.id.tvFreeTrail).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.tvTermAndPolicy).visibility = View.INVISIBLE
        } else {
            findViewById<TextView>(R.id.tvFreeTrail).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvTermAndPolicy).visibility = View.VISIBLE
        }

        val tvFreeTrail = findViewById<TextView>(R.id.tvFreeTrail)
        // Logs an event matching the promo type when one was chosen, then always finishes with
        // result 22.
        tvFreeTrail.setOnClickListener {
            randomImage?.run {
                when(type) {
                    0-> StatEx.onEvent(this@ConnectActivity,"CLICKS_TRY_VIP_FREE_5X_FASTER")
                    1->StatEx.onEvent(this@ConnectActivity,"CLICKS_TRY_VIP_FREE_PUBLIC_WIFI")
                    2->StatEx.onEvent(this@ConnectActivity,"CLICKS_TRY_VIP_FREE_STREAMING_GAMING")
                    3->StatEx.onEvent(this@ConnectActivity,"CLICKS_TRY_VIP_FREE_SOCIAL_MEDIA")
                }
            }
            finishThis(22)
        }

        // Each branch hides the sections it does not use. An unknown value matches no branch, so
        // every section keeps its inflated visibility.
        when(showType) {
            0 -> {
                StatEx.logPageCreated(this, "VIEWS_SERVERS_CONNECTED_RATINGS")
                findViewById<LinearLayout>(R.id.llFiveStar).visibility = View.VISIBLE
                findViewById<TemplateView>(R.id.template).visibility = View.GONE
                findViewById<FrameLayout>(R.id.flRandomImg).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llBottomRoot).visibility = View.GONE

                val ratingBar = findViewById<RatingBar>(R.id.ratingBar)
                // Starts the bar empty, so any non-zero rating comes from a user change.
                ratingBar.rating = 0F
                // The same view id is looked up again as MaterialRatingBar to attach the listener.
                // A rating of 0 only shows a toast and keeps the screen open. A rating of 4 or
                // more, for example 4.5, opens the Play Store. A rating from 0.5 to 3.5 shows a
                // toast and routes to feedback. Either non-zero case then finishes with 21.
                findViewById<MaterialRatingBar>(R.id.ratingBar).setOnRatingBarChangeListener { ratingBar, rating, fromUser ->
                    Lg.d("devlog", "onRatingChanged() ... $rating $fromUser")
                    ratingBar.rating = rating
                    if (rating <= 0) {
                        Toast.makeText(
                            this@ConnectActivity,
                            R.string.txt_rate_tips_when_no_rate,
                            Toast.LENGTH_SHORT
                        ).show()

                    } else {
                        if (rating >= 4) {
                            RateFiveStartDialog.openPlayStore(this)
                        } else {
                            Toast.makeText(
                                this@ConnectActivity,
                                R.string.txt_rate_tips,
                                Toast.LENGTH_SHORT
                            ).show()
                            Router.open(this, "/app/feedback")
                        }
                        finishThis(21)
                    }
                }
            }
            1 -> {
                findViewById<LinearLayout>(R.id.llFiveStar).visibility = View.GONE
                findViewById<TemplateView>(R.id.template).visibility = View.GONE
                findViewById<FrameLayout>(R.id.flRandomImg).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llBottomRoot).visibility = View.VISIBLE

                // A promo is drawn once per onCreate, so a recreated activity may show a different
                // one.
                randomImage = getConnectRandomImage()
                randomImage?.run {
                    when(type) {
                        0-> StatEx.logPageCreated(this@ConnectActivity,"VIEWS_SERVERS_CONNECTED_5X_FASTER")
                        1->StatEx.logPageCreated(this@ConnectActivity,"VIEWS_SERVERS_CONNECTED_PUBLIC_WIFI")
                        2->StatEx.logPageCreated(this@ConnectActivity,"VIEWS_SERVERS_CONNECTED_STREAMING_GAMING")
                        3->StatEx.logPageCreated(this@ConnectActivity,"VIEWS_SERVERS_CONNECTED_SOCIAL_MEDIA")
                    }
                }

                val imgRandom: ImageView = findViewById<ImageView>(R.id.imgRandom)
                // getConnectRandomImage returns a non-null value, so the assertion holds here.
                imgRandom.setImageResource(randomImage!!.resId)

                val tvRandomDesc: TextView = findViewById<TextView>(R.id.tvRandomDesc)
                tvRandomDesc.text = randomImage?.desc
            }
            2 -> {
                StatEx.logPageCreated(this, "VIEWS_SERVERS_CONNECTED_ADS_PAGE")
                findViewById<LinearLayout>(R.id.llFiveStar).visibility = View.GONE
                findViewById<FrameLayout>(R.id.flRandomImg).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llBottomRoot).visibility = View.GONE
                // Loads the native ad into the template view, which is left visible only in this
                // branch.
                AdUtil.getInstance()!!.attachNativeAd(this, findViewById(R.id.template), "YOUR_NATIVE_AD_UNIT_ID")
            }
            else -> {

            }
        }

        //show ad
        AdUtil.getInstance()!!.displayInterstitialAdProbability(this, "YOUR_INTERSTITIAL_AD_UNIT_ID", 50)
    }

    /**
     * Although it is declared after onCreate, the initializer runs at construction, so the value
     * is already 0 before onCreate reads it.
     */
    private var showType = 0
    override fun onPause() {
        super.onPause()
        if (isFinishing) {
            // Runs only when the activity is finishing, so a plain pause never plays the slide-out
            // exit animation.
            overridePendingTransition(0, R.anim.slide_out_bottom)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.imgClose -> {
                finishThis(21)
            }
        }
    }

    /**
     * setResult must come before finish so the caller receives the code.
     */
    fun finishThis(result: Int) {
        setResult(result)
        finish()
    }

    /**
     * Replaces the default back behaviour so that back returns 21, the same as the close button.
     */
    override fun onBackPressed() {
        finishThis(21)
    }

    private fun getConnectRandomImage(): ConnectRandomImage {
        val list = arrayListOf<ConnectRandomImage>()
        list.add(ConnectRandomImage(getString(R.string.txt_vip_5x_faster), R.drawable.icon_connect_type1, 0))
        list.add(ConnectRandomImage(getString(R.string.txt_protect_privacy_wifi), R.drawable.icon_connect_type2, 1))
        list.add(ConnectRandomImage(getString(R.string.txt_video_stream_game_desc), R.drawable.icon_connect_type3, 2))
        list.add(ConnectRandomImage(getString(R.string.txt_unblock_social_media), R.drawable.icon_connect_type4, 3))

        // nextInt(4) returns 0 to 3. Because the list order matches each entry's type, index 2
        // yields the entry whose type is 2.
        return list[Random.nextInt(list.size)]
    }

    private fun onlineConfig() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // The "setting_init" string is parsed by OnlineConfigModel, and its purchaseIconSwitch
        // shows or hides the row. Both texts are marked selected whatever the switch value.
        remoteConfig?.getString("setting_init")?.run {
            val model = OnlineConfigModel(this)
            findViewById<LinearLayout>(R.id.llNetflixAndTorrent).visibility =
                if (model.purchaseIconSwitch) View.VISIBLE else View.GONE

            findViewById<TextView>(R.id.tvNetflix).isSelected = true
            findViewById<TextView>(R.id.tvTorrent).isSelected = true
        }
    }
}

package com.github.shadowsocks.admob

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.google.android.gms.ads.formats.UnifiedNativeAd

/**
 * The view a native ad is put in; it shows the ad's headline in place of whatever it held.
 */
class TemplateView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {

    fun setNativeAd(ad: UnifiedNativeAd) {
        // Cleared first, so a second ad replaces the first.
        removeAllViews()
        addView(TextView(context).apply { text = ad.headline })
        // Visible again after a failed load may have hidden it.
        visibility = View.VISIBLE
    }
}

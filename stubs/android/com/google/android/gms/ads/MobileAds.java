/*
 * Stand-in for Google Mobile Ads (play-services-ads, not served here): com.google.android.gms.ads.MobileAds.
 * Only the members the app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    public static void initialize(Context context) {
        Log.d("Ads", "initialize " + context.getPackageName());
    }
}

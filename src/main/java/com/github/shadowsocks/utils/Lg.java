package com.github.shadowsocks.utils;

import android.util.Log;

/**
 * <p>
 * Lg: 日志工具类 (debug lines through android.util.Log; null messages allowed)
 * <p>
 */

public abstract class Lg {

    private static final String TAG = "FlixVPN";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        // A null tag uses the app tag; String.valueOf turns a null message into "null".
        Log.d(tag == null ? TAG : tag, String.valueOf(msg));
    }
}

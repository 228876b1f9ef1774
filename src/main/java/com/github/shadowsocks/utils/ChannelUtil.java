/*
 * Resolves the distribution channel string from a chain of sources: a static in-memory value, the
 * "apkchannel" entry of the "preference" SharedPreferences file, a channel reader that inspects
 * the installed package, and finally a fixed default. A channel found in the package is written
 * back through Preferences.setParam, so later calls find it in preferences.
 */
package com.github.shadowsocks.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.meituan.android.walle.WalleChannelReader;

/**
 * <p>
 * ChannelUtil: 渠道工具类
 * <p>
 */

public abstract class ChannelUtil {

    private static String mChannel;
    /**
     * 通过 walle 获取渠道
     */
    private static String getChannelV2(Context context) {
        String channel = WalleChannelReader.getChannel(context.getApplicationContext());
        // Null and empty results both become an empty string, so this never returns null.
        if (TextUtils.isEmpty(channel)) {
            channel = "";
        }
        return channel;
    }

    public static String getChannel(Context context) {
        if (context == null)
            return "wktv";
        return getChannel(context, "wktv");
    }

    /**
     * 获取当前渠道
     *
     * @param context        上下文
     * @param defaultChannel 默认的渠道
     */
    private static String getChannel(Context context,
                                    String defaultChannel) {
        if (context == null)
            return "wktv";
        // Only a non-empty cached value short-circuits, so an empty channel makes every call walk
        // the chain again.
        if (!TextUtils.isEmpty(mChannel))
            return mChannel;
        mChannel = ChannelUtil.getChannelFromSharedPreferences(context);
        if (!TextUtils.isEmpty(mChannel))
            return mChannel;
        mChannel = ChannelUtil.getChannelFromApk(context);
        if (!TextUtils.isEmpty(mChannel)) {
            saveChannelToSharedPreferences(context, mChannel);
            return mChannel;
        }
        return defaultChannel;
    }

    private static String mChannelFromApk;

    /**
     * 在apk中获取渠道
     */
    public static String getChannelFromApk(Context context) {
        // Stores whatever getChannelV2 returned, empty string included, so the package is read at
        // most once per process.
        if (mChannelFromApk != null)
            return mChannelFromApk;
        mChannelFromApk = getChannelV2(context);
        return mChannelFromApk;
    }


    private static void saveChannelToSharedPreferences(Context context, String channel) {
        if (context == null)
            return;
        Preferences.setParam(context, "apkchannel", channel);
    }

    private static String getChannelFromSharedPreferences(Context context) {
        if (context == null)
            return "";
        SharedPreferences p = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        return p.getString("apkchannel", "");
    }

}

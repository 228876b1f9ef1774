/*
 * Wraps the private SharedPreferences file named "preference" with type-dispatched get and set
 * helpers, and keeps a VIP flag on top of them. The runtime type of the default in getParam, or of
 * the value in setParam, picks the typed accessor; only String, Integer, Boolean, Float and Long
 * are handled. ChannelUtil reads the same file.
 */
package com.github.shadowsocks.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * <p>
 * Preferences: XML文件存储
 * <p>
 */

public abstract class Preferences {

    /**
     * 获取Share的值
     */
    public static Object getParam(Context context, String key, Object defaultObject) {
        if (TextUtils.isEmpty(key)) {
            return defaultObject;
        }
        SharedPreferences sp = context.getSharedPreferences("preference", Context.MODE_PRIVATE);

        // Any other default type, or an exception from the typed getter such as a stored value of
        // a different type, leaves the default as the result.
        Object object = defaultObject;
        try {
            if (defaultObject instanceof String) {
                object = sp.getString(key, (String) defaultObject);
            } else if (defaultObject instanceof Integer) {
                object = sp.getInt(key, (Integer) defaultObject);
            } else if (defaultObject instanceof Boolean) {
                object = sp.getBoolean(key, (Boolean) defaultObject);
            } else if (defaultObject instanceof Float) {
                object = sp.getFloat(key, (Float) defaultObject);
            } else if (defaultObject instanceof Long) {
                object = sp.getLong(key, (Long) defaultObject);
            }
        } catch (Exception e) {
        }
        return object;
    }


    /**
     * 设置Share
     */
    public static void setParam(Context context, String key, Object object) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        try {
            if (object instanceof String) {
                editor.putString(key, (String) object);
            } else if (object instanceof Integer) {
                editor.putInt(key, (Integer) object);
            } else if (object instanceof Boolean) {
                editor.putBoolean(key, (Boolean) object);
            } else if (object instanceof Float) {
                editor.putFloat(key, (Float) object);
            } else if (object instanceof Long) {
                editor.putLong(key, (Long) object);
            }
        } catch (Exception e) {
            // On failure the key is removed instead of keeping an old value; an unsupported type
            // puts nothing but still applies an empty edit.
            editor.remove(key);
        }
        editor.apply();
    }

    public static void setUserVip(Context mContext, int vType) {
        // Example: vType 2 or 3 stores true, while 1 or 0 stores false.
        if (vType >= 2) {
            setParam(mContext, "IS_VIP", true);
        } else {
            setParam(mContext, "IS_VIP", false);
        }
    }

    public static boolean getUserVip(Context mContext) {
        // The Boolean default makes getParam use getBoolean, so an unset key yields false.
        return (boolean) getParam(mContext, "IS_VIP", false);
    }

}

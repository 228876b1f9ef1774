/*
 * Reports the device's default time-zone ID, either raw or URL-encoded as UTF-8 for use in a query
 * string.
 */
package com.github.shadowsocks.utils;

import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.TimeZone;

public abstract class TimeZoneUtils {

    /**
     * 获取编码过的时区
     */
    public static String getEncodedTimeZoneId() {
        String zoneId = getTimeZoneId();
        if (TextUtils.isEmpty(zoneId)) {
            return "";
        }
        try {
            // For example, "America/Sao_Paulo" becomes "America%2FSao_Paulo"; an encoding failure
            // yields an empty string.
            zoneId = URLEncoder.encode(zoneId, "UTF-8");
        } catch (Exception ignored) {
            return "";
        }
        return zoneId;
    }

    public static String getTimeZoneId() {
        TimeZone zone = TimeZone.getDefault();
        return zone.getID();
    }

}

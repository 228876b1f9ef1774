/*
 * Static lookups of process, network, locale, SIM and clipboard state. The lookups that use a
 * system service return a fallback, or do nothing, when that service is missing.
 */
package com.github.shadowsocks.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Process;
import android.telephony.TelephonyManager;

import java.io.FileInputStream;
import java.util.List;
import java.util.Locale;

/**
 * <p>
 * SystemUtils: 系统信息工具类
 * <p>
 */

public abstract class SystemUtils {

    /**
     * The name of the process with this pid: first from ActivityManager, then (for this process,
     * API 28+) Application.getProcessName(), then /proc/pid/cmdline; null when none answers.
     */
    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The running-process list can be unavailable or can lack the pid; then the later
        // fallbacks are tried.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        // Application.getProcessName only reports the calling process, so it is used just when pid
        // is this process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && pid == Process.myPid()) {
            return Application.getProcessName();
        }
        // cmdline holds NUL-separated arguments; the name is the bytes before the first NUL within
        // the first 256, e.g. bytes "svc", NUL, "-x" give "svc".
        try (FileInputStream in = new FileInputStream("/proc/" + pid + "/cmdline")) {
            byte[] buffer = new byte[256];
            int len = in.read(buffer);
            int end = 0;
            while (end < len && buffer[end] != 0) {
                end++;
            }
            // An empty file reads -1 or 0 bytes, which leaves end at 0 and the result null.
            return end > 0 ? new String(buffer, 0, end, "UTF-8").trim() : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null info and so false; a network that is still connecting also
        // counts as not connected.
        return info != null && info.isConnected();
    }

    public static String getCurrentCountryCode() {
        // Comes from the default locale's country, which may be empty, not from the network or the
        // SIM.
        return Locale.getDefault().getCountry();
    }

    public static String getSimCountryIso(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service gives an empty string.
        return tm == null ? "" : tm.getSimCountryIso();
    }

    public static String getCurrentLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static void setClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("text", text));
        }
    }
}

/*
 * Provides a lazily created process-wide instance that looks up PackageInfo, with metadata, for a
 * package name and caches successful results, so repeated queries skip the package manager.
 * getVersionCode and getVersionName both go through getPackageInfo and turn a missing result into
 * 0 or an empty string. A lookup checks the cache without locking, then checks again and queries
 * under the class lock. Failed lookups are not cached and are retried on each call.
 */
package com.github.shadowsocks.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * 包管理
 * <p>
 */

public class PMWrapper {

    public static PMWrapper sPmWrapper;

    /**
     * Keyed by package name; holds only non-null PackageInfo values, since a failed query stores
     * nothing.
     */
    private Map<String, PackageInfo> mPackageInfoCache;

    private PMWrapper() {
        mPackageInfoCache = new ConcurrentHashMap<>();
    }

    public static PMWrapper getInstance() {
        if (sPmWrapper == null) {
            synchronized (PMWrapper.class) {
                if (sPmWrapper == null) {
                    sPmWrapper = new PMWrapper();
                }
            }
        }

        return sPmWrapper;
    }

    /**
     * 难免有一些APP无法获取到PackageInfo的信息，这么点就要记得try-catch
     */
    public PackageInfo getPackageInfo(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName) || context == null) {
            return null;
        }

        // This first check runs without the lock; the map is concurrent, so it may overlap a put
        // made by another thread.
        if (mPackageInfoCache.containsKey(packageName)) {
            Log.i("zyang", "Get PackageInfo from the cache-1");

            return mPackageInfoCache.get(packageName);
        }

        synchronized (PMWrapper.class) {
            // Checked again under the lock because another thread may have filled this entry while
            // this one waited.
            if (mPackageInfoCache.containsKey(packageName)) {
                Log.i("zyang", "Get PackageInfo from the cache-2");
                return mPackageInfoCache.get(packageName);
            }

            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                if (packageInfo != null) {
                    mPackageInfoCache.put(packageName, packageInfo);
                    Log.i("zyang", "The PackageInfo stored in the cache");
                }
            } catch (Throwable throwable) {
                //XXX 不做什么
            }

            // Yields null when the query threw or returned null, because nothing was stored for
            // this name.
            return mPackageInfoCache.get(packageName);
        }

    }

    public int getVersionCode(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return 0;
        }

        PackageInfo info = getPackageInfo(context, packageName);
        if (info != null) {
            return info.versionCode;
        }

        return 0;
    }

    public String getVersionName(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return "";
        }

        PackageInfo info = getPackageInfo(context, packageName);
        if (info != null) {
            return info.versionName;
        }

        return "";
    }
}

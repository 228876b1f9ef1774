/*
 * Stand-in for com.crashlytics.android.ndk.CrashlyticsNdk, the native crash kit handed to
 * Fabric.with (Crashlytics is not served here). It has no members of its own.
 */
package com.crashlytics.android.ndk;

public class CrashlyticsNdk {
}

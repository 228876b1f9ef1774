/*
 * Robolectric tests of the utils helpers: preferences that keep each stored type and the VIP flag,
 * name and token setters that keep the old value on empty input, byte-size formatting, a
 * package-info cache in PMWrapper, and URL-encoding of the default time zone id.
 */
package com.github.shadowsocks.utils

import android.content.pm.PackageInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun preferencesKeepEachType() {
        listOf("text", 7, true, 1.5f, 9L).forEachIndexed { i, value -> Preferences.setParam(app, "k$i", value) }
        assertEquals(listOf("text", 7, true, 1.5f, 9L),
                listOf("", 0, false, 0f, 0L).mapIndexed { i, default -> Preferences.getParam(app, "k$i", default) })
        // A stored value of another type gives the caller's default.
        assertEquals(5, Preferences.getParam(app, "k0", 5))
        // A level of 2 reads back as VIP while a level of 1 does not.
        Preferences.setUserVip(app, 2)
        assertTrue(Preferences.getUserVip(app))
        Preferences.setUserVip(app, 1)
        assertFalse(Preferences.getUserVip(app))
    }

    @Test
    fun userInfoIgnoresEmptyNameAndToken() {
        UserInfoUtil.setUserName(app, "ann@mail.example")
        UserInfoUtil.setUserName(app, "")
        UserInfoUtil.setToken(app, "t1")
        // A null token, like the empty name above, leaves the stored value unchanged.
        UserInfoUtil.setToken(app, null)
        assertEquals("ann@mail.example", UserInfoUtil.getUserName(app))
        assertEquals("t1", UserInfoUtil.getToken(app))
        // A null context gives an empty token rather than failing.
        assertEquals("", UserInfoUtil.getToken(null))
    }

    @Test
    fun readableFileSize() {
        // 1536 bytes gives 1.5 kB and 2 shl 20 gives 2 MB, so units step by 1024 and a whole
        // result drops its decimal.
        assertEquals(listOf("0B", "1.5 kB", "2 MB", "1 TB"),
                listOf(0L, 1536L, 2L shl 20, 1L shl 40).map { UserInfoUtil.readableFileSize(it) })
    }

    @Test
    fun pmWrapperCachesPackageInfo() {
        val pm = PMWrapper.getInstance()
        assertEquals("1.6.0.1", pm.getVersionName(app, app.packageName))
        assertEquals(16, pm.getVersionCode(app, app.packageName))
        // An unknown package gives null here, and an empty version name below.
        assertNull(pm.getPackageInfo(app, "com.example.cached"))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.cached"; versionName = "2.0" })
        val info = pm.getPackageInfo(app, "com.example.cached")
        shadowOf(app.packageManager).removePackage("com.example.cached")
        // Served from the cache once loaded, even after the package is gone.
        assertSame(info, pm.getPackageInfo(app, "com.example.cached"))
        assertEquals("", pm.getVersionName(app, "com.example.missing"))
    }

    @Test
    fun timeZoneIdIsUrlEncoded() {
        val default = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/Argentina/Buenos_Aires"))
            // The slashes become %2F while the underscore stays as it is.
            assertEquals("America%2FArgentina%2FBuenos_Aires", TimeZoneUtils.getEncodedTimeZoneId())
        } finally {
            TimeZone.setDefault(default)
        }
    }
}

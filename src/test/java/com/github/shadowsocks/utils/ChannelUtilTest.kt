/*
 * Tests the channel lookup order: a channel already stored under "apkchannel" wins; else the
 * channel Walle wrote into the APK Signing Block is returned and stored; else the default "wktv"
 * is returned. ChannelUtil and StatEx cache in static fields, so resetAnalytics clears them by
 * reflection before each lookup. writeChannelApk builds a minimal APK that the reader can parse.
 */
package com.github.shadowsocks.utils

import com.github.shadowsocks.statistics.StatEx
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Clears the process-wide analytics and channel state (kept in statics across Robolectric tests). */
internal fun resetAnalytics() {
    // Each field is static, so set(null, ...) writes it without an instance; isAccessible lifts
    // the private check.
    listOf(Triple(StatEx::class.java, "sIsInit", false), Triple(StatEx::class.java, "ignore", false),
            Triple(ChannelUtil::class.java, "mChannel", null), Triple(ChannelUtil::class.java, "mChannelFromApk", null))
            .forEach { (cls, name, value) -> cls.getDeclaredField(name).apply { isAccessible = true }.set(null, value) }
}

/** Writes a zip whose APK Signing Block holds a v2-signature-like pair, then Walle's channel pair. */
internal fun writeChannelApk(file: File, channel: String): String {
    val zip = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { it.putNextEntry(ZipEntry("classes.dex")); it.write(ByteArray(32)); it.closeEntry() }
    }.toByteArray()
    fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
    // Each pair is a uint64 length that counts the 4-byte id plus the value, then the id and the
    // value; a 40-byte value gives length 44 and 52 bytes in all.
    fun pair(id: Int, value: ByteArray) = le(12 + value.size).putLong(4L + value.size).putInt(id).put(value).array()
    val pairs = pair(0x7109871a, ByteArray(40) { it.toByte() }) + pair(0x71777777, """{"channel":"$channel"}""".toByteArray())
    // The size field counts everything after the leading size: the pairs, the trailing size (8)
    // and the 16-byte magic, hence pairs + 24.
    val size = pairs.size + 24L
    val block = le(pairs.size + 32).putLong(size).put(pairs).putLong(size).put("APK Sig Block 42".toByteArray()).array()
    // With no zip comment, the end of central directory record is the last 22 bytes, and its
    // offset 16 holds where the central directory starts.
    val eocd = zip.size - 22
    val centralDir = le(zip.size).put(zip).getInt(eocd + 16)
    // The block is spliced in right before the central directory, where the reader looks for it.
    val apk = le(zip.size + block.size).put(zip, 0, centralDir).put(block).put(zip, centralDir, zip.size - centralDir)
    // The central directory now starts block.size bytes later, so the EOCD offset field is moved
    // forward to match.
    apk.putInt(eocd + block.size + 16, centralDir + block.size)
    file.writeBytes(apk.array())
    return file.path
}

@RunWith(RobolectricTestRunner::class)
class ChannelUtilTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sourceDir = app.applicationInfo.sourceDir

    @Before
    fun setUp() = resetAnalytics()

    @After
    fun tearDown() {
        // Put back the real APK path so later tests do not read the temporary file.
        app.applicationInfo.sourceDir = sourceDir
        resetAnalytics()
    }

    @Test
    fun channelFromApkSigningBlockThenStoredElseDefault() {
        // Robolectric's APK has no signing block: the default channel, nothing stored.
        assertEquals("wktv", ChannelUtil.getChannel(app))
        assertEquals("", Preferences.getParam(app, "apkchannel", ""))

        // Clear the cached channel so the next lookup reads the new APK path.
        resetAnalytics()
        app.applicationInfo.sourceDir = writeChannelApk(File.createTempFile("channel", ".apk"), "google_play")
        assertEquals("google_play", ChannelUtil.getChannel(app))
        assertEquals("google_play", Preferences.getParam(app, "apkchannel", ""))

        // A stored channel wins over the APK's.
        resetAnalytics()
        Preferences.setParam(app, "apkchannel", "huawei")
        assertEquals("huawei", ChannelUtil.getChannel(app))
    }
}

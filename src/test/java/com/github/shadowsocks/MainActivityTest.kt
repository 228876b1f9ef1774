/*
 * Runs MainActivity, VpnService and a real ss-local child process under Robolectric. UidTraffic
 * replaces TrafficStats' per-uid counters with values a test sets. Vpn installs the native
 * executable, waits for the server list, keeps the activities it builds, and runs VpnService by
 * hand when the app asks to start or stop it. Every test class here brackets its tests with
 * Vpn.setUp() and Vpn.tearDown(), which reset the service controller and activity list that Vpn
 * holds. The tests cover connect and disconnect result codes, real traffic through the SOCKS port,
 * and ss-local dying.
 */
package com.github.shadowsocks

import android.app.Activity
import android.net.TrafficStats
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.shadowsocks.activity.ConnectActivity
import com.github.shadowsocks.activity.ConnectedActivity
import com.github.shadowsocks.activity.DisconnectActivity
import com.github.shadowsocks.bg.BaseService.State
import com.github.shadowsocks.bg.VpnService
import com.github.shadowsocks.http.Backend.app
import com.github.shadowsocks.http.Backend.waitForActivity
import com.github.shadowsocks.http.Backend.waitUntil
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.utils.Preferences
import com.github.shadowsocks.utils.UserInfoUtil
import com.sun.net.httpserver.HttpServer
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import vpn.free.unblock.secure.flixvpn.proxy.R

/** The app's per-uid counters, which a test sets (Robolectric's answer "unsupported"). */
@Implements(TrafficStats::class)
object UidTraffic {
    /**
     * Plain fields that a test raises and the app reads through the shadowed methods below.
     * Nothing here resets them between tests.
     */
    var tx = 0L
    var rx = 0L
    @Implementation @JvmStatic fun getUidTxBytes(uid: Int) = tx
    @Implementation @JvmStatic fun getUidRxBytes(uid: Int) = rx
}

/** Helpers: MainActivity with the backend's list, the VPN service run as the system would. */
object Vpn {
    /**
     * Null until runService() builds the service. Later runService() calls reuse it, so a second
     * start command reaches the same instance.
     */
    private var service: ServiceController<VpnService>? = null
    /**
     * Every activity built by main(), so tearDown() can pause, stop and destroy each one.
     */
    private val activities = ArrayList<ActivityController<*>>()

    fun setUp() {
        // Sticky events left by an earlier test would otherwise be delivered to subscribers that
        // register in this one.
        EventBus.getDefault().removeAllStickyEvents()
        // Robolectric installs no APK: the test gives the app the library dir an install would
        if (app.applicationInfo.nativeLibraryDir == null) app.applicationInfo.nativeLibraryDir = File(app.dataDir, "lib").path
        val dir = File(app.applicationInfo.nativeLibraryDir).apply { mkdirs() }
        // copyTo throws if /usr/bin/ss-local is absent, which fails setUp(). overwrite = true
        // replaces the copy left by an earlier test.
        File("/usr/bin/ss-local").copyTo(File(dir, "libss-local.so"), true).setExecutable(true)
        val provider = ServiceProvider.getInstance().apply { setOnResultListener(null) }
        // The list is emptied first, so the wait below succeeds only once requestServerList has
        // filled it again.
        provider.profileList.clear()
        provider.requestServerList(app, true)
        waitUntil("server list") { provider.profileList.isNotEmpty() }
    }

    fun tearDown() {
        service?.destroy()
        service = null
        activities.forEach { it.pause().stop().destroy() }
        activities.clear()
    }

    fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { activities.add(it) }.get()

    /** Runs what was started (onStartCommand), as the system does with startService. */
    fun runService() {
        // generateSequence ends at the first null. first() therefore takes the next pending start
        // and throws NoSuchElementException when nothing was started.
        val intent = generateSequence { shadowOf(app).nextStartedService }.first()
        assertEquals(VpnService::class.java.name, intent.component!!.className)
        // Reusing an existing controller sends the new start command to the running service
        // instead of creating a second one.
        service = (service ?: Robolectric.buildService(VpnService::class.java, intent).create()).startCommand(0, 1)
    }

    fun stopService() {
        // Checks that the app actually asked to stop VpnService before destroying it. If nothing
        // was asked, nextStoppedService is null and this throws.
        assertEquals(VpnService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service?.destroy()
        service = null
    }

    fun connect(main: MainActivity) {
        main.findViewById<View>(R.id.btnConnect).performClick()
        runService()
        // The state changes only after the service has started in the background, so the test
        // polls for it.
        waitUntil("Connected") { main.state == State.Connected }
    }

    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Walks the view tree depth-first for a TextView whose text begins with prefix. && binds
     * tighter than ||, so each branch tests one view kind.
     */
    fun shows(view: View, prefix: String): Boolean = view is TextView && view.text.startsWith(prefix) ||
            view is ViewGroup && (0 until view.childCount).any { shows(view.getChildAt(it), prefix) }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UidTraffic::class])
class MainActivityTest {
    @Before fun setUp() = Vpn.setUp()
    @After fun tearDown() = Vpn.tearDown()

    @Test
    fun connectAndDisconnectFlows() {
        val main = Vpn.main()
        assertEquals("Not connected", Vpn.text(main, R.id.tvState))
        assertEquals("United States", Vpn.text(main, R.id.tvServerName))
        Vpn.connect(main)
        assertEquals("Connected", Vpn.text(main, R.id.tvState))
        val connect = waitForActivity(ConnectActivity::class.java)
        // From ConnectActivity, result 21 starts nothing while 22 opens FreeTrailActivity.
        shadowOf(main).receiveResult(connect, 21, null)
        assertNull(shadowOf(app).nextStartedActivity)
        shadowOf(main).receiveResult(connect, 22, null)
        waitForActivity(FreeTrailActivity::class.java)

        // 3 KiB sent and 5 MiB received. After the 2.5-second wait, the usage page checked below
        // is expected to carry exactly these totals.
        UidTraffic.tx += 3 * 1024
        UidTraffic.rx += 5 * 1024 * 1024
        val until = System.currentTimeMillis() + 2500
        waitUntil("traffic") { System.currentTimeMillis() > until }
        main.findViewById<View>(R.id.btnConnect).performClick()
        val disconnect = waitForActivity(DisconnectActivity::class.java)
        // For DisconnectActivity, 17 starts and stops nothing and 18 opens PayActivity; only 19,
        // further down, stops the service.
        shadowOf(main).receiveResult(disconnect, 17, null)
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(shadowOf(app).nextStoppedService)
        shadowOf(main).receiveResult(disconnect, 18, null)
        val pay = waitForActivity(PayActivity::class.java)
        Preferences.setUserVip(app, 2)
        // With VIP set to 2, result 12292 from the pay page is expected to hide the free-trial
        // button.
        shadowOf(main).receiveResult(pay, 12292, null)
        assertEquals(View.GONE, main.findViewById<View>(R.id.tvFreeTrail).visibility)

        shadowOf(main).receiveResult(disconnect, 19, null)
        Vpn.stopService()
        val usage = waitForActivity(ConnectedActivity::class.java)
        // Expected values go through the same readableFileSize formatter, so the check does not
        // depend on its formatting.
        assertEquals(UserInfoUtil.readableFileSize(5L * 1024 * 1024), usage.getStringExtra("arg_rx_total"))
        assertEquals(UserInfoUtil.readableFileSize(3L * 1024), usage.getStringExtra("arg_tx_total"))
        waitUntil("Stopped") { main.state == State.Stopped }
        assertEquals("Connect", Vpn.text(main, R.id.btnConnect))
    }

    @Test
    fun trafficGoesThroughSsServerAndTestConnectionReports() {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { ex ->
            val body = "hello ${ex.remoteAddress.address.hostAddress}".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        http.start()
        try {
            val main = Vpn.main()
            Vpn.connect(main)
            val socks = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", DataStore.portProxy))
            val answer = URL("http://127.0.0.1:${http.address.port}/").openConnection(socks).getInputStream().reader().readText()
            assertEquals("hello 127.0.0.1", answer)
            main.findViewById<View>(R.id.llServer).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val list = main.findViewById<RecyclerView>(R.id.list)
            // Row 1 exists only once the RecyclerView has laid it out.
            waitUntil("Japan's row") { list.findViewHolderForAdapterPosition(1) != null }
            val japan = list.findViewHolderForAdapterPosition(1)!!.itemView
            // A long press runs a connection test on that server, and its result appears in the
            // view tree as "Connected in ...".
            assertTrue(japan.performLongClick())
            waitUntil("round trip shown") { Vpn.shows(main.window.decorView, "Connected in ") }

            // Core.stopService() only asks for the stop; Vpn.stopService() plays the system's
            // part, so the state is already Stopped on the next line.
            Core.stopService()
            Vpn.stopService()
            assertEquals(State.Stopped, main.state)
            // The same long press with no tunnel is expected to report a failure.
            japan.performLongClick()
            waitUntil("failure shown") { Vpn.shows(main.window.decorView, "Connection test failed") }
        } finally {
            http.stop(0)
        }
    }

    @Test
    fun deathOfSsLocalStopsTheService() {
        val main = Vpn.main()
        Vpn.connect(main)
        // Kills the child process whose command ends in libss-local.so. The service must notice
        // its death and move to Stopped on its own.
        ProcessHandle.current().children()
                .filter { it.info().command().orElse("").endsWith("libss-local.so") }
                .forEach { it.destroyForcibly() }
        waitUntil("Stopped") { main.state == State.Stopped }
        assertEquals("Not connected", Vpn.text(main, R.id.tvState))
    }
}

/*
 * Runs ss-local as a child process on a free loopback port and reports its lifetime as service
 * states. onStartCommand checks the profile, goes foreground, replaces any running process, picks
 * a port, launches ss-local and hands it to a watcher thread. The watcher polls the port until it
 * accepts, then posts Connected and the totals each second, and finally Stopped when the process
 * ends. Every watcher post runs on the main looper and acts only while its process is still the
 * current one, so a replaced or stopped process changes nothing. onDestroy ends the process and
 * posts Stopping, then Stopped.
 */
package com.github.shadowsocks.bg

import android.content.Intent
import android.net.TrafficStats
import android.os.Handler
import android.os.Looper
import android.os.Process as AndroidProcess
import androidx.core.app.NotificationCompat
import com.github.shadowsocks.Core
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.module.ServiceStateEvent
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.utils.Lg
import com.github.shadowsocks.utils.printLog
import org.greenrobot.eventbus.EventBus
import vpn.free.unblock.secure.flixvpn.proxy.R
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import com.github.shadowsocks.aidl.TrafficStats as SessionTraffic

/**
 * Runs the shadowsocks client (ss-local, carried as the native library libss-local.so) for the
 * current profile with a local SOCKS port on 127.0.0.1. Each state change is posted (sticky) as
 * ServiceStateEvent; while connected the session's totals are posted once a second.
 */
class VpnService : android.net.VpnService() {
    /**
     * The watcher's results run on the main thread, the same thread as onStartCommand and
     * onDestroy, so reads and writes of process take effect in order.
     */
    private val handler = Handler(Looper.getMainLooper())
    /** The running ss-local; a watcher whose process is no longer this one stays silent. */
    @Volatile private var process: Process? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The id is read at every start, so a reload after switchProfile uses the new profile.
        val profile = ProfileManager.getProfile(DataStore.profileId)
        if (profile == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        startForeground(1, NotificationCompat.Builder(this, Core.CHANNEL_SERVICE)
                .setContentTitle(profile.formattedName)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(Core.configureIntent(this))
                .build())
        // The old watcher's final post runs only after this method returns. By then process holds
        // the new one, or null, so the old watcher stays silent.
        process?.destroy()
        changeState(BaseService.State.Connecting)
        // Port 0 lets the system choose a free port. The socket is closed at once so that ss-local
        // can bind the port.
        val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val p = try {
            startSsLocal(profile, port)
        } catch (e: IOException) {
            printLog(e)
            process = null
            changeState(BaseService.State.Stopped)
            stopSelf()
            return START_NOT_STICKY
        }
        process = p
        // testConnection reads this port to reach ss-local's SOCKS listener.
        DataStore.portProxy = port
        thread(name = "ss-local-watcher") { watch(p, port) }
        return START_NOT_STICKY
    }

    /**
     * The flags give the server host, remote port, password, cipher method, local bind address and
     * local port. The merged output is read and logged line by line on its own thread, which keeps
     * ss-local from blocking on a full pipe.
     */
    private fun startSsLocal(profile: Profile, port: Int): Process = ProcessBuilder(
            File(applicationInfo.nativeLibraryDir, "libss-local.so").path,
            "-s", profile.host, "-p", profile.remotePort.toString(),
            "-k", profile.password, "-m", profile.method,
            "-b", "127.0.0.1", "-l", port.toString())
            .redirectErrorStream(true)
            .start()
            .also { p -> thread(name = "ss-local-log") { p.inputStream.bufferedReader().forEachLine { Lg.d("ss-local", it) } } }

    /**
     * Connected once the local port answers; then the totals every second until the process ends,
     * which (unless stopped or replaced meanwhile) makes the service Stopped.
     */
    private fun watch(p: Process, port: Int) {
        // Polls every 100 ms, and each attempt waits up to 500 ms for the connect.
        while (isAlive(p) && !answers(port)) Thread.sleep(100)
        if (isAlive(p)) {
            // The counters cover this uid, which ss-local shares as a child process. Totals are
            // differences from the baseline, so 5,000,000 sent at start and 5,300,000 a second
            // later give txTotal 300,000.
            val uid = AndroidProcess.myUid()
            val tx0 = TrafficStats.getUidTxBytes(uid)
            val rx0 = TrafficStats.getUidRxBytes(uid)
            handler.post { if (process === p) changeState(BaseService.State.Connected) }
            while (isAlive(p)) {
                Thread.sleep(1000)
                val stats = SessionTraffic(TrafficStats.getUidTxBytes(uid) - tx0, TrafficStats.getUidRxBytes(uid) - rx0)
                handler.post { if (process === p) EventBus.getDefault().post(stats) }
            }
        }
        // Reached when ss-local has exited, whether it never answered or ran until now.
        handler.post {
            if (process === p) {
                process = null
                changeState(BaseService.State.Stopped)
                stopSelf()
            }
        }
    }

    /**
     * exitValue throws while the process still runs, which marks it alive.
     */
    private fun isAlive(p: Process) = try {
        p.exitValue()
        false
    } catch (e: IllegalThreadStateException) {
        true
    }

    private fun answers(port: Int) = try {
        // Only whether the connect succeeds matters, and the socket is closed at once.
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 500) }
        true
    } catch (e: IOException) {
        false
    }

    /**
     * Sticky, so a screen registering later still gets the last state.
     */
    private fun changeState(state: BaseService.State) =
            EventBus.getDefault().postSticky(ServiceStateEvent(state))

    override fun onDestroy() {
        val p = process
        if (p != null) {
            // process is cleared first, so the watcher's final post finds a different value and
            // neither posts a second Stopped nor calls stopSelf.
            process = null
            changeState(BaseService.State.Stopping)
            p.destroy()
            // Waits on the main thread until ss-local has exited, so Stopped is posted only after
            // it is gone.
            p.waitFor()
            changeState(BaseService.State.Stopped)
        }
        super.onDestroy()
    }
}

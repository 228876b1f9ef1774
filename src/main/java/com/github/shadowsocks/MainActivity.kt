/*
 * Main screen that drives the VPN through Core and shows its state from EventBus events. The
 * sticky ServiceStateEvent delivers the service's last state as soon as the activity registers.
 * TrafficStats events carry the session totals, and a ServiceEvent after each server-list load
 * refreshes the server row. The connect button's action depends on the current state, and only a
 * connect started here opens the connect page on reaching Connected. Other pages replace the main
 * panel in the fragment container until back or handleClickLogic restores it. onActivityResult
 * routes the results of the connect, disconnect and pay pages by request code.
 */
package com.github.shadowsocks

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.module.ServiceEvent
import com.github.shadowsocks.module.ServiceStateEvent
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.utils.Preferences
import com.github.shadowsocks.utils.Router
import com.github.shadowsocks.utils.UserInfoUtil
import com.github.shadowsocks.utils.readableMessage
import com.google.android.material.snackbar.Snackbar
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import vpn.free.unblock.secure.flixvpn.proxy.R
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import kotlin.concurrent.thread

/**
 * The main screen: state, current server, connect / disconnect, free trial, and the server list and
 * about pages in a fragment container.
 */
@Route(path = "/app/main")
class MainActivity : AppCompatActivity() {
    /**
     * onActivityResult tells the pages opened through Router apart by these request codes.
     * RESULT_PAY_PAGE is compared against the result code instead, whatever request opened the
     * page.
     */
    companion object {
        private const val REQUEST_CONNECT = 1021
        private const val REQUEST_DISCONNECT = 1019
        private const val REQUEST_PAY = 1018
        private const val RESULT_PAY_PAGE = 12292
    }

    /**
     * Written only by onCreate and onServiceStateChanged. It drives both labels and the connect
     * button's action.
     */
    var state = BaseService.State.Idle
        private set
    /** The session's latest totals, shown on the usage page after a disconnect. */
    private var traffic = TrafficStats()
    /** Set by a connect the user asked for: the connect page opens once it is Connected. */
    private var connectRequested = false
    /**
     * The last value given to showFreeTrailButton. It is applied again when the pay page returns,
     * since VIP status may have changed there.
     */
    private var freeTrailWanted = true

    /**
     * Lazy, so the lookups happen on first use, after setContentView has run.
     */
    private val mainPanel by lazy { findViewById<View>(R.id.mainPanel) }
    private val fragmentHolder by lazy { findViewById<View>(R.id.fragmentHolder) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<View>(R.id.btnConnect).setOnClickListener {
            // Connected asks for confirmation through the disconnect page. Connecting stops at
            // once, and Stopping ignores taps. Idle and Stopped start the service, or without a
            // current profile show a message and fetch the server list.
            when (state) {
                BaseService.State.Connected -> Router.openDisconnectPage(this, REQUEST_DISCONNECT)
                BaseService.State.Connecting -> Core.stopService()
                BaseService.State.Stopping -> { }
                else -> if (ServiceProvider.getInstance().currentProfile == null) {
                    snackBar(getString(R.string.main_no_server)).show()
                    ServiceProvider.getInstance().requestServerList(this)
                } else startService()
            }
        }
        findViewById<View>(R.id.llServer).setOnClickListener { showFragment(ProfilesBackUpFragment()) }
        findViewById<View>(R.id.tvAbout).setOnClickListener {
            (ARouter.getInstance().build("/fragment/about").navigation(this) as? Fragment)?.let { showFragment(it) }
        }
        findViewById<View>(R.id.tvFreeTrail).setOnClickListener { Router.open(this, "/app/free_trail") }
        showFreeTrailButton(true)
        // The registration comes before the Idle check below: on the main thread, EventBus hands a
        // sticky MAIN event to onServiceStateChanged inside register, so state already holds the
        // service's last state.
        EventBus.getDefault().register(this) // the service's last state arrives here (sticky)
        if (state == BaseService.State.Idle) state = BaseService.State.Stopped // no service ran yet
        updateState()
        updateServer()
        // ServiceProvider is a process-wide singleton, so a list loaded earlier in the process is
        // reused instead of fetched again.
        if (ServiceProvider.getInstance().profileList.isEmpty()) ServiceProvider.getInstance().requestServerList(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    fun startService() {
        // Set before the call so that the Connected state posted by the service opens the connect
        // page once. A Connected delivered from the sticky event at creation leaves it false.
        connectRequested = true
        Core.startService()
    }

    fun reloadService() {
        connectRequested = true
        Core.reloadService()
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onServiceStateChanged(event: ServiceStateEvent) {
        state = event.state
        updateState()
        // Connecting resets the totals so a later disconnect reports only the new session. Stopped
        // drops a pending request, so a failed connect does not leave the flag set.
        when (state) {
            BaseService.State.Connecting -> traffic = TrafficStats()
            BaseService.State.Connected -> if (connectRequested) {
                connectRequested = false
                Router.openConnectPage(this, REQUEST_CONNECT)
            }
            BaseService.State.Stopped -> connectRequested = false
            else -> { }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTrafficUpdated(stats: TrafficStats) {
        // Kept even when no page is open, because onActivityResult reports these totals after a
        // disconnect. The page in the holder receives them only if it is a ToolbarFragment.
        traffic = stats
        (supportFragmentManager.findFragmentById(R.id.fragmentHolder) as? ToolbarFragment)
                ?.onTrafficUpdated(DataStore.profileId, stats)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onServiceEvent(event: ServiceEvent) = updateServer()

    private fun updateState() {
        findViewById<TextView>(R.id.tvState).setText(when (state) {
            BaseService.State.Connecting -> R.string.txt_connecting
            BaseService.State.Connected -> R.string.txt_connected
            BaseService.State.Stopping -> R.string.main_state_stopping
            else -> R.string.main_state_idle
        })
        // canStop is true only for Connecting and Connected, so the button reads stop during a
        // connect as well. This matches the click handler, which stops a Connecting service.
        findViewById<TextView>(R.id.btnConnect).setText(if (state.canStop) R.string.stop else R.string.start_service_default)
    }

    private fun updateServer() {
        val profile = ServiceProvider.getInstance().currentProfile
        findViewById<TextView>(R.id.tvServerName).text = profile?.formattedName ?: getString(R.string.main_no_server)
        // Falls back to the generic flag when the profile has no country or no flag asset exists
        // for it.
        val flag = profile?.country?.let { ServiceProvider.getDrawableByCountryCode(this, it) }
        if (flag != null) findViewById<ImageView>(R.id.imgFlag).setImageDrawable(flag)
        else findViewById<ImageView>(R.id.imgFlag).setImageResource(R.drawable.ic_country_flag)
    }

    private fun showFragment(fragment: Fragment) {
        mainPanel.visibility = View.GONE
        fragmentHolder.visibility = View.VISIBLE
        // replace drops any page already shown. commitAllowingStateLoss lets the swap run even
        // after state was saved, at the cost of losing it if the activity is recreated.
        supportFragmentManager.beginTransaction().replace(R.id.fragmentHolder, fragment).commitAllowingStateLoss()
    }

    /**
     * Leaves the page shown in the fragment container and returns to the main panel.
     */
    fun handleClickLogic() {
        // The page is removed rather than hidden, so showFragment always starts from a fresh
        // instance.
        supportFragmentManager.findFragmentById(R.id.fragmentHolder)?.let {
            supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
        }
        fragmentHolder.visibility = View.GONE
        mainPanel.visibility = View.VISIBLE
        showFreeTrailButton(true)
        updateServer()
    }

    override fun onBackPressed() {
        // Back first closes an open page, and only from the main panel does it leave the activity.
        if (fragmentHolder.visibility == View.VISIBLE) handleClickLogic() else super.onBackPressed()
    }

    /**
     * Shows the free-trial button when asked to, never for a VIP user.
     */
    fun showFreeTrailButton(show: Boolean) {
        // The wish is stored even when VIP status hides the button, so it can be applied again
        // later.
        freeTrailWanted = show
        findViewById<View>(R.id.tvFreeTrail).visibility =
                if (show && !Preferences.getUserVip(this)) View.VISIBLE else View.GONE
    }

    /**
     * Asks the backend through the running ss-local and shows the round trip (or the failure).
     */
    fun testConnection() {
        val url = URL(getString(R.string.api_base_url))
        // The port is the one VpnService stored after starting ss-local, so the request travels
        // through the tunnel.
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", DataStore.portProxy))
        // The network call runs off the main thread, and the text is shown on the UI thread
        // afterwards.
        thread(name = "connection-test") {
            val result = try {
                val start = System.nanoTime()
                val connection = url.openConnection(proxy) as HttpURLConnection
                // Connect and read each wait up to 10 s, so a dead tunnel can take about 20 s to
                // report.
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.useCaches = false
                try {
                    connection.responseCode // any HTTP answer came through the tunnel
                } finally {
                    connection.disconnect()
                }
                // nanoTime counts nanoseconds, so dividing by 1,000,000 gives milliseconds. For
                // example, 250,000,000 ns shows as 250, covering connect plus the wait for the
                // status line.
                getString(R.string.connection_test_available, (System.nanoTime() - start) / 1000000)
            } catch (e: Exception) {
                getString(R.string.connection_test_error, e.readableMessage)
            }
            runOnUiThread { snackBar(result).show() }
        }
    }

    fun snackBar(text: CharSequence): Snackbar =
            Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG)

    fun debugToast(msg: String) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // This check comes before the request-code switch, so any page returning this code
        // refreshes the free-trial button.
        if (resultCode == RESULT_PAY_PAGE) showFreeTrailButton(freeTrailWanted)
        when (requestCode) {
            REQUEST_CONNECT -> if (resultCode == 22) Router.open(this, "/app/free_trail")
            REQUEST_DISCONNECT -> when (resultCode) {
                19 -> {
                    // The totals are taken before stopping, so the usage page shows the session
                    // that just ended, received bytes first and sent bytes second.
                    val stats = traffic
                    Core.stopService()
                    Router.openUsageInfoPage(this, UserInfoUtil.readableFileSize(stats.rxTotal),
                            UserInfoUtil.readableFileSize(stats.txTotal))
                }
                18 -> Router.openPayPage(this, "DisconnectRemoveAd", REQUEST_PAY)
            }
            // The pay page's result matters only through the RESULT_PAY_PAGE check above.
            REQUEST_PAY -> { }
            else -> {
                // Other request codes are also passed to the page in the holder, which may have
                // started that request.
                super.onActivityResult(requestCode, resultCode, data)
                supportFragmentManager.findFragmentById(R.id.fragmentHolder)?.onActivityResult(requestCode, resultCode, data)
            }
        }
    }
}

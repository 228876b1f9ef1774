/*
 * Holds the handles that the screens and the VPN service share: the Application, the notification
 * channel id and a factory for the notification's tap intent. init must run before anything else
 * uses app or configureIntent, because both are lateinit and throw until they are set.
 * switchProfile writes the chosen id to DataStore, and VpnService reads that id on each start.
 * startService, reloadService and stopService each send an intent to VpnService.
 */
package com.github.shadowsocks

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat
import com.github.shadowsocks.bg.VpnService
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import vpn.free.unblock.secure.flixvpn.proxy.R
import kotlin.reflect.KClass

object Core {
    /**
     * VpnService builds its foreground notification on this channel id, and
     * updateNotificationChannels registers the channel under it.
     */
    const val CHANNEL_SERVICE = "service-vpn"

    lateinit var app: Application
    /** Opens the screen the service notification leads to. */
    lateinit var configureIntent: (Context) -> PendingIntent

    fun init(app: Application, configureClass: KClass<out Any>) {
        this.app = app
        // Request code 0 with the same target gives one PendingIntent slot per activity class.
        // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one.
        configureIntent = {
            PendingIntent.getActivity(it, 0, Intent(it, configureClass.java)
                    .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), PendingIntent.FLAG_IMMUTABLE)
        }
        updateNotificationChannels()
    }

    /**
     * (Re)creates the service notification channel, so its name follows the current locale.
     */
    fun updateNotificationChannels() {
        // Channels exist only from API 26. Below that, no channel is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.getSystemService(app, NotificationManager::class.java)!!.createNotificationChannel(
                    NotificationChannel(CHANNEL_SERVICE, app.getText(R.string.service_vpn), NotificationManager.IMPORTANCE_LOW))
        }
    }

    fun switchProfile(id: Long): Profile? {
        // The id is stored even when no profile has it, so the result can be null while the next
        // start still reads this id.
        DataStore.profileId = id
        return ProfileManager.getProfile(id)
    }

    /** Starts the VPN service for the current profile; a running one restarts with it. */
    fun startService() = ContextCompat.startForegroundService(app, Intent(app, VpnService::class.java))

    /**
     * A running VpnService gets onStartCommand again, destroys its ss-local and starts one for the
     * current profile.
     */
    fun reloadService() = startService()

    fun stopService() = app.stopService(Intent(app, VpnService::class.java))
}

package com.github.shadowsocks.pay

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Stand-in for the Paymentwall (card) SDK's background service, which the pay page starts; the
 * SDK is not available, so the service only runs and binds to nothing.
 */
class BrickService : Service() {
    /**
     * No binder: the service can be started but binding yields nothing.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}

/*
 * A service that stops itself on every start command, is not restarted by the system, and returns
 * no binder.
 */
package com.obvimex.box.core.controlpanel

import android.app.Service
import android.content.Intent
import android.os.IBinder

class IcyBoxControlPanelProviderService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}

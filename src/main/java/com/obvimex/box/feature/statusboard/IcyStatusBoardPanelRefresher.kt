/*
 * Refreshes the "icybox_status_board" control panel once a second on the main looper, but only
 * while the stored preference says the status board panel is visible. sync reads that preference
 * and either starts or stops the loop. The runnable re-posts itself after each refresh and ends
 * the loop when the context has been cleared or the preference is off. running and appContext are
 * plain fields that the runnable reads on the main looper.
 */
package com.obvimex.box.feature.statusboard

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.common.isStatusBoardPanelVisible
import com.obvimex.box.core.controlpanel.IcyBoxControlPanelRegistrar

object IcyStatusBoardPanelRefresher {
    private const val RefreshIntervalMs = 1000L

    private val mainHandler = Handler(Looper.getMainLooper())
    private var appContext: Context? = null
    private var running = false
    /**
     * Each tick checks the preference again before updating the panel, so turning the preference
     * off stops the loop within one interval.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            val context = appContext
            // appContext is null after stop(), which can happen if a tick was already running.
            if (context == null) {
                running = false
                return
            }
            val prefs = SharedPreferencesManager.getInstance(context)
            if (!prefs.isStatusBoardPanelVisible) {
                stop()
                return
            }

            IcyBoxControlPanelRegistrar.registerOrUpdatePanel(context, "icybox_status_board")
            mainHandler.postDelayed(this, RefreshIntervalMs)
        }
    }

    fun sync(context: Context) {
        val appCtx = context.applicationContext
        val prefs = SharedPreferencesManager.getInstance(appCtx)
        if (prefs.isStatusBoardPanelVisible) {
            start(appCtx)
        } else {
            stop()
        }
    }

    fun start(context: Context) {
        // The context is replaced even when the loop is already running, so the next tick uses the
        // latest one.
        appContext = context.applicationContext
        if (running) {
            return
        }
        running = true
        // Removing callbacks first keeps only one copy of the runnable queued.
        mainHandler.removeCallbacks(refreshRunnable)
        mainHandler.post(refreshRunnable)
    }

    fun stop() {
        running = false
        mainHandler.removeCallbacks(refreshRunnable)
        appContext = null
    }
}

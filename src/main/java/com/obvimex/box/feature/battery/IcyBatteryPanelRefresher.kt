/*
 * Refreshes battery control panels every two seconds on the main thread while a preference keeps
 * the battery panel visible. sync starts or stops the loop from that preference. The one runnable
 * re-reads the preference on each tick, updates a single panel and reposts itself. The context,
 * running flag and tick counter are shared by all three entry points.
 */
package com.obvimex.box.feature.battery

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.common.isBatteryPanelVisible
import com.obvimex.box.core.common.showBatteryChartPanel
import com.obvimex.box.core.controlpanel.IcyBoxControlPanelRegistrar

object IcyBatteryPanelRefresher {
    private const val RefreshIntervalMs = 2000L
    private const val ChartRefreshEveryTicks = 5

    private val mainHandler = Handler(Looper.getMainLooper())
    private var appContext: Context? = null
    private var running = false
    private var refreshTick = 0

    private val refreshRunnable = object : Runnable {
        override fun run() {
            // With no stored context the loop ends without reposting, and running is cleared so a
            // later start can post again.
            val context = appContext ?: return run {
                running = false
            }
            val preferences = SharedPreferencesManager.getInstance(context)
            if (!preferences.isBatteryPanelVisible) {
                stop()
                return
            }

            // The chart panel is only refreshed every few ticks; the plain panel otherwise.
            val panelKey = if (preferences.showBatteryChartPanel &&
                refreshTick % ChartRefreshEveryTicks == 0
            ) {
                "icybox_battery_chart"
            } else {
                "icybox_battery"
            }

            IcyBoxControlPanelRegistrar.registerOrUpdatePanel(
                context,
                panelKey
            )
            // The tick restarts at 0 after stop, so ticks 0, 5 and 10 pick the chart panel, which
            // then updates every 10 s.
            refreshTick += 1
            mainHandler.postDelayed(this, RefreshIntervalMs)
        }
    }

    fun sync(context: Context) {
        val appContext = context.applicationContext
        if (SharedPreferencesManager.getInstance(appContext).isBatteryPanelVisible) {
            start(appContext)
        } else {
            stop()
        }
    }

    fun start(context: Context) {
        appContext = context.applicationContext
        // The context is replaced even when the loop is already running; the guard stops a second
        // runnable chain.
        if (running) return
        running = true
        mainHandler.removeCallbacks(refreshRunnable)
        // The first refresh comes one interval after start, not at once.
        mainHandler.postDelayed(refreshRunnable, RefreshIntervalMs)
    }

    fun stop() {
        running = false
        // With the chart enabled, the next start's first refresh updates the chart panel.
        refreshTick = 0
        mainHandler.removeCallbacks(refreshRunnable)
    }
}

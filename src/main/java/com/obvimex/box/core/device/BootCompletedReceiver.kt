/*
 * Handles boot, locked-boot and keep-alive restart broadcasts. A restart only re-syncs the
 * keep-alive service and rebinds the notification listener, and only when an auth session exists
 * and notification popups are enabled. A boot always reschedules self-notifications. If boot auto
 * start is enabled, it then starts each feature service that its preference allows and reapplies
 * audio and panel state.
 */
package com.obvimex.box.core.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.common.autoFrameScreenshotsEnabled
import com.obvimex.box.core.common.hasAuthSession
import com.obvimex.box.core.controlpanel.IcyBoxControlPanelRegistrar
import com.obvimex.box.feature.adblock.IcyAdBlockPanelRefresher
import com.obvimex.box.feature.battery.IcyBatteryPanelRefresher
import com.obvimex.box.feature.bluetooth.service.BluetoothMonitorService
import com.obvimex.box.feature.compass.IcyCompassPanelRefresher
import com.obvimex.box.feature.notificationpopup.service.NotificationPopupListenerService
import com.obvimex.box.feature.screenshot.ScreenshotWatchService
import com.obvimex.box.feature.selfnotify.IcySelfNotifyScheduler
import com.obvimex.box.feature.statusboard.IcyStatusBoardPanelRefresher
import com.obvimex.box.feature.tuner.IcyAudioTuner
import com.obvimex.box.feature.weather.service.WeatherUpdateService

class BootCompletedReceiver : BroadcastReceiver() {

    /**
     * Any other action falls through and nothing happens.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val isBootAction = intent.action == Intent.ACTION_BOOT_COMPLETED ||
            intent.action == Intent.ACTION_LOCKED_BOOT_COMPLETED
        val isRestartAction = intent.action == IcyKeepAliveService.ACTION_RESTART_KEEP_ALIVE
        if (isBootAction || isRestartAction) {
            val prefs = SharedPreferencesManager(context)
            // The restart path returns early, so it never depends on the boot auto start
            // preference and never reschedules notifications.
            if (isRestartAction) {
                if (prefs.hasAuthSession && prefs.isNotificationPopupEnabled()) {
                    IcyKeepAliveService.sync(context)
                    NotificationPopupListenerService.ensureBound(context)
                }
                return
            }
            // Runs before the auto start check, so self-notifications are rescheduled even when
            // the user disabled auto start.
            IcySelfNotifyScheduler.scheduleAll(context)

            if (prefs.isBootAutoStartEnabled().not()) {
                Log.d(TAG, "Skip boot auto start because the user disabled it")
                return
            }

            if (prefs.isBluetoothPopupEnabled()) {
                BluetoothMonitorService.start(context)
            }

            // This is the same pair of calls as the restart path, but here it is not gated on
            // hasAuthSession.
            if (prefs.isNotificationPopupEnabled()) {
                IcyKeepAliveService.sync(context)
                NotificationPopupListenerService.ensureBound(context)
            }

            if (prefs.isWeatherWallpaperAutoUpdateEnabled()) {
                WeatherUpdateService.start(context)
            }

            if (prefs.autoFrameScreenshotsEnabled) {
                ScreenshotWatchService.start(context)
            }

            // These calls run on every boot that passes the auto start check, with no per-feature
            // preference gate.
            IcyAudioTuner.applySavedSettings(context)
            IcyBoxControlPanelRegistrar.registerOrUpdate(context)
            IcyAdBlockPanelRefresher.sync(context)
            IcyBatteryPanelRefresher.sync(context)
            IcyCompassPanelRefresher.sync(context)
            IcyStatusBoardPanelRefresher.sync(context)
        }
    }

    companion object {
        private const val TAG = "BootCompletedReceiver"
    }
}

/*
 * Runs a foreground service while the stored preferences show both an auth session and the
 * notification popup option, and checks that condition again on start, on each tick and on
 * teardown. Callers use sync, start and stop on the companion. These debounce start requests and
 * keep volatile flags shared with the running instance. Once in the foreground, a runnable on the
 * main looper calls the popup listener's overlay recovery, first after 3 seconds and then every 30
 * seconds. If the service is destroyed without an app stop, or its task is removed, a wake-up
 * alarm sends the restart action to BootCompletedReceiver 5 seconds later.
 */
package com.obvimex.box.core.device

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.obvimex.box.MainActivity
import com.obvimex.box.R
import com.obvimex.box.core.common.SharedPreferencesManager
import com.obvimex.box.core.common.hasAuthSession
import com.obvimex.box.core.common.isNotificationPopupEnabled
import com.obvimex.box.feature.notificationpopup.service.NotificationPopupListenerService

class IcyKeepAliveService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The tick posts itself again, so one chain runs until the condition fails. At that point it
     * stops the service instead of posting again.
     */
    private val keepAliveTick = object : Runnable {
        override fun run() {
            if (!shouldKeepAlive(this@IcyKeepAliveService)) {
                stopSelf()
                return
            }
            NotificationPopupListenerService.recoverOverlayOnAppForeground(
                this@IcyKeepAliveService,
                true
            )
            handler.postDelayed(this, KEEP_ALIVE_INTERVAL_MS)
        }
    }
    /**
     * Stops startForeground from being called twice when onStartCommand runs again on the same
     * instance; onDestroy resets it.
     */
    private var isForegroundStarted = false

    override fun onCreate() {
        super.onCreate()
        // Clearing the stamp here means a later start, after this instance dies, is not held back
        // by the 5 second debounce.
        isRunning = true
        lastStartRequestedAt = 0L
        ensureChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!shouldKeepAlive(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Any failure to go foreground stops the service, and START_NOT_STICKY keeps the system
        // from recreating it.
        if (!promoteToForeground()) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Removing the callback first keeps repeated start commands from stacking tick chains, and
        // each command pushes the first tick to 3 seconds out.
        handler.removeCallbacks(keepAliveTick)
        handler.postDelayed(keepAliveTick, KEEP_ALIVE_INITIAL_DELAY_MS)
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // This is read before any state is cleared. A stop through stop() sets stopRequestedByApp,
        // so only other teardowns schedule a restart. A failed foreground promotion while the
        // condition still holds is one of those.
        val shouldRestart = !stopRequestedByApp && shouldKeepAlive(this)
        handler.removeCallbacks(keepAliveTick)
        isForegroundStarted = false
        isRunning = false
        if (shouldRestart) {
            scheduleRestart(this)
        }
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // The service is not stopped here; this only arms the restart alarm while the condition
        // holds.
        if (shouldKeepAlive(this)) {
            scheduleRestart(this)
        }
        super.onTaskRemoved(rootIntent)
    }

    private fun ensureChannel() {
        val manager = getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            KEEP_ALIVE_CHANNEL_ID,
            "冰云工具箱",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "冰云工具箱前台保活常驻通知"
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

    private fun promoteToForeground(): Boolean {
        if (isForegroundStarted) {
            return true
        }

       // Any exception from startForeground is logged and turned into false, which makes
       // onStartCommand stop the service.
       return runCatching {
            startForeground(KEEP_ALIVE_NOTIFICATION_ID, createNotification())
            isForegroundStarted = true
            true
        }.onFailure { error ->
            Log.w(TAG, "Unable to promote keep-alive service to foreground", error)
        }.getOrDefault(false)
    }

    private fun createNotification(): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, which opens
        // MainActivity when the notification is tapped.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return Notification.Builder(this, KEEP_ALIVE_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(KEEP_ALIVE_NOTIFICATION_TITLE)
            .setContentText(KEEP_ALIVE_NOTIFICATION_TEXT)
            .setStyle(Notification.BigTextStyle().bigText(KEEP_ALIVE_NOTIFICATION_TEXT))
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()
    }

    companion object {
        const val ACTION_RESTART_KEEP_ALIVE = "com.obvimex.box.action.RESTART_KEEP_ALIVE"

        private const val TAG = "IcyKeepAliveService"
        private const val KEEP_ALIVE_NOTIFICATION_ID = 6106
        private const val KEEP_ALIVE_NOTIFICATION_TEXT = "过尽千帆皆不是，斜晖脉脉水悠悠"
        private const val KEEP_ALIVE_NOTIFICATION_TITLE = "冰云工具箱运行中"
        private const val KEEP_ALIVE_CHANNEL_ID = "icybox_keep_alive"
        private const val KEEP_ALIVE_INITIAL_DELAY_MS = 3_000L
        private const val KEEP_ALIVE_INTERVAL_MS = 30_000L
        private const val START_REQUEST_DEBOUNCE_MS = 5_000L
        private const val RESTART_DELAY_MS = 5_000L
        private const val RESTART_REQUEST_CODE = 6107

        @Volatile
        private var isRunning = false

        /**
         * stop() sets this flag, start() clears it, and onDestroy reads it to decide on a restart.
         */
        @Volatile
        private var stopRequestedByApp = false

        /**
         * Uptime in milliseconds of the last start request; 0 means no request is pending.
         */
        @Volatile
        private var lastStartRequestedAt = 0L

       fun sync(context: Context) {
            if (shouldKeepAlive(context)) {
                start(context)
            } else {
                stop(context)
            }
        }

        fun start(context: Context) {
            val appContext = context.applicationContext
            // The stop flag and any armed restart alarm are cleared even when the service is
            // already running.
            stopRequestedByApp = false
            cancelScheduledRestart(appContext)
            if (isRunning) {
                return
            }
            val now = SystemClock.uptimeMillis()
            // Example: a request at uptime 10_000 sets the stamp. One at 13_000 gives 3_000, which
            // is below 5_000, so it returns. One at 15_000 goes through.
            if (now - lastStartRequestedAt < START_REQUEST_DEBOUNCE_MS) {
                return
            }
            lastStartRequestedAt = now
            val intent = Intent(appContext, IcyKeepAliveService::class.java)
            runCatching {
                appContext.startForegroundService(intent)
            }.onFailure { error ->
                lastStartRequestedAt = 0L
                Log.w(TAG, "Unable to start keep-alive foreground service", error)
            }
        }

        fun stop(context: Context) {
            val appContext = context.applicationContext
            stopRequestedByApp = true
            lastStartRequestedAt = 0L
            cancelScheduledRestart(appContext)
            runCatching {
                // The flag is set first, so the onDestroy this triggers schedules no restart.
                appContext.stopService(Intent(appContext, IcyKeepAliveService::class.java))
            }.onFailure { error ->
                Log.w(TAG, "Unable to stop keep-alive foreground service", error)
            }
        }

        private fun shouldKeepAlive(context: Context): Boolean {
            val prefs = SharedPreferencesManager.getInstance(context.applicationContext)
            return prefs.hasAuthSession && prefs.isNotificationPopupEnabled
        }

        private fun scheduleRestart(context: Context) {
            val appContext = context.applicationContext
            // The condition may have changed since teardown began; in that case any stale alarm is
            // removed instead.
            if (!shouldKeepAlive(appContext)) {
                cancelScheduledRestart(appContext)
                return
            }
            val alarmManager = appContext.getSystemService(AlarmManager::class.java) ?: return
            val pendingIntent = restartPendingIntent(
                context = appContext,
                flags = PendingIntent.FLAG_UPDATE_CURRENT
            ) ?: return
            // elapsedRealtime matches the ELAPSED_REALTIME_WAKEUP base and keeps counting during
            // deep sleep, unlike the uptime used for debouncing.
            val triggerAtMillis = SystemClock.elapsedRealtime() + RESTART_DELAY_MS
            runCatching {
                // If the exact alarm call throws, the same trigger time is set as an inexact
                // alarm.
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerAtMillis,
                    pendingIntent
                )
            }.onFailure { error ->
                Log.w(TAG, "Exact keep-alive restart alarm unavailable, fallback to inexact", error)
                alarmManager.set(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerAtMillis,
                    pendingIntent
                )
            }
        }

        private fun cancelScheduledRestart(context: Context) {
            val appContext = context.applicationContext
            val alarmManager = appContext.getSystemService(AlarmManager::class.java) ?: return
            // FLAG_NO_CREATE gives null when no matching PendingIntent exists, which means there
            // is nothing armed to cancel.
            val pendingIntent = restartPendingIntent(
                context = appContext,
                flags = PendingIntent.FLAG_NO_CREATE
            ) ?: return
            alarmManager.cancel(pendingIntent)
            // Cancelling the PendingIntent itself makes later NO_CREATE lookups return null.
            pendingIntent.cancel()
        }

        private fun restartPendingIntent(
            context: Context,
            flags: Int
        ): PendingIntent? {
            val intent = Intent(context, BootCompletedReceiver::class.java).apply {
                action = ACTION_RESTART_KEEP_ALIVE
            }
            // The fixed request code and action make scheduling and cancelling resolve to the same
            // PendingIntent; FLAG_IMMUTABLE is always added.
            return PendingIntent.getBroadcast(
                context,
                RESTART_REQUEST_CODE,
                intent,
                flags or PendingIntent.FLAG_IMMUTABLE
            )
        }
    }
}

/*
 * Sets one alarm per self-notify item, and each alarm broadcasts ACTION_ALARM with the item id to
 * IcySelfNotifyAlarmReceiver. The alarm's PendingIntent is found by the item id's hashCode as
 * request code plus the same action and receiver. That lets schedule and cancel rebuild the same
 * intent to replace or remove it. schedule always clears the old alarm before setting a new one.
 */
package com.obvimex.box.feature.selfnotify

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

object IcySelfNotifyScheduler {
    const val ACTION_ALARM = "com.obvimex.box.action.SELF_NOTIFY_ALARM"
    const val EXTRA_ITEM_ID = "item_id"

    private const val TAG = "IcySelfNotifyScheduler"

    fun scheduleAll(context: Context) {
        IcySelfNotifyRepository.items(context).forEach { item ->
            schedule(context, item)
        }
    }

    fun schedule(context: Context, item: IcySelfNotifyItem) {
        val appContext = context.applicationContext
        // Cancelling first means an item whose nextTriggerMillis is now null loses any earlier
        // alarm.
        cancel(appContext, item.id)
        val triggerAt = item.nextTriggerMillis() ?: return
        val alarmManager = appContext.getSystemService(AlarmManager::class.java) ?: return

        val pendingIntent = pendingIntent(
            context = appContext,
            itemId = item.id,
            flags = PendingIntent.FLAG_UPDATE_CURRENT
        )

        // setExactAndAllowWhileIdle can throw, for example a SecurityException when exact-alarm
        // permission is not granted. The fallback set() may be deferred by the system.
        try {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAt,
                pendingIntent
            )
        } catch (error: Throwable) {
            Log.w(TAG, "Exact alarm unavailable, fallback to inexact alarm", error)
            alarmManager.set(
                AlarmManager.RTC_WAKEUP,
                triggerAt,
                pendingIntent
            )
        }
    }

    fun cancel(context: Context, itemId: String) {
        val appContext = context.applicationContext
        val alarmManager = appContext.getSystemService(AlarmManager::class.java) ?: return
        val pendingIntent = existingPendingIntent(appContext, itemId) ?: return
        alarmManager.cancel(pendingIntent)
    }

    /**
     * PendingIntent matching ignores extras, so the request code separates items.
     * FLAG_UPDATE_CURRENT refreshes the extra on a match, and FLAG_IMMUTABLE is required on newer
     * Android targets.
     */
    private fun pendingIntent(context: Context, itemId: String, flags: Int): PendingIntent {
        val intent = Intent(context, IcySelfNotifyAlarmReceiver::class.java).apply {
            action = ACTION_ALARM
            putExtra(EXTRA_ITEM_ID, itemId)
        }
        return PendingIntent.getBroadcast(
            context,
            itemId.hashCode(),
            intent,
            flags or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * FLAG_NO_CREATE returns null when no matching PendingIntent exists, so cancel does nothing
     * for items never scheduled. The intent must be built just as pendingIntent builds it to
     * match.
     */
    private fun existingPendingIntent(context: Context, itemId: String): PendingIntent? {
        val intent = Intent(context, IcySelfNotifyAlarmReceiver::class.java).apply {
            action = ACTION_ALARM
            putExtra(EXTRA_ITEM_ID, itemId)
        }
        return PendingIntent.getBroadcast(
            context,
            itemId.hashCode(),
            intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )
    }
}

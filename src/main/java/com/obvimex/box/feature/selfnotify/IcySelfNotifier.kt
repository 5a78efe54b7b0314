/*
 * Posts a high-priority local notification, then plays a short vibration. notifyNow picks its
 * title and content from the arguments, then the first stored item, then saved preferences, then
 * fixed text, and always posts under one fixed ID, so each call replaces the previous one.
 * notifyItem normalizes an item and derives a separate ID for it. Both paths go through notify,
 * which creates the channel before building and returns false when no NotificationManager is
 * available or posting throws.
 */
package com.obvimex.box.feature.selfnotify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.VibrationEffect
import android.os.VibratorManager
import androidx.core.app.NotificationCompat
import com.obvimex.box.R
import com.obvimex.box.core.common.SharedPreferencesManager

/**
 * 给使用者本人看的本地通知器，不依赖外部消息通道。
 */
object IcySelfNotifier {

    /**
     * The builder and ensureChannel must use the same ID, or notifications are posted to a channel
     * that was never created.
     */
    private const val CHANNEL_ID = "icy_self_notify"
    /**
     * notifyNow uses this ID directly; per-item IDs are offsets from it.
     */
    private const val NOTIFICATION_ID = 7801

    /**
     * 立即触发一条自提醒；未传参数时依次使用第一条配置、已保存文案或默认文案兜底。
     */
    fun notifyNow(
        context: Context,
        title: String? = null,
        content: String? = null,
    ): Boolean {
        val appContext = context.applicationContext
        val store = SharedPreferencesManager.getInstance(appContext)
        val firstItem = IcySelfNotifyRepository.items(appContext).firstOrNull()
        // Blank arguments count as missing. For example, a title of "  " falls through to the
        // first item's title.
        val resolvedTitle = title
            ?.takeIf { it.isNotBlank() }
            ?: firstItem?.title?.takeIf { it.isNotBlank() }
            ?: store.getSelfNotifyTitle().ifBlank { "冰云对己通知" }
        val resolvedContent = content
            ?.takeIf { it.isNotBlank() }
            ?: firstItem?.content?.takeIf { it.isNotBlank() }
            ?: store.getSelfNotifyContent().ifBlank { "记得做现在重要的事" }

        return notify(appContext, NOTIFICATION_ID, resolvedTitle, resolvedContent)
    }

    /**
     * 按单条自提醒配置发送通知。
     */
    fun notifyItem(context: Context, item: IcySelfNotifyItem): Boolean {
        val normalized = item.normalized()
        // Masking the hash with 0xFFF keeps the offset within 0..4095, so item IDs fall in
        // 7801..11896. The same id always maps to the same slot, but different ids can share a
        // slot and replace each other's notification.
        val notificationId = NOTIFICATION_ID + (normalized.id.hashCode() and 0xFFF)
        return notify(
            context = context,
            notificationId = notificationId,
            title = normalized.title,
            content = normalized.content,
        )
    }

    private fun notify(
        context: Context,
        notificationId: Int,
        title: String,
        content: String,
    ): Boolean {
        val appContext = context.applicationContext
        val notificationManager = appContext.getSystemService(NotificationManager::class.java)
            ?: return false
        // This runs on every send. Re-creating an existing channel does not reset its importance.
        ensureChannel(notificationManager)

        val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_LIGHTS)
            .build()

        // The catch also covers vibrate. A throw there returns false even though the notification
        // was already posted.
        return try {
            notificationManager.notify(notificationId, notification)
            vibrate(appContext)
            true
        } catch (e: Throwable) {
            false
        }
    }

    private fun ensureChannel(notificationManager: NotificationManager) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "冰云对己通知",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "用于主动提醒自己的瞬时通知"
            enableVibration(true)
        }
        notificationManager.createNotificationChannel(channel)
    }

    private fun vibrate(context: Context) {
        val vibratorManager = context.getSystemService(VibratorManager::class.java)
        // Without a vibrator service or device, this returns silently; the notification still
        // counts as sent.
        val vibrator = vibratorManager?.defaultVibrator ?: return
        if (!vibrator.hasVibrator()) return

        vibrator.vibrate(
            VibrationEffect.createOneShot(180, VibrationEffect.DEFAULT_AMPLITUDE),
        )
    }
}

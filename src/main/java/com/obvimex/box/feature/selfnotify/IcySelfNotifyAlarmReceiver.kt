/*
 * Handles the reminder alarm broadcast. It ignores other actions and intents with no item id, then
 * reloads the item so edits or deletions made after scheduling are respected. An item active on
 * today's date and weekday is posted, marked as triggered and reflected in the control panel.
 * Rescheduling happens in every accepted case, which keeps the alarm chain going.
 */
package com.obvimex.box.feature.selfnotify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.obvimex.box.core.controlpanel.IcyBoxControlPanelRegistrar

/**
 * 自提醒定时下游：闹钟到点后由它发本地通知，并重新排定所有提醒。
 */
class IcySelfNotifyAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != IcySelfNotifyScheduler.ACTION_ALARM) return

        val itemId = intent.getStringExtra(IcySelfNotifyScheduler.EXTRA_ITEM_ID) ?: return
        val now = System.currentTimeMillis()
        val item = IcySelfNotifyRepository.find(context, itemId)

        // isActiveAt checks only the date and weekday, so a late-delivered alarm on the same day
        // still notifies.
        if (item != null && item.isActiveAt(now)) {
            IcySelfNotifier.notifyItem(context, item)
            IcySelfNotifyRepository.markTriggered(context, item.id, now)
            IcyBoxControlPanelRegistrar.registerOrUpdatePanel(
                context,
                "icybox_self_notify",
            )
        }
        // This runs even when the item is gone or inactive, so the remaining items stay scheduled.
        IcySelfNotifyScheduler.scheduleAll(context)
    }
}

/*
 * Gathers a notification's searchable text as a lazy sequence of six extras fields, from body text
 * through big, sub, summary and info text to the title.
 */
package com.obvimex.box.feature.notificationpopup.service

import android.app.Notification
import android.service.notification.StatusBarNotification

private object NotificationSearchTextExtractor : (StatusBarNotification) -> Sequence<String?> {
    override fun invoke(
        sbn: StatusBarNotification
    ): Sequence<String?> {
        // Missing extras give an empty sequence, while each absent field yields a null entry that
        // callers must skip.
        val extras = sbn.notification.extras ?: return emptySequence()
        return sequenceOf(
            extras.getCharSequence(Notification.EXTRA_TEXT)?.toString(),
            extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString(),
            extras.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString(),
            extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT)?.toString(),
            extras.getCharSequence(Notification.EXTRA_INFO_TEXT)?.toString(),
            extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        )
    }
}

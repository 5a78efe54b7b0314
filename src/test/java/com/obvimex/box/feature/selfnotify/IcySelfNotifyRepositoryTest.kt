/*
 * Tests reminders through IcySelfNotifyRepository with Robolectric's AlarmManager and
 * NotificationManager shadows. A reminder due a minute from now must schedule an alarm at that
 * minute, and firing it must post a notification with its title and record when it fired. A
 * deleted built-in reminder must stay out of the list until the built-ins are restored.
 */
package com.obvimex.box.feature.selfnotify

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IcySelfNotifyRepositoryTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun aReminderDueNowPostsItsNotificationWhenItsAlarmFires() {
        val due = LocalDateTime.now().plusMinutes(1)
        // The active range runs from yesterday to tomorrow, so the item stays in range even if
        // adding one minute crosses midnight.
        val today = LocalDate.now().toEpochDay()
        IcySelfNotifyRepository.upsert(
            app,
            IcySelfNotifyItem(
                id = "drink",
                title = "喝水",
                content = "起来走走",
                startEpochDay = today - 1,
                endEpochDay = today + 1,
                weekdays = IcySelfNotifyItem.DefaultWeekdays,
                hour = due.hour,
                minute = due.minute,
            ),
        )

        val alarmManager = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The reminder stores only hour and minute, so the alarm is matched at the whole minute,
        // converted in the system time zone.
        val dueAt = due.withSecond(0).withNano(0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val alarm = alarmManager.scheduledAlarms.single { it.triggerAtTime == dueAt }
        alarmManager.fireAlarm(alarm)
        // Idling the main looper runs the work the fired alarm posted before the notifications are
        // read.
        shadowOf(Looper.getMainLooper()).idle()

        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // "android.title" is the key of Notification.EXTRA_TITLE.
        assertEquals(listOf("喝水"), posted.map { it.extras.getString("android.title") })
        assertTrue(IcySelfNotifyRepository.find(app, "drink")!!.lastTriggeredAtMillis > 0)
    }

    @Test
    fun aDeletedBuiltInStaysHiddenUntilBuiltInsAreRestored() {
        // The first built-in item must be listed before it is deleted, hidden after deletion, and
        // listed again after restoring.
        val builtInId = IcySelfNotifyBuiltins.items().first().id
        assertTrue(IcySelfNotifyRepository.items(app).any { it.id == builtInId })

        IcySelfNotifyRepository.delete(app, builtInId)
        assertFalse(IcySelfNotifyRepository.items(app).any { it.id == builtInId })

        IcySelfNotifyRepository.restoreBuiltIns(app)
        assertTrue(IcySelfNotifyRepository.items(app).any { it.id == builtInId })
    }
}

/*
 * Checks the daily reminder as the system drives it. The first test sends the boot broadcast, then
 * polls the Robolectric alarm and notification shadows until the alarm is armed, fires it, and
 * checks the posted notification's title and tap intent. The second test calls
 * ReminderPolicy.nextTrigger directly with fixed instants and a fixed zone, so the result does not
 * depend on the host clock.
 */
package com.ixdevia.student.spike.reminder

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ixdevia.student.spike.app.AppActivity
import com.ixdevia.student.spike.learn.store.LearningGraph
import com.ixdevia.student.spike.learn.store.Profile
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The daily reminder as the system runs it: a boot arms the alarm, the alarm posts the notification. */
@RunWith(RobolectricTestRunner::class)
class ReminderJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Idles the main looper between checks, so work posted by the receivers actually runs. It
     * fails after 10 seconds, naming what it waited for.
     */
    private fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun aBootArmsTheAlarmAndTheAlarmPostsTheReminder() {
        // This setup happens before the broadcast, so the boot and alarm path find the
        // notification permission granted and reminders enabled in the stored profile.
        shadowOf(app).grantPermissions(NotificationAccess.PERMISSION)
        runBlocking { LearningGraph.profileStore(app).update { it.copy(reminderEnabled = true) } }
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        until("alarm armed") { alarms.scheduledAlarms.isNotEmpty() }
        // single asserts that the boot armed exactly one alarm.
        val alarm = alarms.scheduledAlarms.single()

        alarms.fireAlarm(alarm)
        until("reminder posted") { notifications.allNotifications.isNotEmpty() }
        val posted = notifications.allNotifications.single()
        assertEquals(ReminderPolicy.title(), shadowOf(posted).contentTitle)
        // The notification's pending intent must open AppActivity with "open" set to "book".
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(AppActivity::class.java.name, tap.component!!.className)
        assertEquals("book", tap.getStringExtra("open"))
    }

    @Test
    fun theNextAlarmIsTheStudyTimeTodayOrElseTomorrowAndNoneWhenOff() {
        // A fixed zone, so the wall-clock study time converts to the same instant on any host.
        val zone = ZoneId.of("Asia/Dhaka")
        val on = Profile.defaults().copy(reminderEnabled = true, studyTime = "20:30")
        val morning = ZonedDateTime.of(2026, 3, 10, 9, 0, 0, 0, zone)
        val today = morning.withHour(20).withMinute(30)
        // At 09:00, the 20:30 slot is still ahead, so the trigger is 20:30 that same day.
        assertEquals(today.toInstant().toEpochMilli(), ReminderPolicy.nextTrigger(on, morning.toInstant().toEpochMilli(), zone))
        val atSlot = today.toInstant().toEpochMilli()
        // At exactly 20:30 the slot counts as passed, so the next trigger is 20:30 on the
        // following day.
        assertEquals(today.plusDays(1).toInstant().toEpochMilli(), ReminderPolicy.nextTrigger(on, atSlot, zone))
        // With reminders off there is no trigger at all, whatever the time.
        assertNull(ReminderPolicy.nextTrigger(on.copy(reminderEnabled = false), atSlot, zone))
    }
}

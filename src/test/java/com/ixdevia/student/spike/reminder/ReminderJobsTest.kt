package com.ixdevia.student.spike.reminder

import com.ixdevia.student.spike.learn.store.Profile
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The daily reminder: when its alarm is due. */
class ReminderJobsTest {
    @Test
    fun theNextAlarmIsTheStudyTimeTodayOrElseTomorrowAndNoneWhenOff() {
        val zone = ZoneId.of("Asia/Dhaka")
        val on = Profile.defaults().copy(reminderEnabled = true, studyTime = "20:30")
        val morning = ZonedDateTime.of(2026, 3, 10, 9, 0, 0, 0, zone)
        val today = morning.withHour(20).withMinute(30)
        assertEquals(today.toInstant().toEpochMilli(), ReminderPolicy.nextTrigger(on, morning.toInstant().toEpochMilli(), zone))
        val atSlot = today.toInstant().toEpochMilli()
        assertEquals(today.plusDays(1).toInstant().toEpochMilli(), ReminderPolicy.nextTrigger(on, atSlot, zone))
        assertNull(ReminderPolicy.nextTrigger(on.copy(reminderEnabled = false), atSlot, zone))
    }
}

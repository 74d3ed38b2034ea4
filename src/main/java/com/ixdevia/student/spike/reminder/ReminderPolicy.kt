package com.ixdevia.student.spike.reminder

import com.ixdevia.student.spike.learn.engine.Derived
import com.ixdevia.student.spike.learn.engine.StudyTime
import com.ixdevia.student.spike.learn.store.Profile
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

object ReminderPolicy {

    /** 15 minutes. */
    const val WINDOW_MS = 15 * 60 * 1000L

    /**
     * Posts ⇔ enabled ∧ permitted ∧ the day of [now] in [zone] is not among the week's study days.
     */
    fun shouldPost(profile: Profile, derived: Derived, now: Long, zone: ZoneId, permitted: Boolean): Boolean {
        if (!profile.reminderEnabled || !permitted) return false
        return StudyTime.dayKey(now, zone) !in derived.week.studyDays
    }

    /**
     * Next daily slot at the user's [Profile.studyTime] strictly after [now], checking today
     * and the next two days; `null` if the reminder is disabled or no such slot is found.
     */
    fun nextTrigger(profile: Profile, now: Long, zone: ZoneId): Long? {
        if (!profile.reminderEnabled) return null
        val minutes = StudyTime.minutesOf(profile.studyTime)
        // minutesOf must give 0..1439 or LocalTime.of throws; e.g. 1230 becomes 20:30.
        val slot = LocalTime.of(minutes / 60, minutes % 60)
        val zdt = Instant.ofEpochMilli(now).atZone(zone)
        val today = zdt.toLocalDate()
        for (offset in 0..2L) {
            // A slot inside a DST gap resolves to a later instant, and an overlap to the earlier
            // offset; a slot at or before now falls through to the next day.
            val candidate = today.plusDays(offset)
                .atTime(slot)
                .atZone(zone)
                .toInstant()
                .toEpochMilli()
            if (candidate > now) return candidate
        }
        return null
    }

    fun title(): String = ReminderCopy.TITLE

    fun body(): String = ReminderCopy.BODY
}

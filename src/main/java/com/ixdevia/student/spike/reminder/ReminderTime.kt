package com.ixdevia.student.spike.reminder

import com.ixdevia.student.spike.learn.engine.StudyTime
import com.ixdevia.student.spike.learn.text.BnTime

/**
 * Rendering of the reminder time. The stored/edited value is "HH:MM"
 * (24-h); these functions only render it.
 */
object ReminderTime {
    /** "21:00" from 1260 min (wraps mod 24h). */
    fun hhmm(minuteOfDay: Int): String {
        // floorMod keeps negatives in range: -30 → 1410 → "23:30"; 1500 → 60 → "01:00".
        val m = Math.floorMod(minuteOfDay, 24 * 60)
        return (m / 60).toString().padStart(2, '0') + ":" + (m % 60).toString().padStart(2, '0')
    }

    /** Bangla phrase for an "HH:MM" time, built by [BnTime]. */
    fun phrase(hhmm: String): String {
        // Splits minutes into hour and minute, e.g. 1290 → hour 21, minute 30.
        val minutes = StudyTime.minutesOf(hhmm)
        return BnTime.phrase(minutes / 60, minutes % 60)
    }
}

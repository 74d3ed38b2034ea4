/*
 * Formats month titles, weekday headings and 12-hour times in Bengali digits, and lays out a
 * Sunday-first calendar grid.
 */
package com.ixdevia.student.spike.reminder

import com.ixdevia.student.spike.learn.text.bnDigits
import java.time.DayOfWeek
import java.time.YearMonth

object BengaliPickerRules {
    val WEEKDAYS = listOf("র", "সো", "ম", "বু", "বৃ", "শু", "শ")

    fun monthTitle(m: YearMonth): String =
        "${ReminderCopy.MONTHS[m.monthValue - 1]} ${bnDigits(m.year.toString())}"

    /**
     * Leading nulls pad the first week: Sunday gives 0 and Monday to Saturday give 1 to 6, so a
     * month starting on Wednesday gets 3 blanks. Trailing nulls then pad the last week to a
     * multiple of 7.
     */
    fun grid(m: YearMonth): List<Int?> {
        val lead = m.atDay(1).dayOfWeek.let {
            if (it == DayOfWeek.SUNDAY) 0 else it.value
        }
        return buildList {
            repeat(lead) { add(null) }
            (1..m.lengthOfMonth()).forEach { add(it) }
            while (size % 7 != 0) add(null)
        }
    }

    /**
     * Hour and minute wrap separately, and the minute is first floored to a multiple of 5. So
     * 23:58 stepped by 1 hour and 5 minutes gives hour 0 and minute 0, with no carry into the
     * hour.
     */
    fun step(minuteOfDay: Int, hours: Int, minutes: Int): Int {
        val hour = Math.floorMod(minuteOfDay / 60 + hours, 24)
        val minute = Math.floorMod((minuteOfDay % 60 / 5) * 5 + minutes, 60)
        return hour * 60 + minute
    }

    /**
     * Hour 0 gives 12, and hour 13 gives 1.
     */
    fun hour12(minuteOfDay: Int): String =
        bnDigits((((minuteOfDay / 60 + 11) % 12) + 1).toString())

    fun minute2(minuteOfDay: Int): String =
        bnDigits((minuteOfDay % 60).toString().padStart(2, '0'))
}

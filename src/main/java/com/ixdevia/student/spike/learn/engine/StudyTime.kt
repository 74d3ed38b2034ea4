package com.ixdevia.student.spike.learn.engine

import com.ixdevia.student.spike.learn.store.Profile
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.max

/**
 * Study-day clock helpers. Study days turn over at 4AM so late-night study
 * still counts for the evening; all engine functions take `at`/`now` epoch-millis
 * and an explicit zone.
 */
object StudyTime {
    const val DAY_TURN_MS = 4L * 3_600_000L // day turns over at 4AM
    const val HOUR_MS = 3_600_000L
    const val MINUTE_MS = 60_000L

    /**
     * Shifting back four hours before taking the date means 01:30 on 5 March counts as 4 March,
     * and 04:00 starts 5 March.
     */
    fun studyDay(at: Long, zone: ZoneId): LocalDate = Instant.ofEpochMilli(at - DAY_TURN_MS).atZone(zone).toLocalDate()
    fun dayKey(at: Long, zone: ZoneId): String = studyDay(at, zone).toString()
    fun parse(day: String): LocalDate = LocalDate.parse(day)
    fun plusDays(day: String, n: Long): String = parse(day).plusDays(n).toString()
    fun daysBetween(a: String, b: String): Long = ChronoUnit.DAYS.between(parse(a), parse(b))

    /** Saturday-anchored plan-week: each week runs Sat..Fri; the anchor is the week's Saturday. */
    fun weekKey(day: LocalDate): LocalDate {
        // Monday is 1 and Saturday is 6, so (1 - 6 + 7) % 7 = 2 and the anchor is two days back. A
        // Saturday maps to itself.
        val sinceSaturday = ((day.dayOfWeek.value - DayOfWeek.SATURDAY.value) + 7) % 7
        return day.minusDays(sinceSaturday.toLong())
    }
    fun weekKey(day: String): String = weekKey(parse(day)).toString()

    fun minuteOfDay(at: Long, zone: ZoneId): Int {
        val t = Instant.ofEpochMilli(at).atZone(zone).toLocalTime()
        return t.hour * 60 + t.minute
    }

    /** "HH:mm" as minutes-of-day; tolerant of malformed input (falls back to 0 parts). */
    fun minutesOf(hhmm: String): Int {
        val parts = hhmm.split(':')
        val h = parts.getOrNull(0)?.toIntOrNull() ?: 0
        val m = parts.getOrNull(1)?.toIntOrNull() ?: 0
        // The double modulo keeps the result in 0..1439: "25:10" gives 70 and "-1:00" gives 1380.
        return (((h * 60 + m) % 1440) + 1440) % 1440
    }

    fun inWindow(t: Int, from: Int, to: Int): Boolean {
        val a = ((from % 1440) + 1440) % 1440
        val b = ((to % 1440) + 1440) % 1440
        val x = ((t % 1440) + 1440) % 1440
        // The window is half-open [from, to), so equal bounds give an empty window. From 1380 to
        // 360 holds 30 but not 360.
        return if (a <= b) x in a until b else x >= a || x < b // wraps midnight
    }

    // The protected wall-clock sleep window and its helpers.
    fun sleepMinutes(profile: Profile): Int {
        val m = (minutesOf(profile.sleepEnd) - minutesOf(profile.sleepStart) + 1440) % 1440
        // Equal start and end yields 1440, not 0.
        return if (m == 0) 1440 else m
    }

    fun inLateWindowAt(minute: Int, profile: Profile): Boolean = inSleepWindowAt(minute, profile)
    fun inLateWindow(now: Long, zone: ZoneId, profile: Profile): Boolean = inLateWindowAt(minuteOfDay(now, zone), profile)

    /** Start instant of the sleep window containing `now`, or null when awake. */
    fun lateWindowStart(now: Long, zone: ZoneId, profile: Profile): Long? {
        if (!inLateWindow(now, zone, profile)) return null
        val into = (minuteOfDay(now, zone) - minutesOf(profile.sleepStart) + 1440) % 1440
        // Seconds are zeroed first so the result lands on a minute. With sleepStart 23:00 and now
        // 01:15, into = 135, which steps back to 23:00 on the previous calendar day.
        return Instant.ofEpochMilli(now).atZone(zone).withSecond(0).withNano(0).minusMinutes(into.toLong()).toInstant().toEpochMilli()
    }

    fun inSleepWindowAt(minute: Int, profile: Profile): Boolean = inWindow(minute, minutesOf(profile.sleepStart), minutesOf(profile.sleepEnd))
    fun inSleepWindow(now: Long, zone: ZoneId, profile: Profile): Boolean = inSleepWindowAt(minuteOfDay(now, zone), profile)

    /** Whether [hhmm] is a plausible bedtime: 9PM through 4AM, both inclusive, crossing
     *  midnight. [inWindow] is half-open, hence the `+ 1` on the upper end. */
    fun bedtimePlausible(hhmm: String): Boolean = inWindow(minutesOf(hhmm), BEDTIME_EARLIEST, BEDTIME_LATEST + 1)
    const val BEDTIME_EARLIEST = 21 * 60 // 9PM, inclusive
    const val BEDTIME_LATEST = 4 * 60 // 4AM, inclusive

    /** A study time inside the protected sleep window, or a day that cannot hold a session before sleep. */
    fun studyTimeConflict(profile: Profile): Boolean =
        studyTimeInSleepWindow(profile) || ((minutesOf(profile.sleepStart) - minutesOf(profile.studyTime) + 1440) % 1440) < profile.sessionMinutes

    fun latestStudyTime(profile: Profile): String {
        // This is the latest half-hour start that still ends by sleepStart. With 23:00 and 45
        // minutes, 1335 floors to 1320, giving "22:00". max(…, 1) keeps a zero length off
        // sleepStart itself.
        val latest = Math.floorMod(
            Math.floorDiv(minutesOf(profile.sleepStart) - max(profile.sessionMinutes, 1), 30) * 30,
            1440,
        )
        return "%02d:%02d".format(Locale.ROOT, latest / 60, latest % 60)
    }

    /** Bengali day-word relative to today, or null beyond one day either way. Pure. */
    fun dayWord(day: String, today: String): String? {
        // The result is positive when `day` comes after `today`.
        val d = daysBetween(today, day)
        return when (d) {
            0L -> "আজ"; 1L -> "কাল"; -1L -> "গতকাল"; else -> null
        }
    }

    /** [dayWord] for two instants in the given zone. */
    fun dayWordAt(at: Long, now: Long, zone: ZoneId): String? = dayWord(dayKey(at, zone), dayKey(now, zone))

    /** Days to the profile's exam date, plain whole. Pure. Null when unset, garbage, or past. */
    fun examCountdownDays(profile: Profile, today: String): Int? {
        val ex = profile.examDate ?: return null
        return try {
            // LocalDate.parse throws on malformed text. An exam dated today gives 0.
            val d = daysBetween(today, ex)
            if (d >= 0) d.toInt() else null
        } catch (e: Throwable) { null } // malformed date string fails soft
    }

    /** Whether the requested study time itself enters the sleep window. */
    fun studyTimeInSleepWindow(profile: Profile): Boolean = inSleepWindowAt(minutesOf(profile.studyTime), profile)
}

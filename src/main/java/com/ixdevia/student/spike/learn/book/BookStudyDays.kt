package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.engine.SessionEvent
import com.ixdevia.student.spike.learn.engine.SessionRequest
import com.ixdevia.student.spike.learn.engine.SessionSlot

/**
 * What counts as a study day — one rule, so every surface keeps the same streak.
 *
 * A day counts if a main Today session was completed on it, or it has at least
 * [ACTIVE_MS] of active time, or at least [ANSWERS] answered questions.
 */
object BookStudyDays {

    /**
     * Ten minutes, 600,000 ms.
     */
    const val ACTIVE_MS = 10 * 60 * 1_000L
    const val ANSWERS = 8
    /**
     * Five minutes, so a page open for 12 minutes adds only 300,000 ms.
     */
    const val PAGE_CAP_MS = 5 * 60 * 1_000L

    /** Per-day tallies, with only events *strictly before* [beforeAt] counted. */
    fun tallies(h: BookHistory, beforeAt: Long = Long.MAX_VALUE): Map<String, Tally> {
        val out = HashMap<String, Tally>()
        // beforeAt is exclusive, so an event at exactly beforeAt is left out.
        for (s in h.sessions) {
            // Only pause and end events carry a measured duration.
            if (s.at >= beforeAt || (s.kind != "pause" && s.kind != "end")) continue
            // An event with no measured time adds zero but still creates the day's tally.
            out.getOrPut(s.day) { Tally() }.activeMs += s.activeMs ?: 0L
        }
        // A single page counts for at most PAGE_CAP_MS.
        for (p in h.pagesV1) {
            if (p.at >= beforeAt) continue
            out.getOrPut(p.day) { Tally() }.activeMs += minOf(p.activeMs, PAGE_CAP_MS)
        }
        for (p in h.pagesV2) {
            if (p.at >= beforeAt) continue
            out.getOrPut(p.day) { Tally() }.activeMs += minOf(p.activeMs, PAGE_CAP_MS)
        }
        for (a in h.answersV1) {
            if (a.at >= beforeAt) continue
            // Old and new answer records both add one, so 5 old plus 3 new on one day reach
            // ANSWERS.
            out.getOrPut(a.day) { Tally() }.answers += 1
        }
        for (rec in h.answers) {
            if (rec.a.at >= beforeAt) continue
            out.getOrPut(rec.a.day) { Tally() }.answers += 1
        }
        for (s in completedTodaySessions(h)) {
            if (s.at >= beforeAt) continue
            out.getOrPut(s.day) { Tally() }.todayCompleted = true
        }
        return out
    }

    /**
     * Main-slot sessions ended for a Today request whose session id has an
     * answer or a finished reading recorded.
     */
    fun completedTodaySessions(h: BookHistory): List<SessionEvent> {
        val ends = h.sessions.filter { e ->
            e.kind == "end" &&
                e.slot == SessionSlot.Main &&
                SessionRequest.fromJson(e.request) is SessionRequest.Today
        }
        if (ends.isEmpty()) return emptyList()
        // A session counts as used if it has an answer of either format or a "read-done" mission
        // milestone. Null ids are skipped.
        val answered = buildSet {
            h.answers.forEach { row -> row.a.sessionId?.let(::add) }
            h.answersV1.forEach { row -> row.sessionId?.let(::add) }
            h.mission.values.forEach { mission ->
                mission.filter { it.milestone == "read-done" }
                    .mapNotNull { it.sessionId }
                    .forEach(::add)
            }
        }
        // A Today end with nothing answered or read does not complete the day.
        return ends.filter { it.sessionId in answered }
    }

    /** Day keys that are study days, sorted. */
    fun of(h: BookHistory): List<String> {
        val days = tallies(h)
        val map = LinkedHashMap<String, Tally>()
        for ((day, tally) in days) if (isStudy(tally)) map[day] = tally
        return map.keys.sorted()
    }

    /**
     * A day with no tally is not a study day. 9 minutes and 7 answers alone do not count either.
     */
    fun isStudy(t: Tally?): Boolean =
        t != null && (t.todayCompleted || t.activeMs >= ACTIVE_MS || t.answers >= ANSWERS)

    class Tally {
        var activeMs: Long = 0
        var answers: Int = 0
        /** A main Today session was completed on this day. */
        var todayCompleted: Boolean = false
    }
}

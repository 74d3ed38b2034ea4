/*
 * Derives each week's goal, its accepted rest day and the weekly-goal streak from study history.
 * Week keys and days are compared as strings (`compareTo`, `>`, `<=`, sorted sets), so correctness
 * depends on `StudyTime` keys sorting chronologically. An accepted rest day counts as one extra
 * day toward the goal.
 */
package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.engine.RestDayEvent
import com.ixdevia.student.spike.learn.engine.StudyTime
import com.ixdevia.student.spike.learn.engine.WeekStatus
import com.ixdevia.student.spike.learn.store.Profile

/**
 * 周状态与休息日的推导。
 */
internal object BookWeeks {
    /** 该周目标天数：待生效目标的起始周不晚于该周时取待生效值。 */
    private fun goalFor(week: String, profile: Profile): Int {
        val pend = profile.pendingWeeklyGoal
        // `pend` is (goal, start week). For example, (4, a week ≤ this one) gives 4; a later start
        // week keeps `weeklyGoalDays`.
        return if (pend != null && pend.second.compareTo(week) <= 0) pend.first else profile.weeklyGoalDays
    }

    /** 该周的休息日：restDay == day（当天声明）或 restDay == day-1（次日补登昨天）均接受，
     * 且那天按声明时的记录不算学习日。 */
    fun restDay(h: BookHistory, rest: List<RestDayEvent>, week: String): String? = rest.firstOrNull {
        // Tallies are taken as of the declaration time `it.at`, so later study that day does not
        // void the rest day. The first matching event wins.
        StudyTime.weekKey(it.restDay) == week && (it.restDay == it.day || it.restDay == StudyTime.plusDays(it.day, -1L)) &&
            !BookStudyDays.isStudy(BookStudyDays.tallies(h, it.at)[it.restDay])
    }?.restDay

    fun status(h: BookHistory, profile: Profile, today: String, rest: List<RestDayEvent>): WeekStatus {
        val week = StudyTime.weekKey(today)
        val study = BookStudyDays.of(h)
        var streak = 0
        // Covers every week with study, a rest event, or today. Each week meeting its goal adds
        // one, and a missed week in between does not reset the count.
        for (w in (study.map { StudyTime.weekKey(it) } + rest.map { StudyTime.weekKey(it.restDay) } + week).toSortedSet()) {
            if (w > week) continue
            val ds = study.filter { StudyTime.weekKey(it) == w }.toMutableSet()
            restDay(h, rest, w)?.let { ds += it }   // days = study ∪ {restDay}
            if (ds.size >= goalFor(w, profile)) streak += 1
        }
        // The current week counts only days up to today.
        val studyThis = study.filter { StudyTime.weekKey(it) == week && it <= today }.sorted()
        val rd = restDay(h, rest, week)
        val goal = goalFor(week, profile)
        val days = studyThis.toSet() + listOfNotNull(rd)
        return WeekStatus(week, goal, studyThis, rd, days.size >= goal, streak, studyThis.isEmpty())
    }
}

package com.ixdevia.student.spike.learn.engine

/**
 * The weekly streak: the week's key, the goal in days, the days studied, the
 * rest day if any, whether the goal is [met], how many weeks were met, and
 * whether this week is a [freshStart].
 */
data class WeekStatus(
    val weekKey: String,
    val goalDays: Int,
    val studyDays: List<String>,
    val restDay: String?,
    val met: Boolean,
    val weeksMet: Int,
    val freshStart: Boolean,
)

package com.ixdevia.student.spike.learn.engine

import kotlin.math.floor

/**
 * Pure scheduling constants and helpers behind the Today plan.
 */
object TodayPlanner {
    /** Threshold of late reviews. */
    const val LATE_REVIEWS = 3

    /** Minutes of study after which the session is considered long. */
    const val SLEEP_AFTER_MINUTES = 45

    /** Length of the crunch window before the exam, in days. */
    const val CRUNCH_DAYS = 14

    /** Round an estimate half-up to minutes, never below 1. */
    fun minutesOf(estimate: Double): Int = maxOf(1, floor(estimate + 0.5).toInt())
}

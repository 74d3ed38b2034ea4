/*
 * Pairs exam and institution ids with a from–to range and sittings.
 */
package com.ixdevia.student.spike.learn.qbank

data class CalendarCoverage(
    val examIds: List<String>,
    val institutionIds: List<String>,
    val from: Int,
    val to: Int,
    val sittings: List<SittingRef>,
)

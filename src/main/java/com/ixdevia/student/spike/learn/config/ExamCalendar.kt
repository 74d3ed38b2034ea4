package com.ixdevia.student.spike.learn.config

/**
 * An exam calendar: the exams and institutions in scope, the
 * calendar window and its sittings.
 */
data class ExamCalendar(
    val calendarId: String,
    val examIds: List<String>,
    val institutionIds: List<String>,
    val from: Int,
    val to: Int,
    val sittings: List<Sitting>,
)

package com.ixdevia.student.spike.learn.store

/**
 * The exam a student is targeting: the exam id, plus the optional institution,
 * unit and exam year.
 */
data class ExamTarget(
    val examId: String,
    val institutionId: String?,
    val unitId: String?,
    val examYear: Int?,
)

package com.ixdevia.student.spike.learn.qbank

/** A sitting of an exam, by institution, year span and optional unit, that is missing. */
data class MissingSitting(
    val examId: String,
    val institutionId: String?,
    val startYear: Int,
    val endYear: Int,
    val unitId: String? = null,
)

package com.ixdevia.student.spike.learn.engine

/** Per-format availability snapshot. */
data class ExamAvailability(
    val format: ExamFormat,
    val poolSize: Int,
    val enabled: Boolean,
    val reason: String?,
    val counts: List<Int>,
)

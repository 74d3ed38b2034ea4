package com.ixdevia.student.spike.exam

import com.ixdevia.student.spike.learn.engine.ExamFormat

/** One entry in the past-papers list. */
data class PastRow(
    val examId: String,
    val format: ExamFormat,
    val day: String,
    val raw: Double,
    val max: Double,
    val wrong: Int,
    val practiceOnly: Boolean,
    /** Optional scope line; null when not set. */
    val scope: String? = null,
)

package com.ixdevia.student.spike.exam

import com.ixdevia.student.spike.learn.engine.ExamFormat

/** A finished mock's meta, read from its start and end events ([BookExam.meta]). */
data class BookMockMeta(
    val penalty: Double,
    val reason: String,
    val day: String,
    val rulesLine: String?,
    val format: ExamFormat,
    val questionCount: Int,
    val scopeLabel: String = "",
)

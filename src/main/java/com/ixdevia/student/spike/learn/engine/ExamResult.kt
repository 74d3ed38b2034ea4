/*
 * Bundles one exam's score, per-item results and fix groups into one value.
 */
package com.ixdevia.student.spike.learn.engine

/**
 * All properties are vals.
 */
data class ExamResult(
    val examId: String,
    val format: ExamFormat,
    val startedAt: Long,
    val score: ExamScore,
    val items: List<ExamResultItem>,
    val fixList: List<FixGroup>,
    val sureWrong: Int,
)

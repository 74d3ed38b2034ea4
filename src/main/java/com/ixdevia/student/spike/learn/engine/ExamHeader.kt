package com.ixdevia.student.spike.learn.engine

/**
 * Header state of a live sitting: position, total, deadline ([endsAt], null = untimed),
 * answered count and the current [review] tag.
 */
data class ExamHeader(
    val examId: String,
    val index: Int,
    val total: Int,
    val endsAt: Long?,
    val answered: Int,
    val review: ReviewTag,
)

package com.ixdevia.student.spike.learn.index

/** Counts of CQs excluded for lacking all answers, and for other reasons. */
data class BossExcluded(
    val cqWithoutAllAnswers: Int,
    val otherReasons: Int,
)

package com.ixdevia.student.spike.learn.engine

/**
 * A current review standing: the [level], the [dueDay] (if any) and whether it is [due],
 * in [maintenance] or flagged [preExam].
 */
data class ReviewStatus(
    val level: Int,
    val dueDay: String?,
    val due: Boolean,
    val maintenance: Boolean,
    val preExam: Boolean,
)

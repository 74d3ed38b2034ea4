package com.ixdevia.student.spike.learn.config

/**
 * A sitting: the [examId] / [institutionId] / [unitId], its year window and whether it is [held].
 */
data class Sitting(
    val examId: String,
    val institutionId: String?,
    val unitId: String?,
    val startYear: Int,
    val endYear: Int,
    val held: Boolean,
)

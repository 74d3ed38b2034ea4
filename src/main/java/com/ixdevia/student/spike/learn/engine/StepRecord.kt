package com.ixdevia.student.spike.learn.engine

/** One finished step inside a session. */
data class StepRecord(
    val stepId: String,
    val outcome: Outcome,
    val trapId: String?,
    val assisted: Boolean,
    val followThrough: Boolean,
)

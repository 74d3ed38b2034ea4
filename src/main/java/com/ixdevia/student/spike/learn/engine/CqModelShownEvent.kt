package com.ixdevia.student.spike.learn.engine

/**
 * Shares examId, cqId and seed with CqSelfMarkEvent, which together identify one paper instance.
 */
data class CqModelShownEvent(
    override val id: String,
    override val at: Long,
    override val day: String,
    override val zone: String,
    val examId: String,
    val cqId: String,
    /** The exact paper instance shown to this learner. */
    val seed: Long,
    val fingerprint: String,
) : LearningEvent

package com.ixdevia.student.spike.learn.engine

/** A nudge was acted on; [action] tells how and [key] identifies the nudge. */
data class NudgeEvent(
    override val id: String,
    override val at: Long,
    override val day: String,
    override val zone: String,
    val kind: String,
    val action: String,
    val key: String,
) : LearningEvent

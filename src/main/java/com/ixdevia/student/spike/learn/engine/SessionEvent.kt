package com.ixdevia.student.spike.learn.engine

/**
 * A session lifecycle event.
 */
data class SessionEvent(
    override val id: String,
    override val at: Long,
    override val day: String,
    override val zone: String,
    val sessionId: String,
    val slot: SessionSlot,
    val kind: String,
    val request: String,
    /** Active time in milliseconds, when recorded. */
    val activeMs: Long?,
) : LearningEvent

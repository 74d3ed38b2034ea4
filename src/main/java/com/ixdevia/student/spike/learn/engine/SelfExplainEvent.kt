package com.ixdevia.student.spike.learn.engine

/** A self-explain card resolved. */
data class SelfExplainEvent(
    override val id: String,
    override val at: Long,
    override val day: String,
    override val zone: String,
    val sessionId: String,
    val menuId: String,
    val choice: String,
    val correct: Boolean,
) : LearningEvent

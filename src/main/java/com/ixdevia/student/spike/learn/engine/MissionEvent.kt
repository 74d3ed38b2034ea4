package com.ixdevia.student.spike.learn.engine

/**
 * One row of the mission program log: a milestone reached on a topic within a zone.
 */
data class MissionEvent(
    override val id: String,
    override val at: Long,
    override val day: String,
    override val zone: String,
    val topicId: String,
    val milestone: String,
    val sessionId: String?,
) : LearningEvent

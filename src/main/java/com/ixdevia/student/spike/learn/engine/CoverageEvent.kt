package com.ixdevia.student.spike.learn.engine

/** Records whether the student covered a topic. */
data class CoverageEvent(
    override val id: String,
    override val at: Long,
    override val day: String,
    override val zone: String,
    val topicId: String,
    val covered: Boolean,
) : LearningEvent

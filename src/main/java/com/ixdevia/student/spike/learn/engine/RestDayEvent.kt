package com.ixdevia.student.spike.learn.engine

/** One declared rest day. */
data class RestDayEvent(
    override val id: String,
    override val at: Long,
    override val day: String,
    override val zone: String,
    val restDay: String,
) : LearningEvent

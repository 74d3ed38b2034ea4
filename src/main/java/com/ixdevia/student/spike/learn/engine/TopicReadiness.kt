package com.ixdevia.student.spike.learn.engine

/**
 * Readiness of one topic: how many of its cells are closed out of the total,
 * whether the topic is sealed, and days since the last check, if any.
 */
data class TopicReadiness(
    val topicId: String,
    val closed: Int,
    val total: Int,
    val sealed: Boolean,
    val daysSinceLastCheck: Int?,
)

package com.ixdevia.student.spike.learn.engine

/**
 * Reference to one exam item; itemId, templateId, seed and cqId are optional.
 */
data class ExamItemRef(
    val patternId: String,
    val topicId: String,
    val format: Format,
    val itemId: String?,
    val templateId: String?,
    val seed: Long?,
    val cqId: String?,
    val fingerprint: String,
)

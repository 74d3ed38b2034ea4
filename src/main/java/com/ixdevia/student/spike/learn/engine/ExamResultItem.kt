package com.ixdevia.student.spike.learn.engine

/**
 * One question's outcome inside an attempt. [cardJson] is the card snapshot at the time of the attempt.
 */
data class ExamResultItem(
    val index: Int,
    val patternId: String,
    val topicId: String,
    val outcome: String,
    val confidence: Confidence?,
    val cardJson: String,
    /** The paper part the question came from, if any. */
    val part: String? = null,
)

/*
 * Records that a worked example was shown, as one LearningEvent value.
 */
package com.ixdevia.student.spike.learn.engine

/**
 * Data class, so equality compares every field, fingerprint included.
 */
data class ExampleShownEvent(
    override val id: String,
    override val at: Long,
    override val day: String,
    override val zone: String,
    val sessionId: String,
    val mode: Mode,
    val workedExampleId: String,
    val patternId: String,
    val fingerprint: String,
) : LearningEvent

/*
 * Records that an example was shown for one question key and occurrence.
 */
package com.ixdevia.student.spike.learn.engine

import com.ixdevia.student.spike.learn.index.QKey

/**
 * Unlike ExampleShownEvent, it holds no pattern or fingerprint.
 */
data class ExampleShownV2(
    override val id: String,   // LearningEvent contract
    override val at: Long, override val day: String, override val zone: String,
    val sessionId: String, val mode: AnswerMode, val q: QKey, val occurrenceId: String,
) : LearningEvent

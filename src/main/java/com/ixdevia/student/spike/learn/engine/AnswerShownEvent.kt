package com.ixdevia.student.spike.learn.engine

import com.ixdevia.student.spike.learn.index.QKey

/**
 * The answer to a question was shown.
 *
 * @property surface where the answer was shown.
 */
data class AnswerShownEvent(
    override val id: String,
    override val at: Long,
    override val day: String,
    override val zone: String,
    val q: QKey,
    val parts: List<String>?,
    val occurrenceId: String,
    val surface: String,
    val releaseId: String,
) : LearningEvent

package com.ixdevia.student.spike.reader

import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.index.QKey

/** One Answers group as rendered by the screen. */
data class AnswerGroup(
    val id: String,
    val key: String,
    val q: QKey?,
    val occurrenceId: String?,
    val parts: List<String>?,
    val refs: List<LineRef>,
    val number: String?,
    val releaseId: String,
    val example: Boolean = false,
)

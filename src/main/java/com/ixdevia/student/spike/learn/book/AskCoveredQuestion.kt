package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.bookdata.LineRef

/**
 * A practice **Question** as Ask reads it.
 *
 * [stem] is the question band, [answer] the key-option body, and [allAnswer] the union of all
 * answer lines.
 */
data class AskCoveredQuestion(
    val canonicalQuestionId: String,
    /** The tag `kind` namespace. */
    val kind: String,
    val bookId: String,
    val stem: List<LineRef>,
    val answer: List<LineRef>,
    val allAnswer: Set<LineRef>,
    /** The instance key; null when the row never carried one. */
    val key: String?,
    /** Session-only question. */
    val session: Boolean,
    /** The key-bearing option's [LineRef]s; empty when the key band carries none. */
    val keyOption: List<LineRef> = emptyList(),
    /** Whether a typed answer can be checked against this question. */
    val checkable: Boolean = false,
)

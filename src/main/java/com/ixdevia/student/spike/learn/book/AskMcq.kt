package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.bookdata.LineRef

/**
 * A multiple-choice practice question as Ask reads it: its [options], the label of the correct
 * one ([keyLabel]) and the lines of the key option ([solution]).
 */
data class AskMcq(
    val canonicalQuestionId: String,
    val occurrenceId: String,
    val bookId: String,
    val options: List<AskMcqOption>,
    val keyLabel: String,
    /** The key option's body. */
    val solution: List<LineRef>,
)

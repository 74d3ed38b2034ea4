/*
 * Holds one multiple-choice option for AskMcq: its label, an optional printed label, lines and
 * text.
 */
package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.bookdata.LineRef

data class AskMcqOption(
    val label: String,
    val printedLabel: String?,
    val lines: List<LineRef>,
    val text: String,
)

package com.ixdevia.student.spike.reader

import com.ixdevia.student.spike.learn.bookdata.Line
import com.ixdevia.student.spike.learn.bookdata.LineRef

/**
 * One search hit. [question] marks hits that belong with the questions
 * rather than with ordinary text.
 */
data class BookSearchHit(
    val ref: LineRef,
    val bookId: String,
    val pageId: String,
    val printedLabel: String,
    val lines: List<Line>,
    val question: Boolean,
    val number: String?,
)

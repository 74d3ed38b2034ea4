package com.ixdevia.student.spike.learn.book

/**
 * A ranked ask hit: its [AskKind], a reference, the book and page it points to and its score.
 */
data class BookAskHit(
    val kind: AskKind, val ref: String, val bookId: String, val pageId: String, val score: Double,
)

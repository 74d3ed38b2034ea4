package com.ixdevia.student.spike.book

/**
 * The home screen's "continue reading" anchor: the line, book, edition and page
 * label to reopen the reader at.
 */
data class HomeRead(
    val lineRef: String,
    val bookId: String,
    val editionId: String,
    val pageLabel: String,
)

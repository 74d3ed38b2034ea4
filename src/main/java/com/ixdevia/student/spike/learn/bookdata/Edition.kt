package com.ixdevia.student.spike.learn.bookdata

// One edition of a book, with its chapters.
data class Edition(
    val editionId: String,
    val year: Int?,
    val current: Boolean,
    val chapters: List<BookChapter>,
)

package com.ixdevia.student.spike.learn.bookdata

/** One chapter of a book edition: its printed number and title, and the topic ids it aligns to. */
data class BookChapter(
    val bookChapterId: String,
    val printedNumberLabel: String?,
    val printedTitle: String?,
    val alignment: List<String>,
)

package com.ixdevia.student.spike.book

/** Index of a book: its chapters and its topics. */
data class BookIndex(val bookId: String, val chapters: List<ChapterRowData>, val topics: List<TopicRowData>)

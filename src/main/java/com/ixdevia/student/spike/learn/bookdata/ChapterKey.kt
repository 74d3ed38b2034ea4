package com.ixdevia.student.spike.learn.bookdata

// Coordinates of one book chapter.
data class ChapterKey(val bookId: String, val editionId: String, val bookChapterId: String)

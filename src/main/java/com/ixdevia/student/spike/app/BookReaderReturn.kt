package com.ixdevia.student.spike.app

/** Return target for the book reader. */
data class BookReaderReturn(
    val kind: String,
    val topicId: String?,
)

package com.ixdevia.student.spike.book

/** One paper of the shelf index: its books on the phone, by book id. */
data class PaperIndex(
    val paperId: String,
    val books: Map<String, BookIndex>,
)

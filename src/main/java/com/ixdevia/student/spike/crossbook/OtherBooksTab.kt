package com.ixdevia.student.spike.crossbook

/** one other-books tab. */
data class OtherBooksTab(
    val bookId: String,
    val editionId: String,
    val bookTitle: String,
    val itemId: String,
    val kind: String,
    val mine: Boolean,
    val text: Boolean,
    val page: String,
    val firstLine: String?,
    val scan: Boolean,
)

/*
 * Value record pairing a paper id with a book id and an optional edition id.
 */
package com.ixdevia.student.spike.learn.bookdata

data class MyBook(
    val paperId: String,
    val bookId: String,
    val editionId: String?,
)

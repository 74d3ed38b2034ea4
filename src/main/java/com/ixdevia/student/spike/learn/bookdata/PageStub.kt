/*
 * Identifies a page within its book, edition and chapter, with sequence.
 */
package com.ixdevia.student.spike.learn.bookdata

data class PageStub(
    val pageId: String,
    val bookId: String,
    val editionId: String,
    val bookChapterId: String,
    val sequence: Int,
    val printedLabel: String,
)

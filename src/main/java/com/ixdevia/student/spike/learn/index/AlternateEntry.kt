/*
 * An immutable record of book, edition and item ids, plus a show-text flag.
 */
package com.ixdevia.student.spike.learn.index

data class AlternateEntry(
    val bookId: String,
    val editionId: String,
    val itemId: String,
    val showText: Boolean,
)

/*
 * A value type naming a book, edition and occurrence id; equality compares all three.
 */
package com.ixdevia.student.spike.learn.index

data class DisplayRef(
    val bookId: String,
    val editionId: String,
    val occurrenceId: String,
)

package com.ixdevia.student.spike.bank

/** One printing row in the source sheet. */
data class PrintingRow(
    val occurrenceId: String,
    val label: String,
    val bookId: String,
    val editionId: String,
    val pageId: String?,
    /** Where the printing sits; null when unlocated. */
    val lineRef: String?,
    val installed: Boolean,
    val confirmed: Boolean,
)

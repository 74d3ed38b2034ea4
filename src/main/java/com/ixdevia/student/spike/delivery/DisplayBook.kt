package com.ixdevia.student.spike.delivery

/**
 * Equality and copy cover all seven fields, the nullable ones included.
 */
data class DisplayBook(
    val bookId: String,
    val editionId: String,
    val title: String,
    val authorIds: List<String>,
    val paperId: String,
    // Optional curriculum display values; absent means null.
    val editionStatus: String? = null,
    val classLevel: String? = null,
)

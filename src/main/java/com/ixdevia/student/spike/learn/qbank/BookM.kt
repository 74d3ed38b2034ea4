/*
 * Groups a book's id, author ids, role, rank, language and rights.
 */
package com.ixdevia.student.spike.learn.qbank

internal class BookM(
    val bookId: String,
    val authorIds: List<String>,
    val role: String?,
    val rank: Double,
    val language: Any?,
    val rights: RightsM,
)

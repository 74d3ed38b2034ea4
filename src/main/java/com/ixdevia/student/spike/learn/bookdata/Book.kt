package com.ixdevia.student.spike.learn.bookdata

/** One book of a paper (book-1): profile, editions and display rights. */
data class Book(
    val bookId: String,
    val title: String,
    val authorIds: List<String>,
    val role: String,
    val rank: Int,
    val classLevel: String?,
    val confirmed: Boolean,
    val language: String,
    val editions: List<Edition>,
    val rights: Rights,
)

package com.ixdevia.student.spike.learn.book

// Presence record: which surface was active, when and on which day.
data class BookPres(
    val id: String,
    val at: Long,
    val day: String,
    val kind: String,
    val surface: String? = null,
)

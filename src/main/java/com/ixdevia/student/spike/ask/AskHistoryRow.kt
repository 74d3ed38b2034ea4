package com.ixdevia.student.spike.ask

/** One row of the Ask history: the thread, its first question, what it was about, its size and age, and its page. */
data class AskHistoryRow(
    val id: String,
    val question: String,
    val about: String,
    val meta: String,
    val page: String?,
)

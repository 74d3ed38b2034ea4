package com.ixdevia.student.spike.ask

/** What comes back for a query: its entries plus a past count and a hidden count. */
data class BookAskResult(
    val query: String, val entries: List<BookAskEntry>, val pastCount: Int = 0,
    val hidden: Int = 0,
)

package com.ixdevia.student.spike.ask

import com.ixdevia.student.spike.learn.book.AskKind
import com.ixdevia.student.spike.learn.bookdata.LineRef

/** What comes back for a query: its entries plus a past count and a hidden count. */
data class BookAskResult(
    val query: String, val entries: List<BookAskEntry>, val pastCount: Int = 0,
    val hidden: Int = 0,
)

/**
 * By default an entry is not past and has no past sources.
 */
data class BookAskEntry(
    val key: String,
    val kind: AskKind,
    val ref: String,
    val bookId: String,
    val pageId: String,
    val paperId: String,
    val open: LineRef?,
    val past: Boolean = false,
    val pastSources: List<String> = emptyList(),
)

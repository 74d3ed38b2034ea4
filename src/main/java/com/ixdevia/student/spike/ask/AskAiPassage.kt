package com.ixdevia.student.spike.ask

/** One retrieved excerpt: its text plus provenance (book, page, revision and
 *  line keys). */
data class AskAiPassage(
    val id: String,
    val bookId: String,
    val pageId: String,
    val revision: Int?,
    val lineKeys: List<String>,
    val page: String?,
    val book: String?,
    val text: String,
)

package com.ixdevia.student.spike.ask

/**
 * The line keys of one page, referenced by key rather than by text.
 */
data class AskAiPageLines(
    val pageId: String,
    /** The revision [lineKeys] belongs to, if known. */
    val revision: Int?,
    val lineKeys: List<String>,
)

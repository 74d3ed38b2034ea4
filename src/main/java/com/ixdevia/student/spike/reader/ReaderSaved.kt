package com.ixdevia.student.spike.reader

/** A saved reader place to restore. */
data class ReaderSaved(
    val resolved: Boolean,
    val pageId: String?,
    val view: ReaderView,
    val revealed: List<String>,
    /** Occurrence(s) to highlight when restoring. */
    val highlight: List<String>,
    val focus: String?,
    /** The ask sheet to reopen on restore, if any. */
    val askOpen: String? = null,
)

package com.ixdevia.student.spike.bank

import com.ixdevia.student.spike.learn.index.QKey

/** The source sheet for a question: its printings and sources. */
data class SourceSheet(
    val q: QKey,
    val printings: List<PrintingRow>,
    val sources: List<SourceRow>,
    val agreement: String,
    val ai: Boolean = false,
)

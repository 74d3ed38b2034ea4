package com.ixdevia.student.spike.session

/**
 * One preformatted session-summary row: its [kind], a [title] and the
 * ready-made [line] the row shows.
 */
internal data class SummaryRowUi(
    val kind: SummaryRowKind,
    val title: String,
    val line: String,
)

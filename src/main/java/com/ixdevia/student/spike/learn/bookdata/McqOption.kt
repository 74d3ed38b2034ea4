package com.ixdevia.student.spike.learn.bookdata

/**
 * Options are identified by label; printedLabel is null when no letter is recorded.
 */
data class McqOption(
    val label: String, // canonical identity A/B/C/D/E
    val lines: List<LineRef>, // option display (never the stem)
    val printedLabel: String? = null, // letter as printed, if any
)

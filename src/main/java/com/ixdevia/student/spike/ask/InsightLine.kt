package com.ixdevia.student.spike.ask

/**
 * For example, n = 3 with self gives 2 others; n = 0 with self stays 0.
 */
data class InsightLine(
    val n: Int,
    val q: Int,
    val lvl: Int,
    val self: Boolean,
    val alt: List<String>,
    val faqs: List<String>,
    val recent: List<InsightRecent>,
) {
    /** How many *other* students are counted: `n` minus yourself when [self], never below 0. */
    val others: Int get() = (n - if (self) 1 else 0).coerceAtLeast(0)
}

package com.ixdevia.student.spike.learn.qbank

/**
 * Result of parsing a query: [filtersJson] is the resulting filter JSON, [chips] are the
 * recognized terms, [leftover] carries the words that were not recognized, [candidates]
 * carries possible alias matches and [error] an optional explanation. [routed] is true when
 * at least one chip was recognized.
 */
data class ParsedQuery(
    val filtersJson: String,
    val chips: List<Chip>,
    val leftover: List<String>,
    val candidates: List<AliasCandidate>,
    val error: String?,
) {
    /**
     * Computed on each read; leftover words or an error do not affect it.
     */
    val routed: Boolean get() = chips.isNotEmpty()
}

package com.ixdevia.student.spike.bank

/** The scope line: [text] is the `·`-join of the shown clauses, and [inline]
 *  returns the same clauses for pill rendering, without the unverified clause. */
data class ScopeLine(
    val shown: List<String>,
    val all: List<String>,
    val unverifiedClause: String? = null,
) {
    /**
     * An empty shown list gives an empty string.
     */
    val text: String get() = shown.joinToString(" · ")
    /**
     * Compares counts only: five in all with three shown gives true.
     */
    val hasDetails: Boolean get() = all.size > shown.size

    /** The fragments in sentence order; pills leave out the unverified clause. */
    fun inline(pill: Boolean): List<String> =
        if (pill) shown.filter { it != unverifiedClause } else shown
}

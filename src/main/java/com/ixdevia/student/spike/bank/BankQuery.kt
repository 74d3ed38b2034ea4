package com.ixdevia.student.spike.bank

import com.ixdevia.student.spike.learn.qbank.QueryInput

/**
 * What the bank searches: the [BankFilters] plus optional free text and an
 * optional [sort] spec.
 */
data class BankQuery(
    val filters: BankFilters,
    val text: String? = null,
    val sort: String? = null,
) {
    /** The wire form of one page; blank text is sent as null. */
    fun input(cursor: String? = null, limit: Int = BankController.PAGE): QueryInput =
        QueryInput(
            filters.toJson(),
            text?.takeIf { it.isNotBlank() },
            null,
            sort,
            cursor,
            limit,
        )
}

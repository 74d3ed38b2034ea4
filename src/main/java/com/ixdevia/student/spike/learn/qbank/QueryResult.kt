package com.ixdevia.student.spike.learn.qbank

/**
 * The engine's output: a filtered item list + facet counts + the scope context, serialized as the
 * `query-1` envelope by [toJson].
 */
data class QueryResult(
    val filtersJson: String,
    val scope: QueryScope,
    /** Non-null → the empty/short-circuit reason. */
    val reason: String?,
    /** Non-null → a fail-closed parse error. */
    val error: String?,
    val candidates: List<AliasCandidate>,
    val total: Int,
    val facets: List<Facet>,
    val items: List<QueryItem>,
    val cursor: String?,
    val frequency: Boolean,
    val anchorYear: Int?,
    val anchorBasis: String = "release",
    /** The sort key this result was ordered by. */
    val sort: String? = null,
    /** Unsupported syntax found in the query, if any. */
    val unsupported: String? = null,
)

package com.ixdevia.student.spike.bank

/** One source row of the source sheet. */
data class SourceRow(
    val sourceId: String,
    val title: String,
    /** Fields as (caption, value) pairs. */
    val fields: List<Pair<String, String>>,
    val status: SourceStatus,
    val confirmed: Boolean,
)

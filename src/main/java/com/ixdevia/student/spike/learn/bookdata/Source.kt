package com.ixdevia.student.spike.learn.bookdata

/**
 * Source — a `sources[]` entry.
 */
data class Source(
    val sourceId: String,
    val kind: String,
    val institutionId: String?,
    val examId: String?,
    val unitId: String?,
    val shift: String?,
    val format: String?,
    val level: String?,
    val startYear: Int?,
    val endYear: Int?,
    val sortYear: Int?,
    val bookRefBookId: String?,
    val bookRefYear: Int?,
    val examPaperId: String?,
    val raw: String,
    val rawSpan: LineRef?,
    val parseStatus: String,
    val fieldBasis: Map<String, String>,
    val confirmed: Boolean,
)

package com.ixdevia.student.spike.reader

/**
 * One page visit, measured.
 */
data class PageVisit(
    val pageId: String,
    val openedAt: Long,
    val dwellMs: Long,
    val activeMs: Long,
)

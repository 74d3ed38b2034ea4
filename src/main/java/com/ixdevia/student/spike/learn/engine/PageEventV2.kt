/*
 * Records one page viewing within a book edition, with dwell and active times in milliseconds
 * beside the shared LearningEvent fields.
 */
package com.ixdevia.student.spike.learn.engine

data class PageEventV2(
    override val id: String, override val at: Long, override val day: String,
    override val zone: String,
    val bookId: String, val editionId: String, val pageId: String,
    val revision: Int, val view: String, val openedAt: Long, val dwellMs: Long,
    val activeMs: Long, val releaseId: String,
) : LearningEvent

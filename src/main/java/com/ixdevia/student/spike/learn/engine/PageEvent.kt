package com.ixdevia.student.spike.learn.engine

/** A page was viewed; carries that page's own timing. */
data class PageEvent(
    override val id: String,
    override val at: Long,
    override val day: String,
    override val zone: String,
    val releaseId: String,
    val chapterId: String,
    val pageId: String,
    val openedAt: Long,
    val dwellMs: Long,
    val activeMs: Long,
) : LearningEvent

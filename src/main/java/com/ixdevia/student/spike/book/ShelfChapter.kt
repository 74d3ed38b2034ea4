package com.ixdevia.student.spike.book

/** One chapter row, shaped for display. */
data class ShelfChapter(
    val topicId: String,
    val order: Int,
    val title: String,
    val hasContent: Boolean,
)

package com.ixdevia.student.spike.learn.course

/**
 * Where a topic's `→ Read` affordance goes: the book, edition, line
 * and page range, plus the [chapterId]/[anchor] it belongs to. Every
 * field is optional.
 */
data class CourseRead(
    val chapterId: String?,
    val anchor: String?,
    val bookId: String?,
    val editionId: String?,
    val lineRef: String?,
    val pageRange: String?,
)

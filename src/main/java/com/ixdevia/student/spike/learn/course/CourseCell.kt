package com.ixdevia.student.spike.learn.course

/**
 * One cell — a ring slice of one topic — with its [label], the
 * [entries]/[examples] counts and the flags [selfGraded] and
 * [unreviewed]. Immutable, equality-by-value.
 */
data class CourseCell(
    val cellId: String,
    val topicId: String,
    val subtopicId: String?,
    val title: String,
    val ring: CourseRing,
    val wedge: Int,
    val label: CourseCellLabel,
    val entries: Int,
    val examples: Int,
    val selfGraded: Boolean,
    val unreviewed: Boolean,
)

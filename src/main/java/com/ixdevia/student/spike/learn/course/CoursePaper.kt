package com.ixdevia.student.spike.learn.course

/**
 * The whole course of one paper: its subject, title and [chapters].
 * [releaseId]/[indexId] may be null.
 */
data class CoursePaper(
    val paperId: String,
    val subjectId: String,
    val subjectTitle: String,
    val paperTitle: String,
    val chapters: List<CourseChapter>,
    val releaseId: String?,
    val indexId: String?,
)

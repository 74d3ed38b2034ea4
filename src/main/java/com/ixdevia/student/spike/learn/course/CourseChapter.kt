package com.ixdevia.student.spike.learn.course

/** One chapter's slice of the course and its topics. */
data class CourseChapter(
    val chapterId: String,
    val order: Int,
    val number: Int?,
    val title: String,
    val hasContent: Boolean,
    val topics: List<CourseTopic>,
)

package com.ixdevia.student.spike.learn.course

/** One topic in the course spine; [read] may be `null`. */
data class CourseTopic(
    val topicId: String,
    val chapterId: String,
    val order: Int,
    val title: String,
    val loop: Boolean,
    val rings: List<CourseRing>,
    val cells: List<CourseCell>,
    val bossCount: Int,
    val subtopics: List<Pair<String, String>>,
    val noQuestionSubtopics: Int,
    val read: CourseRead?,
)

package com.ixdevia.student.spike.learn.course

/**
 * 과목 소속 챕터 메타. 식별자는 paperId/topicId 쌍이며,
 * subjectId/subjectName/paperName 은 주어지지 않으면 빈 문자열이다.
 */
data class ChapterStub(
    val paperId: String,
    val topicId: String,
    val order: Int,
    val title: String,
    val hasContent: Boolean,
    val subjectId: String = "",
    val subjectName: String = "",
    val paperName: String = "",
)

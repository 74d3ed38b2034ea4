package com.ixdevia.student.spike.book

/** One topic row, with its reading status and pages. */
data class TopicRowData(
    val paperId: String,
    val chapterId: String,
    val topicId: String,
    val chapterOrder: Int,
    val order: Int,
    val titleBn: String,
    val titleEn: String?,
    val read: HomeRead?,
    val first: String?,
    val last: String?,
    val pages: List<String> = emptyList(),
)

package com.ixdevia.student.spike.crossbook

/** the caller-facing sheet model. */
data class OtherBooksSheet(
    val paperId: String,
    val releaseId: String,
    val indexId: String,
    val conceptKey: String,
    val sourceItemId: String?,
    val tabs: List<OtherBooksTab>,
    val notOnPhone: List<String>,
    val singleton: Boolean,
    val topicId: String?,
    val subtopicId: String?,
    val initial: Int,
)

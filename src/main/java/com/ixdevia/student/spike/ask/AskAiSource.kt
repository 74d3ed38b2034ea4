package com.ixdevia.student.spike.ask

/** Source reference for an answer. */
data class AskAiSource(
    val docId: String,
    val anchor: String?,
    val releaseId: String,
    val chapterId: String,
    val bookId: String? = null
)

package com.ixdevia.student.spike.learn.index

/** Paper identity and vocabulary pins. */
data class PaperIdentity(
    val subjectId: String,
    val paperId: String,
    val mapVersion: Int?,
    val vocabVersion: String?,
)

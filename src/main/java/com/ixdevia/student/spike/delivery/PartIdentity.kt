package com.ixdevia.student.spike.delivery

/** Identity of a part: subject and paper, plus optional book coordinates. */
data class PartIdentity(
    val subjectId: String,
    val paperId: String,
    val bookId: String?,
    val editionId: String?,
    val bookChapterId: String?,
)

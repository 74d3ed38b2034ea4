package com.ixdevia.student.spike.book

/** A subject on the shelf, with its papers. */
data class ShelfSubject(
    val subjectId: String,
    val name: String,
    val papers: List<ShelfPaper>,
)

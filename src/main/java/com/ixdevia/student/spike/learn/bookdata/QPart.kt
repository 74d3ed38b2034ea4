package com.ixdevia.student.spike.learn.bookdata

/** A subpart of a structured (CQ) question. */
data class QPart(
    val label: String,
    val lines: List<LineRef>,
    val marks: Int?,
    val primarySubtopic: String?,
    val answer: List<LineRef>,
    val solution: List<LineRef>,
)

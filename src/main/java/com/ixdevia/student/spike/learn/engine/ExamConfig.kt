package com.ixdevia.student.spike.learn.engine

/** What to draw from: selected topics, question count, penalty, timer and an optional source filter. */
data class ExamConfig(
    val topics: List<String>,
    val count: Int,
    val penalty: Double,
    val timer: Boolean,
    val source: ExamSource = ExamSource.ALL,
    /** Filter spec serialized as a JSON string. */
    val filtersJson: String? = null,
    /** The blueprint this sitting uses, if any. */
    val blueprintId: String? = null,
    /** Exam paper id, if the sitting runs from a paper. */
    val examPaperId: String? = null,
)

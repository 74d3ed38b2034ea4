package com.ixdevia.student.spike.learn.bookdata

// One exam paper and the parts in which it was held.
data class ExamPaper(
    val examPaperId: String,
    val examId: String,
    val institutionId: String?,
    val unitId: String?,
    val shift: String?,
    val startYear: Int,
    val endYear: Int,
    val format: String,
    val held: List<HeldPart>,
    val completeness: String,
)

package com.ixdevia.student.spike.exam

/** One chapter's readiness row, as [ExamClean.chapterRows] builds it: the chapter's closable-cell
 *  coverage and its auto-graded exam answers (how many, how many correct). */
data class ChapterReady(
    val chapterId: String,
    val number: Int?,
    val title: String,
    val coverage: Coverage,
    val mockAnswered: Int,
    val mockCorrect: Int,
)

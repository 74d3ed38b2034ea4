package com.ixdevia.student.spike.learn.engine

// ─── Scoring ────────────────────────────────────────────────────────────────────────────────

data class ExamScore(
    val format: ExamFormat,
    /** The marks scored. */
    val raw: Double,
    /** The marks available for this exam. */
    val max: Double,
    val correct: Int,
    val incorrect: Int,
    val skipped: Int,
    val stepsCorrect: Int,
    val stepsFollowThrough: Int,
    /** Total the student marked their own written parts out of, if any. */
    val selfMarked: Int?,
    val practiceOnly: Boolean,
)

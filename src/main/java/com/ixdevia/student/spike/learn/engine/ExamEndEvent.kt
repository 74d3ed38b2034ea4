package com.ixdevia.student.spike.learn.engine

/**
 * Learning event for a finished or quit exam sitting, with its [ExamScore] when available.
 */
data class ExamEndEvent(
    override val id: String,
    override val at: Long,
    override val day: String,
    override val zone: String,
    val examId: String,
    val reason: String,
    val score: ExamScore?,
) : LearningEvent

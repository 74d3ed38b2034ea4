package com.ixdevia.student.spike.learn.engine

/**
 * A student started an exam run. Freezes the whole config.
 */
data class ExamStartEvent(
    override val id: String,
    override val at: Long,
    override val day: String,
    override val zone: String,
    val examId: String,
    val format: ExamFormat,
    val topics: List<String>,
    val count: Int,
    val minutes: Int,
    val penalty: Double,
    val timer: Boolean,
    val items: List<ExamItemRef>,
    val practiceOnly: Boolean,
) : LearningEvent

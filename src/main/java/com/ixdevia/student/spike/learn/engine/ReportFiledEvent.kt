package com.ixdevia.student.spike.learn.engine

/** A report was filed. */
data class ReportFiledEvent(
    override val id: String,
    override val at: Long,
    override val day: String,
    override val zone: String,
    val reportId: String,
) : LearningEvent

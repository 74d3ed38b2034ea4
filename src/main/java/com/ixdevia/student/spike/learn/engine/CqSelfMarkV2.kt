package com.ixdevia.student.spike.learn.engine

/** Self-mark recorded for one part of a CQ within an exam. */
data class CqSelfMarkV2(
    override val id: String,
    override val at: Long,
    override val day: String,
    override val zone: String,
    val examId: String,
    val canonicalQuestionId: String,
    val part: String,
    val selfMark: SelfMark,
    val marks: Int,
    val max: Int,
) : LearningEvent

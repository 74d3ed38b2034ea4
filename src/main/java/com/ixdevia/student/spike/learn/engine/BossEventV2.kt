package com.ixdevia.student.spike.learn.engine

/** Boss Fight attempt. [canonicalQuestionId] is the fight's v2 key (the
 *  canonical question). */
data class BossEventV2(
    override val id: String,
    override val at: Long,
    override val day: String,
    override val zone: String,
    val topicId: String,
    val canonicalQuestionId: String,
    val keyOccurrenceId: String,
    val passed: Boolean,
    val practiceOnly: Boolean,
    val parts: List<BossPartV2>,
) : LearningEvent

package com.ixdevia.student.spike.learn.engine

/**
 * A single answered item, recorded as a learning event.
 */
data class AnswerEvent(
    override val id: String,
    override val at: Long,
    override val day: String,
    override val zone: String,

    val sessionId: String?,
    val mode: Mode,
    val phase: Phase,

    val releaseId: String,
    val packVersion: Int,
    val topicId: String,
    val patternId: String,
    val patternVersion: Int,

    val itemId: String?,
    val templateId: String?,
    val seed: Long?,
    val cqId: String?,
    val part: String?,

    val fingerprint: String,

    val format: Format,
    val response: String,
    val outcome: Outcome,
    val trapId: String?,
    val confidence: Confidence?,

    val assisted: Boolean,
    val assists: List<String>,

    val stepUsed: Boolean,
    val firstWrongStep: Int?,
    val steps: List<StepRecord>?,

    val followThrough: Boolean,
    val carried: Boolean,
    val durationMs: Long,

    val examId: String?,
    val bossId: String?,
    val duelId: String?,
) : LearningEvent

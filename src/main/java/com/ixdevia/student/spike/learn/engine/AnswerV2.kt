package com.ixdevia.student.spike.learn.engine

import com.ixdevia.student.spike.learn.index.Grading
import com.ixdevia.student.spike.learn.index.QKey

/**
 * An answer to a question. Choice-graded answers carry a [ChoiceResponse]; self-marked
 * answers carry a [SelfMark]. It names the question version it graded (`indexId` /
 * `releaseId` / `keyHash`).
 *
 * @property sessionId null when the answer was given outside a session.
 * @property choice non-null for choice-graded answers.
 * @property selfMark non-null for self-marked answers.
 * @property skipped true when the question was skipped.
 * @property outcome the outcome; [assisted]/[assists] travel separately.
 * @property reviewEntryFresh the review queue state at grade time; null when unknown.
 * @property groupKey the group key, when the question belongs to a group.
 */
data class AnswerV2(
    override val id: String,
    override val at: Long,
    override val day: String,
    override val zone: String,
    val sessionId: String?,
    val mode: AnswerMode,
    val phase: Phase,
    val q: QKey,
    val occurrenceId: String,
    val keyOccurrenceId: String,
    val ring: String,
    val cellId: String?,
    val grading: Grading,
    val choice: ChoiceResponse?,
    val selfMark: SelfMark?,
    val skipped: Boolean,
    val outcome: Outcome,
    val partial: Boolean,
    val confidence: Confidence?,
    val assisted: Boolean,
    val assists: List<String>,
    val keyHash: String,
    val indexId: String,
    val releaseId: String,
    val reviewEntryFresh: Boolean?,
    val groupKey: String?,
    val durationMs: Long,
    val examId: String?,
    val bossId: String?,
    val rulesRef: String?,
) : LearningEvent

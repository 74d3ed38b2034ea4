package com.ixdevia.student.spike.learn.engine

/**
 * The student attempted a long-form question AND graded themselves against the model answer.
 * [points] holds the labels of the concepts they claimed to have covered; [marks] is what that
 * counts as against the part's [max].
 */
data class CqSelfMarkEvent(
    override val id: String,
    override val at: Long,
    override val day: String,
    override val zone: String,
    val examId: String,
    val cqId: String,
    /** The exact paper instance attempted. */
    val seed: Long,
    val part: String,
    val patternId: String,
    val points: List<String>,
    val marks: Int,
    val max: Int,
    /** Whether the student typed an attempt before revealing the model answer. */
    val typed: Boolean,
) : LearningEvent

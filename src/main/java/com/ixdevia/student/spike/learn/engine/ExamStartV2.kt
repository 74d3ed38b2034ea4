/*
 * Describes the start of an exam as a learning event: the shared id, at, day and zone fields, plus
 * items, penalty, minutes, timer and practice flags.
 */
package com.ixdevia.student.spike.learn.engine

data class ExamStartV2(
    override val id: String,
    override val at: Long,
    override val day: String,
    override val zone: String,
    val examId: String,
    val format: ExamFormat,
    val blueprintId: String?,
    val rulesRef: String,
    val filtersJson: String?,
    val items: List<ExamItemV2>,
    val penalty: String,
    val minutes: Int,
    val timer: Boolean,
    val practiceOnly: Boolean,
) : LearningEvent

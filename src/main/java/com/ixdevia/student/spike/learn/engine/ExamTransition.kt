/*
 * Groups an exam state, a view and learning events into one result.
 */
package com.ixdevia.student.spike.learn.engine

data class ExamTransition(
    val state: ExamState,
    val view: ExamView,
    val events: List<LearningEvent>,
)

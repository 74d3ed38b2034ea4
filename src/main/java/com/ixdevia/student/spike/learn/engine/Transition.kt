package com.ixdevia.student.spike.learn.engine

/**
 * What one move produced: the next state, the derived display view, and every
 * event the move earned.
 */
data class Transition(
    val state: SessionState,
    val view: SessionView,
    val events: List<LearningEvent>,
)

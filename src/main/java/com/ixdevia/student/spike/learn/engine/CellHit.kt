package com.ixdevia.student.spike.learn.engine

/** The result of one answer on a cell. */
data class CellHit(
    val topicId: String,
    val patternId: String,
    val before: CellState,
    val after: CellState,
    val correct: Boolean,
    val guessed: Boolean,
    val assisted: Boolean,
    /** Whether this answer was counted for the cell. */
    val counted: Boolean,
) { val changed: Boolean get() = before != after }

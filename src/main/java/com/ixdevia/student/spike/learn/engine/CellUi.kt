package com.ixdevia.student.spike.learn.engine

import com.ixdevia.student.spike.learn.course.Ring

/** The UI shape for one cell. */
data class CellUi(
    val patternId: String,
    val ring: Ring,
    val order: Int,
    val state: CellState,
    val due: Boolean,
    val changed: Boolean,
)

package com.ixdevia.student.spike.learn.engine

/** Снимок доски для отрисовки. */
data class BoardSnapshot(
    val topicId: String,
    val cells: List<CellUi>,
    val bossPassed: Boolean,
    /** Тема запечатана. */
    val sealed: Boolean,
)

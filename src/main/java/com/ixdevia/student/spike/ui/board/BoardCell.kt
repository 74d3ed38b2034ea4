/*
 * One square of the study board, made of a pattern id, its ring and order, and its progress state.
 * It also carries optional flags for being due, changed, self-checked, having a shrunken question
 * pool, being left out of the syllabus, and short-syllabus only.
 */
package com.ixdevia.student.spike.ui.board

data class BoardCell(
    val patternId: String,
    val ring: BoardRing,
    val order: Int,
    val state: BoardCellState,
    val due: Boolean = false,
    val changed: Boolean = false,
    /** Pattern title; empty by default. */
    val title: String = "",
    val label: BoardCellLabel = BoardCellLabel.Closable,
    val selfChecked: Boolean = false,
    val poolShrunk: Boolean = false,
    val syllabusExcluded: Boolean = false,
    val shortOnly: Boolean = false,
    /** -1 when unset. */
    val wedge: Int = -1,
)

@file:JvmName("BoardCopyKt")

package com.ixdevia.student.spike.ui.board

/** Builds the seal note for a board, leaving out cells excluded from this year's syllabus. */
fun sealNote(board: BoardUi): String {
    val filled = board.cells.filterNot { it.syllabusExcluded }
    // Excluded cells leave only the thin and none counts; the sealed count uses
    // board.closableCells as is.
    return BoardCopy.sealNote(
        sealCells = board.closableCells.size,
        thinCells = filled.count { it.label == BoardCellLabel.Thin },
        noneCells = filled.count { it.label == BoardCellLabel.NoQuestions },
    )
}

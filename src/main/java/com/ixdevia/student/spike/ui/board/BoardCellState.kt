package com.ixdevia.student.spike.ui.board

/**
 * Each word repeats a UiCopy BOARD_STATE_ string; legend returns it unchanged.
 */
enum class BoardCellState(val word: String) {
    Empty("নতুন"),
    Scratch("চেনা"),
    Closed("পারি"),
    Reopened("রিভিশন লাগবে"),
    ;

    /** The legend names the state in Bangla. */
    val legend: String get() = word
}

package com.ixdevia.student.spike.ui.board

/**
 * Labels how many questions a cell has. sealNote counts Thin and NoQuestions.
 */
enum class BoardCellLabel {
    Closable,
    Thin,
    NoQuestions,
}

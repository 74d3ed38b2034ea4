/*
 * Declares two board styles, Full and Mini, with no other data.
 */
package com.ixdevia.student.spike.ui.board

enum class BoardStyle {
    Full,
    Mini,
}

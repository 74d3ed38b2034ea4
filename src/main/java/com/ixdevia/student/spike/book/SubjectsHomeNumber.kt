/*
 * Shows a zero-based index as a one-based number in a NumberDot.
 */
package com.ixdevia.student.spike.book

import androidx.compose.runtime.Composable
import com.ixdevia.student.spike.learn.text.bnDigits
import com.ixdevia.student.spike.ui.clean.book.NumberDot

@Suppress("COMPOSABLE_FUN_SHOULD_HAVE_PASCAL_CASE")
internal class SubjectsHomeNumber(private val index: Int) {
    /**
     * Index 0 becomes "1" before bnDigits, and done is always true.
     */
    @Composable
    operator fun invoke() = NumberDot(bnDigits((index + 1).toString()), done = true)
}

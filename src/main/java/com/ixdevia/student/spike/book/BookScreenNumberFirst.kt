package com.ixdevia.student.spike.book

import androidx.compose.runtime.Composable
import com.ixdevia.student.spike.ui.clean.book.NumberDot

/**
 * BookScreen's compose-only "number dot" bits (NumberDot-wrapping), extracted as `invoke`
 * classes.
 */
internal class BookScreenNumberFirst(private val number: String) {
    /**
     * Passes number to NumberDot as given, with no bnDigits conversion applied.
     */
    @Composable
    operator fun invoke() = NumberDot(number)
}

/*
 * Wraps an already formatted number string in a NumberDot, drawn when the instance is invoked.
 */
package com.ixdevia.student.spike.book

import androidx.compose.runtime.Composable
import com.ixdevia.student.spike.ui.clean.book.NumberDot

internal class BookScreenNumberSecond(private val number: String) {
    @Composable
    operator fun invoke() = NumberDot(number)
}

package com.ixdevia.student.spike.book

import androidx.compose.runtime.Composable
import com.ixdevia.student.spike.ui.clean.book.NumberDot

/**
 * ChapterScreen's compose-only "number dot" bits (NumberDot-wrapping), extracted as
 * `invoke` classes.
 */
internal class ChapterScreenNumberFirst(private val number: String) {
    /**
     * No digit conversion here; the caller's string reaches NumberDot exactly as given.
     */
    @Composable
    operator fun invoke() = NumberDot(number)
}

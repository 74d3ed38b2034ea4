/*
 * Shows a chapter's order in a NumberDot, passing the order's decimal text through bnDigits.
 */
package com.ixdevia.student.spike.book

import androidx.compose.runtime.Composable
import com.ixdevia.student.spike.learn.text.bnDigits
import com.ixdevia.student.spike.ui.clean.book.NumberDot

@Suppress("COMPOSABLE_FUN_SHOULD_HAVE_PASCAL_CASE")
internal class BookScreenOrderNumber(private val chapter: ShelfChapter) {
    /**
     * Order 12 becomes the string "12" before bnDigits gets it.
     */
    @Composable
    operator fun invoke() = NumberDot(bnDigits(chapter.order.toString()))
}

package com.ixdevia.student.spike.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.ixdevia.student.spike.reminder.BookChoices
import com.ixdevia.student.spike.ui.clean.book.PickText

/** One goal option's label inside a goal-sheet pick row. */
private class GoalSheetOptionLabel(
    private val g: BookChoices.GoalOption,
) {
    @Composable
    operator fun RowScope.invoke() {
        // PickText takes the enclosing RowScope as an explicit argument, so the receiver is passed
        // through.
        PickText(this, g.label, null)
    }
}

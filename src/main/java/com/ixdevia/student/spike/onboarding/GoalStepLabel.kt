package com.ixdevia.student.spike.onboarding

import com.ixdevia.student.spike.reminder.BookChoices
import com.ixdevia.student.spike.ui.clean.book.PickText

/** The label of one goal option in the goal step. */
private class GoalStepLabel(
    private val option: BookChoices.GoalOption,
) : @androidx.compose.runtime.Composable androidx.compose.foundation.layout.RowScope.() -> Unit {
    /**
     * Shows only the option's label. The meta slot gets null, so no subtitle appears under it.
     */
    @androidx.compose.runtime.Composable
    override fun invoke(scope: androidx.compose.foundation.layout.RowScope) { PickText(scope, option.label, null) }
}

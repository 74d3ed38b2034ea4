/*
 * Renders one selectable chip per extra goal inside a flow row. Selection is read from
 * profile.alsoGoals, and a tap passes the goal's tag to onToggleAlso, so the caller does the
 * actual toggling and supplies an updated profile.
 */
package com.ixdevia.student.spike.settings

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.ixdevia.student.spike.learn.store.Profile
import com.ixdevia.student.spike.reminder.BookChoices
import com.ixdevia.student.spike.ui.FlatChip

/** Goal sheet's extra-goal chips — FlatChips toggling [Profile.alsoGoals]. */
internal class GoalSheetAlsoChips(
    private val goals: List<BookChoices.GoalOption>,
    private val profile: Profile,
    private val onToggleAlso: (String) -> Unit,
) {
    /**
     * This must run inside a FlowRow. Example: goals a, b and c are all in Profile.GOALS and
     * effectiveGoal is b, so only chips a and c appear, and a is shown selected if alsoGoals
     * contains a.
     */
    @Composable
    operator fun FlowRowScope.invoke() {
        // Only known goals other than the current lead goal get a chip.
        goals.filter { it.tag in Profile.GOALS && it.tag != profile.effectiveGoal }
            .forEach { g ->
                FlatChip(
                    text = g.label,
                    selected = g.tag in profile.alsoGoals,
                    onClick = remember(onToggleAlso, g) { { onToggleAlso(g.tag) } },
                    testTag = "settings-goal-also-${g.tag}",
                )
            }
    }
}

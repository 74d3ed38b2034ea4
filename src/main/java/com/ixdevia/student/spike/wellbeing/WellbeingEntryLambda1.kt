package com.ixdevia.student.spike.wellbeing

import androidx.compose.runtime.Composable

/** Body of the first wellbeing-entry lambda: draws the call mark. */
@Composable
internal fun WellbeingEntryLambda1() {
    // Same body as WellbeingEntryLambda2; change both to keep the lambdas alike.
    CallMark()
}

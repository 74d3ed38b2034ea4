package com.ixdevia.student.spike.wellbeing

import androidx.compose.runtime.Composable

/** Body of the second wellbeing-entry lambda: draws the call mark. */
@Composable
internal fun WellbeingEntryLambda2() {
    // Same body as WellbeingEntryLambda1; change both to keep the lambdas alike.
    CallMark()
}

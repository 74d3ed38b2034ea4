package com.ixdevia.student.spike.wellbeing

import androidx.compose.runtime.Composable

/** Shared composable lambdas of the wellbeing entry, each drawing the call mark. */
internal object ComposableSingletonsWellbeingEntryKt {
    /**
     * Built once on first access to the object, then reused.
     */
    val lambda1: @Composable () -> Unit = { WellbeingEntryLambda1() }

    val lambda2: @Composable () -> Unit = { WellbeingEntryLambda2() }
}

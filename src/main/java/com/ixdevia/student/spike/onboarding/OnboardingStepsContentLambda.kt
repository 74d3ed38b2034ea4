/*
 * Wraps the onboarding steps as a no-argument composable object that captures the shelf state, the
 * chosen set, the busy flag and the callbacks.
 */
package com.ixdevia.student.spike.onboarding

import com.ixdevia.student.spike.book.ShelfUi

private class OnboardingStepsContentLambda(
    private val ui: ShelfUi,
    private val chosen: Set<String>,
    private val busy: Boolean,
    private val onRetry: () -> Unit,
    private val onPick: (String) -> Unit,
    private val onNext: () -> Unit,
    private val onDone: () -> Unit,
    private val onNoBooks: () -> Unit,
) : @androidx.compose.runtime.Composable () -> Unit {
    /**
     * Arguments go to stepsContent by position, so their order must match its parameter list.
     */
    @androidx.compose.runtime.Composable
    override fun invoke() { stepsContent(ui, chosen, busy, onRetry, onPick, onNext, onDone, onNoBooks) }
}

/*
 * Chooses the action button for the subjects step from the shelf state. Ready data takes priority;
 * offline shows retry and no content links to the books tab. Any other state shows a disabled next
 * button.
 */
package com.ixdevia.student.spike.onboarding

import com.ixdevia.student.spike.book.ShelfUi
import com.ixdevia.student.spike.ui.clean.book.CleanCta

/** The CTA of the subjects step — it follows the shelf state: next, retry when
 * offline, or the books tab when there is no content. */
private class SubjectsStepContent(
    private val ready: ShelfUi.Ready?,
    private val onNext: () -> Unit,
    private val chosen: Set<String>,
    private val busy: Boolean,
    private val ui: ShelfUi,
    private val onRetry: () -> Unit,
    private val onNoBooks: () -> Unit,
) : @androidx.compose.runtime.Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke(scope: androidx.compose.foundation.layout.ColumnScope) {
        // Ready is checked first, so once ready data exists the offline and no-content branches
        // are never reached.
        when {
            // Next stays disabled until at least one subject is chosen and no work is busy.
            ready != null ->
                CleanCta(
                    cta = "পরের ধাপ",
                    onClick = onNext,
                    enabled = chosen.isNotEmpty() && busy.not(),
                    tag = "onboarding-next-2",
                )

            ui == ShelfUi.Offline ->
                CleanCta(cta = "আবার চেষ্টা করো", onClick = onRetry, tag = "onboarding-retry")

            // The no-content button is disabled while busy, but the retry button has no enabled
            // flag set.
            ui == ShelfUi.NoContent ->
                CleanCta(cta = "বই ট্যাবে চলো", onClick = onNoBooks, enabled = busy.not(), tag = "onboarding-no-books")

            else ->
                CleanCta(cta = "পরের ধাপ", onClick = {}, enabled = false, tag = "onboarding-next-2")
        }
    }
}

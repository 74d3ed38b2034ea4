/*
 * Picks the action button for the my-book onboarding step from the shelf state, the ready data,
 * the list of paper and book pairs, and the user's picks. The branches of the single `when` are
 * tried in order, so an offline shelf always shows retry, even when ready data is present.
 */
package com.ixdevia.student.spike.onboarding

import com.ixdevia.student.spike.book.ShelfBook
import com.ixdevia.student.spike.book.ShelfPaper
import com.ixdevia.student.spike.book.ShelfUi
import com.ixdevia.student.spike.ui.clean.book.CleanCta
import com.ixdevia.student.spike.ui.icons.BlIcons

/** The CTA of the my-book step — it adapts to the shelf state. */
private class MyBookStepContent(
    private val ui: ShelfUi,
    private val onRetry: () -> Unit,
    private val ready: ShelfUi.Ready?,
    private val books: List<Pair<ShelfPaper, ShelfBook>>,
    private val onDone: () -> Unit,
    private val busy: Boolean,
    private val download: Boolean,
    private val picks: Map<String, String>,
) : @androidx.compose.runtime.Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke(scope: androidx.compose.foundation.layout.ColumnScope) {
        // Order matters: the first matching branch wins, so the checks run from offline, to no
        // content, to missing ready data, to the normal case.
        when {
            ui == ShelfUi.Offline ->
                CleanCta(cta = "আবার চেষ্টা করো", onClick = onRetry, tag = "onboarding-retry")
            // `&&` binds tighter than `||`, so this reads as NoContent, or ready data that has no
            // books; either way the button finishes onboarding without downloading.
            ui == ShelfUi.NoContent || ready != null && books.isEmpty() ->
                CleanCta(cta = "শুরু করো", onClick = onDone, enabled = busy.not(), tag = "onboarding-done")
            // Without ready data the download button is shown disabled with a no-op click, keeping
            // the same tag as the live button.
            ready == null ->
                CleanCta(
                    cta = "বই নামাও ও শুরু করো",
                    onClick = {},
                    icon = BlIcons.download,
                    enabled = false,
                    tag = "onboarding-done",
                )
            else -> {
                // With picks and nothing to download the button just starts;
                // otherwise it downloads the books first.
                val signedInReady = download.not() && picks.isNotEmpty()
                // Example: download=false with picks {"a" to "b"} gives the start label and no
                // icon; download=true gives the download label and icon; empty picks disables the
                // button either way.
                CleanCta(
                    cta = if (signedInReady) "শুরু করো" else "বই নামাও ও শুরু করো",
                    onClick = onDone,
                    icon = if (signedInReady) null else BlIcons.download,
                    enabled = picks.isNotEmpty() && busy.not(),
                    tag = "onboarding-done",
                )
            }
        }
    }
}

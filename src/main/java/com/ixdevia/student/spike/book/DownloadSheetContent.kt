package com.ixdevia.student.spike.book

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.ixdevia.student.spike.ui.clean.CleanCta
import com.ixdevia.student.spike.ui.icons.BlIcons

/**
 * The download sheet's one CTA, chosen by state:
 * - a running download → a disabled "নামছে…" button;
 * - another book downloading → a disabled download button (one at a time);
 * - an update to take first → the update button with its size copy;
 * - a file that can be fetched → the download button;
 * - otherwise → a plain "ঠিক আছে" that dismisses the sheet.
 */
@Composable
internal fun ColumnScope.DownloadSheetContent(
    run: DownloadRun?,
    otherRunning: Boolean,
    updateFirst: Boolean,
    paper: ShelfPaper,
    onUpdate: () -> Unit,
    gettable: Boolean,
    onDownload: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Branches are checked in order, so this book's running download outranks every other state,
    // including a pending update.
    when {
        run != null -> CleanCta(
            text = "নামছে…",
            onClick = {},
            enabled = false,
            testTag = "download-busy",
        )
        // Comes before the update and download branches so a second download can't start while
        // another book's runs.
        otherRunning -> CleanCta(
            text = "নামাও",
            onClick = {},
            icon = BlIcons.download,
            enabled = false,
            testTag = "download-wait",
        )
        // The cast throws unless paper.status is UpdateAvailable, so updateFirst must be true only
        // in that state.
        updateFirst -> CleanCta(
            text = ShelfCopy.update((paper.status as PaperStatus.UpdateAvailable).bytes),
            onClick = onUpdate,
            icon = BlIcons.refreshCw,
            testTag = "download-update",
        )
        gettable -> CleanCta(
            text = "নামাও",
            onClick = onDownload,
            icon = BlIcons.download,
            testTag = "download-go",
        )
        else -> CleanCta(
            text = "ঠিক আছে",
            onClick = onDismiss,
            quiet = true,
            testTag = "download-close",
        )
    }
}

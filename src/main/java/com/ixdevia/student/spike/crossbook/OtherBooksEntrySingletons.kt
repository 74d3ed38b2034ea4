package com.ixdevia.student.spike.crossbook

import androidx.compose.runtime.Composable
import com.ixdevia.student.spike.ui.clean.RowLead
import com.ixdevia.student.spike.ui.icons.BlIcons

// Shared row leads for the other-books entry, created once instead of per composition.
internal object OtherBooksEntrySingletons {
    /**
     * Each lead is one lambda instance reused, so the argument stays identical across
     * recompositions.
     */
    val lambdaBookOpen: @Composable () -> Unit =
        { RowLead(BlIcons.bookOpen) }

    val lambdaDownloadLate: @Composable () -> Unit =
        { RowLead(BlIcons.download) }

    val lambdaDownload: @Composable () -> Unit =
        { RowLead(BlIcons.download) }
}

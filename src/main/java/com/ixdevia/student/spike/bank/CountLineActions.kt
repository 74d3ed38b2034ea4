package com.ixdevia.student.spike.bank

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

// The pending pill and the details action; details are offered only when a scope line exists.
@Composable
internal fun FlowRowScope.CountLineActions(pendingPill: Boolean, scope: ScopeLine?, onDetails: () -> Unit) {
    // Only whether a scope exists is passed on, not its contents.
    PillAndDetails(pendingPill, scope != null, onDetails, false)
}

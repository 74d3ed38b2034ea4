package com.ixdevia.student.spike.resources

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberNet(): Net {
    val context = LocalContext.current
    // Attach to the process-scoped tracker during composition, once per context.
    remember(context) { NetworkState.attach(context); true }
    // Recomposes the caller whenever the shared flow emits; the value returned is the snapshot at
    // this composition.
    return NetworkState.flow.collectAsState().value
}

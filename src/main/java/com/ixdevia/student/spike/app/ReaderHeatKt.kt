@file:JvmName("ReaderHeatKt")

package com.ixdevia.student.spike.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/** Composable read of the heat cue state, requesting the one-time backing load. */
@Composable
fun rememberReaderHeat(): Boolean {
    val context = LocalContext.current
    // Touch get() so the backing state is loaded before it is collected.
    remember(context) { ReaderHeat.get(context) }
    // Each flow change recomposes the caller with the new value.
    return ReaderHeat.flow.collectAsState().value
}

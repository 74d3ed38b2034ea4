@file:JvmName("ResourcePrefsKt")

package com.ixdevia.student.spike.resources

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/** Loads [ResourcePrefs] once per context and collects its live snapshot. */
@Composable
fun rememberResSettings(): ResSettings {
  val ctx = LocalContext.current
  // The result is unused: the call runs the one-time load so the flow holds stored values before
  // collection.
  remember(ctx) { ResourcePrefs.get(ctx) }
  return ResourcePrefs.flow.collectAsState().value
}

/*
 * Suspends until focusMeasured reads true, returning at once if it already does, so the result is
 * always true.
 */
package com.ixdevia.student.spike.bank

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

internal suspend fun awaitFocusMeasured(focusMeasured: MutableState<Boolean>): Boolean =
  snapshotFlow { focusMeasured.value }.first { it }

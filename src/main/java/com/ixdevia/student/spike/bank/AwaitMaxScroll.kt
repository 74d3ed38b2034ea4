/*
 * Suspends until scroll.maxValue is at least headerPx, re-checking whenever either snapshot state
 * changes, then returns true.
 */
package com.ixdevia.student.spike.bank

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

internal suspend fun awaitMaxScroll(scroll: ScrollState, headerPx: MutableIntState): Boolean =
  snapshotFlow { scroll.maxValue >= headerPx.value }.first { it }

/*
 * Suspends until the scroll can reach target, then returns true.
 */
package com.ixdevia.student.spike.bank

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

internal suspend fun awaitReady(scroll: ScrollState, target: Int): Boolean {
  val ready = snapshotFlow {
    // A scroll already in progress also ends the wait, even while maxValue stays below target.
    scroll.maxValue >= target || scroll.isScrollInProgress
  }.first { it }
  return ready
}

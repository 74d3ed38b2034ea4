/*
 * Click handler as an object: calling it reports the year first, then starts an animated scroll to
 * the given index.
 */
package com.ixdevia.student.spike.bank

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Selects the tapped year and scrolls its item into place.
internal class YearWheelItemClick(
        private val onSelect: (Int) -> Unit,
        private val y: Int,
        private val scope: CoroutineScope,
        private val state: LazyListState,
        private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onSelect(y)
        // animateScrollToItem suspends, so it runs in a launched coroutine and invoke returns at
        // once.
        scope.launch { state.animateScrollToItem(index) }
    }
}

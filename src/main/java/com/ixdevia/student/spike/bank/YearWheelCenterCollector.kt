package com.ixdevia.student.spike.bank

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

// Selects the year of the item nearest to the top of the list; an item scrolled
// more than half out of view counts as the next one.
internal class YearWheelCenterCollector(
        private val state: LazyListState,
        private val itemPx: Int,
        private val years: List<Int>,
        private val selected: Int,
        private val onSelect: (Int) -> Unit,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // With itemPx 40, index 3 and offset 25, the offset is past 20, so the index is 4. The
        // result is clamped to the last year.
        val idx =
                (state.firstVisibleItemIndex +
                            if (state.firstVisibleItemScrollOffset > itemPx / 2) 1 else 0)
                        .coerceIn(0, years.lastIndex)
        // onSelect is called only when the year changes, so repeated emissions cause no duplicate
        // callbacks.
        if (years.isNotEmpty() && years[idx] != selected) onSelect(years[idx])
    }
}

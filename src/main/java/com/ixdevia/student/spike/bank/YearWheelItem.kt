/*
 * Renders one year cell of a lazy wheel: the year at index is read from items and compared with
 * selectedYear, and that one flag drives both the accessibility state and the text styling. The
 * cell is full width, WHEEL_ITEM tall and tagged "testTag-year" for tests. Its click handler is a
 * YearWheelItemClick built inside remember, so it is rebuilt only when onSelect, the year, the
 * scope, the list state or the index changes.
 */
package com.ixdevia.student.spike.bank

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight

import com.ixdevia.student.spike.ui.theme.Bl
import com.ixdevia.student.spike.ui.theme.BlColors

import kotlinx.coroutines.CoroutineScope

/**
 * One selectable YEAR cell of the YearWheel, the body of [YearWheel]'s `itemsIndexed`.
 */
@Composable
internal fun YearWheelItem(
    itemScope: LazyItemScope,
    index: Int,
    items: List<Int>,
    selectedYear: Int,
    testTag: String,
    onSelect: (Int) -> Unit,
    coroutineScope: CoroutineScope,
    state: LazyListState,
    label: String,
    c: BlColors,
) {
    // index must lie within items, or this lookup throws.
    val y = items[index]
    // Exact match: with selectedYear 2024, only the 2024 cell is on.
    val on = y == selectedYear
    // The cell exposes a single radio-button description instead of its child Text.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(WHEEL_ITEM)
            .testTag("$testTag-$y")
            .clickable(role = Role.RadioButton, onClick = remember(onSelect, y, coroutineScope, state, index) { YearWheelItemClick(onSelect, y, coroutineScope, state, index) })
            .clearAndSetSemantics {
                // Because this replaces the Text's own semantics, assistive tech reads this
                // label-plus-year string rather than the bare year.
                contentDescription = BankCopy.yearWheelDescription(label, y)
                role = Role.RadioButton
                selected = on
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = BankCopy.year(y),
            style = if (on) Bl.type.title else Bl.type.body,
            color = if (on) c.emeraldInk else c.textSub,
            fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

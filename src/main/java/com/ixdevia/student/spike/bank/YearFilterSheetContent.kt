/*
 * Builds the year-filter sheet: quick pills and two year wheels, plus a footer class that commits
 * what the wheels show. The wheel positions live in two MutableIntState objects owned by the
 * caller and shared by both parts: the wheels write them and the footer reads them. Every action
 * goes through onApply with a new BankFilters built from current.withoutYears(), so a year choice
 * replaces any earlier one instead of stacking on it.
 */
package com.ixdevia.student.spike.bank

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.ui.theme.Bl

/**
 * The year-filter sheet's footer: apply sets the chosen year range on top of
 * the current filters without their years; clear only drops the years.
 */
internal class YearFilterSheetContent(
    private val onApply: (BankFilters) -> Unit,
    private val current: BankFilters,
    private val from: MutableIntState,
    private val to: MutableIntState,
) {
    /**
     * Extension on ColumnScope, so it must be called inside a column.
     */
    @Composable
    fun ColumnScope.Content() {
    // The from and to values are read when apply is tapped, so the latest wheel positions are
    // used. No ordering check between from and to happens here.
    ApplyFooter(
        onApply = {
            onApply(
                current.withoutYears().copy(
                    yearFrom = from.intValue,
                    yearTo = to.intValue,
                ),
            )
        },
        onClear = { onApply(current.withoutYears()) },
        tag = "bank-year-sheet",
    )
    }
}

/**
 * `supported` decides which controls appear, and `years` feeds both wheels. Changing a wheel
 * alters only the shared states, not the filters, until the footer applies them.
 */
@Composable
internal fun YearFilterSheetContent(sheetFrame: ColumnScope, onApply: (BankFilters) -> Unit, current: BankFilters, supported: Set<String>, years: List<Int>, fromState: MutableIntState, toState: MutableIntState) {
    // Pills wrap onto a new line when the width runs out, with 8.dp between pills and 4.dp between
    // lines.
    FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Shown only when "lastYears" is supported.
                if ("lastYears" in supported) {
                    // Marked selected only when lastYears is exactly 5. A tap replaces any range
                    // with that five-year setting.
                    FilterPill(
                        label = "গত ৫ বছর",
                        selected = current.lastYears == 5,
                        onClick = { onApply(current.withoutYears().copy(lastYears = 5)) },
                        testTag = "bank-year-last5",
                        description = BankChips.description("গত ৫ বছর", active = current.lastYears == 5),
                    )
                }
                // Always shown. It is selected whenever current has no years, and tapping it does
                // the same as the footer's clear.
                FilterPill(
                    label = "সব সাল",
                    selected = !current.hasYears,
                    onClick = { onApply(current.withoutYears()) },
                    testTag = "bank-year-all",
                    description = BankChips.description("সব সাল", active = !current.hasYears),
                )
            }

            // Both conditions must hold. Without years or "years" support, only the pills appear.
            if (years.isNotEmpty() && "years" in supported) {
                // Two wheels side by side: the start year and the end year.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // weight(1f) on each wheel splits the row's width equally between the two.
                    YearWheel(
                        years = years,
                        selected = fromState.intValue,
                        onSelect = { fromState.intValue = it },
                        label = "থেকে",
                        testTag = "bank-year-from",
                        modifier = Modifier.weight(1f),
                    )
                    // Writes to toState, so it is independent of the start wheel. Either year may
                    // end up earlier than the other.
                    YearWheel(
                        years = years,
                        selected = toState.intValue,
                        onSelect = { toState.intValue = it },
                        label = "পর্যন্ত",
                        testTag = "bank-year-to",
                        modifier = Modifier.weight(1f),
                    )
                }
                // Reads both states, so it recomposes on every wheel change and shows the range
                // before it is applied.
                Text(
                    text = BankCopy.yearRange(fromState.intValue, toState.intValue),
                    style = Bl.type.label,
                    color = Bl.colors.textMain,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.fillMaxWidth().testTag("bank-year-preview"),
                )
            }
}

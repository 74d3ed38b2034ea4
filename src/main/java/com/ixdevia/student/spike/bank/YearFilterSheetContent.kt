package com.ixdevia.student.spike.bank

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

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
    @Composable
    fun ColumnScope.Content() {
    // withoutYears() runs first, so apply replaces any earlier range instead of mixing with it.
    // Clear keeps every non-year filter. from and to are read at click time.
    ApplyFooter(
        onApply = {
            onApply(
                current.withoutYears().copy(
                    fromYear = from.intValue,
                    toYear = to.intValue,
                ),
            )
        },
        onClear = { onApply(current.withoutYears()) },
        testTagPrefix = "bank-year-sheet",
    )
    }
}

package com.ixdevia.student.spike.bank

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Footer of the kind filter sheet: apply keeps the selected kinds in the order of [BankCopy.KIND_LABELS], clear
 * removes the kind filter.
 */
class KindFilterFooter(
  private val onApply: (BankFilters) -> Unit,
  private val current: BankFilters,
  private val kindsState: MutableState<List<String>>,
) {
  @Composable
  operator fun invoke(sheetFrame: ColumnScope) {
                // Filtering the label keys instead of the state list also drops any selected kind
                // without a label and collapses duplicates.
                ApplyFooter(
                  key = "bank-kind-sheet",
                  apply = { onApply(current.copy(kinds = BankCopy.KIND_LABELS.keys.filter { it in kindFilterKinds(kindsState) })) },
                  clear = { onApply(current.copy(kinds = emptyList())) },
                )
  }
}

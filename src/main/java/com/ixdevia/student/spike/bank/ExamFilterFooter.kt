/*
 * Builds the exam sheet's footer from the same selection states the options body edits. Apply
 * hands them to an ExamFilterApply action, and clear passes onApply a copy of current with its
 * exam filters dropped, ignoring the pending selections.
 */
package com.ixdevia.student.spike.bank

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ixdevia.student.spike.learn.bookdata.Vocab

/**
 * Footer of the exam filter sheet: apply commits the current selections, clear drops the exam filters.
 */
class ExamFilterFooter(
  private val onApply: (BankFilters) -> Unit,
  private val current: BankFilters,
  private val instState: MutableState<List<String>>,
  private val examsState: MutableState<List<String>>,
  private val unitsState: MutableState<List<String>>,
  private val vocab: Vocab,
) {
  @Composable
  operator fun invoke(sheetFrame: ColumnScope) {
                ApplyFooter(
                  key = "bank-exam-sheet",
                  apply =
                    remember(onApply, current, instState, examsState, unitsState, vocab) {
                      // Remembered on all six inputs, so the same action object is kept across
                      // recompositions and is rebuilt only when one of those inputs changes.
                      ExamFilterApply(onApply, current, instState, examsState, unitsState, vocab)
                    },
                  clear = { onApply(current.withoutExam()) },
                )
  }
}

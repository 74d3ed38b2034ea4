package com.ixdevia.student.spike.bank

import androidx.compose.runtime.MutableState
import com.ixdevia.student.spike.learn.bookdata.Vocab

/**
 * Apply action of the exam filter sheet: forwards the sheet's institution, exam and unit selections to
 * [applyExamFilters].
 */
class ExamFilterApply(
  private val onApply: (BankFilters) -> Unit,
  private val current: BankFilters,
  private val instState: MutableState<List<String>>,
  private val examsState: MutableState<List<String>>,
  private val unitsState: MutableState<List<String>>,
  private val vocab: Vocab,
) : () -> Unit {
  /**
   * Passes the state holders rather than their values, so no selection is captured when this
   * action is built.
   */
  override fun invoke() {
                  applyExamFilters(onApply, current, instState, examsState, unitsState, vocab)
  }
}

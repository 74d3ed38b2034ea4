package com.ixdevia.student.spike.bank

/** The bank sheet that is currently open. */
sealed interface BankSheet {
  data object Exam : BankSheet

  /** Exact-year drill-in. */
  data object Year : BankSheet

  /** Overflow drawer. */
  data object More : BankSheet

  data object Details : BankSheet

  data object Kind : BankSheet

  data object Mock : BankSheet

  data object Practice : BankSheet

  /**
   * The fields take part in equality, so two Report sheets are equal only when both values match.
   */
  data class Report(val freshKey: String, val target: String) : BankSheet

  data class Source(val sheet: SourceSheet) : BankSheet
}

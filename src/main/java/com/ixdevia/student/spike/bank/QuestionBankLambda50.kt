/*
 * Holds twenty captured values, among them the query, its change and clear callbacks, the subject
 * and item lists, filters, a goal preset and counts, as a (Any, Any) -> Any object. Each call
 * hands them all, in declaration order, to questionBankLambda50, followed by the Composer and Int
 * it receives.
 */
package com.ixdevia.student.spike.bank

import androidx.compose.runtime.Composer

/**
 * selectedIndex, title and preset may be null and are forwarded without checks.
 */
internal class QuestionBankLambda50(
  private val query: String,
  private val onQueryChange: (Any?) -> Any?,
  private val onClearQuery: () -> Any?,
  private val onBack: () -> Any?,
  private val subjects: List<*>,
  private val filters: BankFilters,
  private val selectedIndex: Int?,
  private val title: String?,
  private val onPick: (Any?, Any?) -> Any?,
  private val onFilter: (Any?) -> Any?,
  private val enabled: Boolean,
  private val onRetry: () -> Any?,
  private val preset: GoalPreset?,
  private val onPreset: (Any?) -> Any?,
  private val onSelect: (Any?) -> Any?,
  private val items: List<*>,
  private val hint: String,
  private val onOpen: (Any?) -> Any?,
  private val count: Int,
  private val total: Int,
) : (Any, Any) -> Any {
  /**
   * Passing anything but a Composer then an Int throws ClassCastException.
   */
  override fun invoke(p1: Any, p2: Any): Any = questionBankLambda50(
    query,
    onQueryChange,
    onClearQuery,
    onBack,
    subjects,
    filters,
    selectedIndex,
    title,
    onPick,
    onFilter,
    enabled,
    onRetry,
    preset,
    onPreset,
    onSelect,
    items,
    hint,
    onOpen,
    count,
    total,
    p1 as Composer,
    p2 as Int,
  )
}

/*
 * Bundles seventeen captured values, among them a BankListDoc.Doc, a BankPage, an optional
 * ScopeLine, flags, callbacks and two ints, into a (Any, Any) -> Any object. Invoking it passes
 * them in declaration order to questionBankLambda7, ahead of its own two arguments.
 */
package com.ixdevia.student.spike.bank

import androidx.compose.runtime.Composer

internal class QuestionBankLambda7(
  private val doc: BankListDoc.Doc,
  private val page: BankPage,
  private val line: ScopeLine?,
  private val subtitle: String,
  private val selected: Boolean,
  private val label: String,
  private val description: String,
  private val onClick: () -> Any?,
  private val onDismiss: () -> Any?,
  private val onChange: (Any?) -> Any?,
  private val onAction: () -> Any?,
  private val onExpand: (Any?) -> Any?,
  private val badge: Int?,
  private val expanded: Boolean,
  private val onHelp: () -> Any?,
  private val index: Int,
  private val position: Int,
) : (Any, Any) -> Any {
  /**
   * Arguments must be a Composer and an Int; other types raise ClassCastException, while null line
   * and badge pass through unchanged.
   */
  override fun invoke(p1: Any, p2: Any): Any = questionBankLambda7(
    doc,
    page,
    line,
    subtitle,
    selected,
    label,
    description,
    onClick,
    onDismiss,
    onChange,
    onAction,
    onExpand,
    badge,
    expanded,
    onHelp,
    index,
    position,
    p1 as Composer,
    p2 as Int,
  )
}

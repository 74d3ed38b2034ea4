/*
 * Immutable display values: a title, an optional count and call-to-action text, notes each paired
 * with a BankTone, and a tag.
 */
package com.ixdevia.student.spike.bank

data class StartSheetUi(
    val title: String,
    val count: String?,
    val notes: List<Pair<String, BankTone>>,
    val cta: String?,
    val tag: String,
)

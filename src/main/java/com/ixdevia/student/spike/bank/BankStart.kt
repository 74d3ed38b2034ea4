package com.ixdevia.student.spike.bank

/**
 * The filters the bank starts with, whether the goal was applied to them, and whether
 * a fallback was used instead.
 */
data class BankStart(
    val filters: BankFilters,
    val goalApplied: Boolean,
    val fallback: Boolean,
)

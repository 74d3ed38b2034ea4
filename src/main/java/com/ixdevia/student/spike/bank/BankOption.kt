package com.ixdevia.student.spike.bank

/** A selectable option within a dimension, with an optional count. */
data class BankOption(val dimension: String, val id: String, val label: String, val count: Int? = null)

/*
 * Immutable value row pairing a label and meta text with a year.
 */
package com.ixdevia.student.spike.reader

data class PastRow(
    val label: String,
    val meta: String,
    val year: Int,
)

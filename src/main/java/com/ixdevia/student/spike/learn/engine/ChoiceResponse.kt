package com.ixdevia.student.spike.learn.engine

/** Stable label (`B`) plus a hash of that option's text. */
data class ChoiceResponse(
    val label: String,
    val optionTextHash: String,
)

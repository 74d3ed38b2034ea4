package com.ixdevia.student.spike.learn.index

/** Hint descriptor for one step. */
data class Hint(
    val step: Int,
    val kind: String,
    val ref: String,
)

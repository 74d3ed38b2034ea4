package com.ixdevia.student.spike.learn.index

/** Support count and NCTB flag for a key. */
data class KeySupport(val n: Int, val nctb: Boolean)

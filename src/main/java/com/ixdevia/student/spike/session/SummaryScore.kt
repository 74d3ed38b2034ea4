package com.ixdevia.student.spike.session

/** The score chip's [right] of [total], e.g. 3 / 4. */
internal data class SummaryScore(val right: Int, val total: Int)

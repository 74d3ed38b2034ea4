package com.ixdevia.student.spike.learn.engine

/** One tile in the question grid: whether the question is answered and whether it is flagged. */
data class NavTile(val index: Int, val answered: Boolean, val flagged: Boolean)

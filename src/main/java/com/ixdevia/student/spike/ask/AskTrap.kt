package com.ixdevia.student.spike.ask

/**
 * One quiz trap: a [value], its [text], and [why] it is a trap.
 */
data class AskTrap(
    val value: Double,
    val text: String,
    val why: String,
)

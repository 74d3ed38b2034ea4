package com.ixdevia.student.spike.ask

/** Precomputed answer value with its display text, unit, hint, working and traps. */
data class AskCheck(
    val value: Double,
    val valueText: String,
    val unit: String?,
    val hint: String,
    val working: String,
    val traps: List<AskTrap>,
)

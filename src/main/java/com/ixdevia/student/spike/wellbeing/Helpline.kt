package com.ixdevia.student.spike.wellbeing

/**
 * One crisis helpline.
 */
data class Helpline(
    val name: String,
    val description: String,
    val phoneLine: String,
    val hoursLine: String,
    val dialUri: String,
    /** Opening hours as minutes after midnight. */
    val openFromMinute: Int,
    val openUntilMinute: Int,
)

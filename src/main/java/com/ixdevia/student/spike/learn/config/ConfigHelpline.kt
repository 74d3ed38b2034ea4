/*
 * Holds one helpline's display text, dial target and daily opening window, which
 * ConfigHelplines.openAt checks against a minute of day.
 */
package com.ixdevia.student.spike.learn.config

/**
 * The window excludes openUntilMinute, and an openFromMinute above openUntilMinute wraps past
 * midnight: with 1320 and 360, minutes 1320 through 359 count as open.
 */
data class ConfigHelpline(
    val helplineId: String,
    val name: String,
    val description: String,
    val phoneLine: String,
    val hoursLine: String,
    val dialUri: String,
    val openFromMinute: Int,
    val openUntilMinute: Int,
    val zone: String,
    val verifiedAt: String,
)

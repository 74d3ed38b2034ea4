package com.ixdevia.student.spike.learn.config

data class ConfigHelplines(
    val helplines: List<ConfigHelpline>,
    val emergency: ConfigEmergency,
    val statusOpen: String,
    val statusClosed: String,
    val footnote: String,
) {
    /** Whether a helpline is open at a minute of day, honouring
     *  windows that wrap around midnight. */
    fun openAt(helpline: ConfigHelpline, minute: Int): Boolean =
        if (helpline.openFromMinute <= helpline.openUntilMinute) {
            // Half-open window; equal bounds mean never open.
            minute in helpline.openFromMinute until helpline.openUntilMinute
        } else {
            // E.g. 1320 to 360: open at 1400 and 300, closed at 360.
            minute >= helpline.openFromMinute || minute < helpline.openUntilMinute
        }
}

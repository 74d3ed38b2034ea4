package com.ixdevia.student.spike.wellbeing

/**
 * Whether a helpline is open, and the text describing it.
 */
data class HelplineStatus(val open: Boolean, val text: String)

package com.ixdevia.student.spike.wellbeing

/** Fully-localised, config-resolved data for the wellbeing/helpline screen. */
data class WellbeingUi(
    val helplines: List<HelplineCardUi>,
    val emergencyTitle: String,
    val emergencyDescription: String,
    val emergencyDialUri: String,
    val statusOpen: String,
    val statusClosed: String,
    val footnote: String,
    val tipsTitle: String,
    val tips: List<String>,
)

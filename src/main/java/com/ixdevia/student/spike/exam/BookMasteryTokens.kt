package com.ixdevia.student.spike.exam

import androidx.compose.ui.graphics.Color

/** The lift colours of a mastery bar ([lift]): mint for a partial fill, amber for a full one. */
data class BookMasteryTokens(
    val mintLift: Color,
    val amberLift: Color,
    val surfaceAlt: Color,
)

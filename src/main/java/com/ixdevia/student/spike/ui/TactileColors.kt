package com.ixdevia.student.spike.ui

import androidx.compose.ui.graphics.Color

/**
 * Tactile button colors:
 *  - face: the top surface,
 *  - lip: the bottom rim,
 *  - border: the outline,
 *  - content: text and icons on the face,
 *  - [sheen]: optional top-sheen color.
 */
data class TactileColors(
    val face: Color,
    val lip: Color,
    val border: Color,
    val content: Color,
    val sheen: Color? = null,
)

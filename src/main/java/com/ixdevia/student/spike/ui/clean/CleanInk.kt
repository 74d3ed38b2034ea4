package com.ixdevia.student.spike.ui.clean

import androidx.compose.ui.graphics.Color

/**
 * The clean palette [cleanInk] derives from the theme: the button face ([btn]), its darker
 * [lip], the text on the button ([onBtn]) and a [faint] stroke for quiet text.
 */
data class CleanInk(
    val btn: Color,
    val lip: Color,
    val onBtn: Color,
    val faint: Color,
)

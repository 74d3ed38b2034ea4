package com.ixdevia.student.spike.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// --- ambient access ---

val LocalBl = staticCompositionLocalOf { BlColors.Light }

/* Composites a (translucent) color over an opaque background, giving an opaque result. */
fun Color.flatOver(background: Color): Color {
    // Background alpha is ignored. Example: red 1.0 at alpha 0.25 over red 0.2 gives 1.0×0.25 +
    // 0.2×0.75 = 0.4, alpha 1.
    val t = alpha
    return Color(
        red = red * t + background.red * (1 - t),
        green = green * t + background.green * (1 - t),
        blue = blue * t + background.blue * (1 - t),
        alpha = 1f,
    )
}

/* Darkens a color by scaling its RGB channels, keeping its alpha. */
fun Color.darken(by: Float): Color =
    Color(
        red = red * (1 - by),
        green = green * (1 - by),
        blue = blue * (1 - by),
        alpha = alpha,
    )

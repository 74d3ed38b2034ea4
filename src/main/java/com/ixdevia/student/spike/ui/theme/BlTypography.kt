/*
 * Defines the app's six-style type ramp and its default values, which BlTheme publishes and maps
 * onto Material typography roles.
 */
package com.ixdevia.student.spike.ui.theme

import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

// --- type ramp (the Material roles are derived from it) ---

data class BlTypography(
    val display: TextStyle,
    val title: TextStyle,
    val body: TextStyle,
    val label: TextStyle,
    val small: TextStyle,
    val button: TextStyle,
) {
    /**
     * Lists the six styles in declaration order; a new constructor property is left out unless it
     * is added here too.
     */
    val all: List<TextStyle> get() = listOf(display, title, body, label, small, button)

    companion object {
        // Sizes run from 14sp for small to 28sp for display, each with a line height about 1.6 to
        // 1.7 times the size; for example, body is 17sp on 29sp.
        val default = BlTypography(
            display = style(28.sp, 45.sp, FontWeight.Bold),
            title = style(22.sp, 36.sp, FontWeight.SemiBold),
            body = style(17.sp, 29.sp, FontWeight.Normal),
            label = style(16.sp, 26.sp, FontWeight.Medium),
            small = style(14.sp, 24.sp, FontWeight.Normal),
            button = style(18.sp, 29.sp, FontWeight.SemiBold),
        )

        // Font padding off; line height centred and not trimmed.
        private fun style(size: TextUnit, line: TextUnit, weight: FontWeight) = TextStyle(
            fontSize = size,
            fontWeight = weight,
            lineHeight = line,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
            lineHeightStyle = LineHeightStyle(alignment = LineHeightStyle.Alignment.Center, trim = LineHeightStyle.Trim.None),
        )
    }
}

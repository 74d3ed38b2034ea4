/*
 * Draws the tinted wordmark image at a caller-chosen width, with its height derived from a fixed
 * ratio.
 */
package com.ixdevia.student.spike.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.R
import com.ixdevia.student.spike.ui.theme.Bl

/** The wordmark. The logotype fixes the aspect; [width] scales it. */
@Composable
fun BoialWordmark(modifier: Modifier = Modifier, width: Dp = 104.dp) {
    // Dark mode uses the theme's emerald ink and light mode a fixed emerald, the same rule as the
    // header emblem.
    val wordmark =
        ColorFilter.tint(
            if (Bl.colors.dark) Bl.colors.emeraldInk else Color(0xFF028869),
        )
    // The default 104 dp width gives a height of about 30.5 dp.
    Image(
        painter = painterResource(R.drawable.boial_wordmark),
        contentDescription = "lumora.example",
        modifier = modifier.size(width, width * 0.29337177f).testTag("boial-wordmark"),
        colorFilter = wordmark,
    )
}

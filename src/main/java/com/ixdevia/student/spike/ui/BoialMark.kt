package com.ixdevia.student.spike.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.R
import com.ixdevia.student.spike.ui.theme.Bl

/**
 * The 32 dp header emblem, tinted with the theme's emerald ink in dark
 * mode and a fixed emerald otherwise.
 */
@Composable
fun BoialMark(modifier: Modifier = Modifier) {
    // Same dark-mode tint rule as BoialWordmark, so change both together when the emerald changes.
    val tint =
        if (Bl.colors.dark) Bl.colors.emeraldInk else Color(0xFF028869)
    // The tint replaces the drawable's own colors while keeping its alpha shape.
    Image(
        painter = painterResource(R.drawable.boial_brand_mark),
        contentDescription = "Lumora",
        modifier = modifier.size(32.dp),
        colorFilter = ColorFilter.tint(tint),
    )
}

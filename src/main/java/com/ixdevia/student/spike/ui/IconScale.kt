package com.ixdevia.student.spike.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.sqrt

/**
 * Upper bound for a scaled icon. Kept as a single name so the cap cannot
 * drift between call sites.
 */
public val MAX_SCALED_ICON: Dp = 24.dp

/**
 * Scales an icon with the font scale of [LocalDensity], so it stays weighted
 * against the text next to it.
 */
@Composable
public fun scaledIconSize(base: Dp): Dp =
    iconSizeFor(base, LocalDensity.current.fontScale)

/**
 * [scaledIconSize]'s arithmetic, split out as a pure function.
 *
 * Icons only grow above a font scale of 1.0, by the square root of the scale,
 * and never past [MAX_SCALED_ICON]; an icon already at or above the cap keeps
 * its size.
 */
public fun iconSizeFor(base: Dp, fontScale: Float): Dp {
    if (fontScale <= 1.0f) return base
    // Icons at or above the cap return here, so the clamp below never shrinks them.
    if (base >= MAX_SCALED_ICON) return base
    // For example, 16dp at font scale 2.0 gives about 22.6dp, while 20dp gives about 28.3dp and is
    // capped to 24dp.
    val scaled = (base.value * sqrt(fontScale)).dp
    return if (scaled >= MAX_SCALED_ICON) MAX_SCALED_ICON else scaled
}

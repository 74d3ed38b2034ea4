/*
 * Exposes the type ramp as a composition local, defaulting to BlTypography.default.
 */
package com.ixdevia.student.spike.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf

val LocalBlType = staticCompositionLocalOf { BlTypography.default }

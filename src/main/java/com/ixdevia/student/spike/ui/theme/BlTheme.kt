/*
 * Wraps composable content in the app theme: it picks the colour tokens for dark or light,
 * resolves the reduced-motion flag, and publishes colours, type ramp and that flag through
 * composition locals around a MaterialTheme. materialScheme turns the colour tokens into a
 * Material3 ColorScheme, so stock Material widgets share the palette, and the type ramp is spread
 * over Material's text roles. The Bl object reads those locals back, so it gives the themed values
 * only beneath a BlTheme call and the locals' defaults elsewhere.
 */
package com.ixdevia.student.spike.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.ixdevia.student.spike.ui.motion.LocalReducedMotion
import com.ixdevia.student.spike.ui.motion.Motion

/**
 * Installs our tokens and a derived Material3 scheme for the standard widgets.
 * Motion gating is folded in here too.
 */
@Composable
fun BlTheme(dark: Boolean, reduceMotion: Boolean = false, content: @Composable () -> Unit) {
    val colors = BlColors.of(dark)
    val ctx = LocalContext.current
    // Keyed only on reduceMotion, so Motion.reduced is not called again when the context alone
    // changes.
    val reduced = remember(reduceMotion) { Motion.reduced(ctx, reduceMotion) }

    // Rebuilt only when dark flips, so recompositions in the same mode reuse the scheme instead of
    // remapping every token.
    val scheme = remember(dark) { materialScheme(colors) }
    val type = BlTypography.default
    // The locals are provided outside MaterialTheme so that content, and anything reading
    // Bl.colors or Bl.type, sees this theme's values.
    CompositionLocalProvider(LocalBl provides colors, LocalBlType provides type, LocalReducedMotion provides reduced) {
        // Roles not listed keep Typography's built-in defaults; title fills headlineSmall and
        // titleLarge, label fills titleMedium and labelLarge, small fills four roles, and button
        // maps to none.
        MaterialTheme(
            colorScheme = scheme,
            typography = Typography(
                displaySmall = type.display, headlineSmall = type.title, titleLarge = type.title,
                titleMedium = type.label, bodyLarge = type.body, bodyMedium = type.small,
                bodySmall = type.small, labelLarge = type.label, labelMedium = type.small, labelSmall = type.small,
            ),
            content = content,
        )
    }
}

/** Composable accessors for the theme tokens. */
object Bl {
    /**
     * These getters are composable, so they are read only during composition; with no enclosing
     * BlTheme, colors falls back to BlColors.Light and type to BlTypography.default.
     */
    val colors: BlColors @Composable get() = LocalBl.current
    val type: BlTypography @Composable get() = LocalBlType.current
}

/** Maps our color tokens onto a Material3 scheme. */
fun materialScheme(c: BlColors): ColorScheme =
    if (c.dark) {
        // Dark mode uses emerald with onEmerald as primary and canvas for text on secondary and
        // tertiary; cardBorder is composited over card so outlineVariant comes out opaque.
        darkColorScheme(
            primary = c.emerald,
            onPrimary = c.onEmerald,
            primaryContainer = c.emeraldSoft,
            onPrimaryContainer = c.emeraldInk,
            secondary = c.sky,
            onSecondary = c.canvas,
            secondaryContainer = c.skySoft,
            onSecondaryContainer = c.skyInk,
            tertiary = c.amber,
            onTertiary = c.canvas,
            tertiaryContainer = c.amberSoft,
            onTertiaryContainer = c.amberInk,
            background = c.canvas,
            onBackground = c.textMain,
            surface = c.card,
            onSurface = c.textMain,
            surfaceVariant = c.innerBox,
            onSurfaceVariant = c.textSub,
            surfaceContainerHighest = c.innerBox,
            surfaceContainerHigh = c.card,
            surfaceContainer = c.card,
            surfaceContainerLow = c.card,
            surfaceContainerLowest = c.canvas,
            error = c.rose,
            onError = c.onDanger,
            errorContainer = c.roseSoft,
            onErrorContainer = c.roseInk,
            outline = c.emptyStroke,
            outlineVariant = c.cardBorder.flatOver(c.card),
        )
    } else {
        // Light mode uses emeraldInk as primary with card-coloured text on it, textMain on
        // secondary and tertiary, and cardBorder as it is.
        lightColorScheme(
            primary = c.emeraldInk,
            onPrimary = c.card,
            primaryContainer = c.emeraldSoft,
            onPrimaryContainer = c.emeraldInk,
            secondary = c.sky,
            onSecondary = c.textMain,
            secondaryContainer = c.skySoft,
            onSecondaryContainer = c.skyInk,
            tertiary = c.amber,
            onTertiary = c.textMain,
            tertiaryContainer = c.amberSoft,
            onTertiaryContainer = c.amberInk,
            background = c.canvas,
            onBackground = c.textMain,
            surface = c.card,
            onSurface = c.textMain,
            surfaceVariant = c.innerBox,
            onSurfaceVariant = c.textSub,
            surfaceContainerHighest = c.innerBox,
            surfaceContainerHigh = c.card,
            surfaceContainer = c.card,
            surfaceContainerLow = c.card,
            surfaceContainerLowest = c.canvas,
            error = c.rose,
            onError = c.onDanger,
            errorContainer = c.roseSoft,
            onErrorContainer = c.roseInk,
            outline = c.emptyStroke,
            outlineVariant = c.cardBorder,
        )
    }

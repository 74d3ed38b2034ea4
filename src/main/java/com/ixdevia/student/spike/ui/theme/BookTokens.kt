package com.ixdevia.student.spike.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The per-book palettes. Theme-dependent tokens are functions that take whether
 * the dark scheme is active.
 */
object BookTokens {

    /** Cover colours, one list per theme. */
    val COVER_LIGHT = listOf(
        Color(0xFF4338CA), Color(0xFF0369A1), Color(0xFFB45309),
        Color(0xFFBE123C), Color(0xFF0F766E), Color(0xFF047857),
        Color(0xFF6D28D9), Color(0xFF0E7490),
    )
    /**
     * Eight entries like COVER_LIGHT; an index valid in one list stays valid in the other only
     * while the counts match.
     */
    val COVER_DARK = listOf(
        Color(0xFF3730A3), Color(0xFF075985), Color(0xFF92400E),
        Color(0xFF9F1239), Color(0xFF115E59), Color(0xFF065F46),
        Color(0xFF5B21B6), Color(0xFF155E75),
    )

    /** Translucent scrim behind captions. */
    val CAPTION_BOX = Color(0xD10B0E16)

    /** The caption's ink, the same in both schemes. */
    val MEDIA_INK = Color(0xFFE2E8F0)

    /** The caption's secondary line. */
    val MEDIA_SUB = Color(0xFFCBD5E1)
    /**
     * Fixed in both schemes, like MEDIA_INK.
     */
    val MEDIA_BUTTON = Color(0xFF1E2636)
    val MEDIA_BUTTON_EDGE = Color(0xFF334155)

    fun ctaFace(dark: Boolean) = Color(if (dark) 0xFF047857 else 0xFF059669)

    /**
     * The light lip uses the same value as the dark face.
     */
    fun ctaLip(dark: Boolean) = Color(if (dark) 0xFF065F46 else 0xFF047857)

    fun onCta(dark: Boolean) = Color(if (dark) 0xFFECFDF5 else 0xFFFFFFFF)

    /** Ink drawn over a cover. */
    fun coverInk(dark: Boolean) = Color(if (dark) 0xFFE2E8F0 else 0xFFFFFFFF)

    /** Background behind media. */
    fun mediaBg(dark: Boolean) = Color(if (dark) 0xFF0B0E16 else 0xFF0F172A)
}

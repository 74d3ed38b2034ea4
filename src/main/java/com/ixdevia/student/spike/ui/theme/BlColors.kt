/*
 * Holds the app's color palette as one immutable data class with a field per visual role
 * (surfaces, text, accent triplets, borders, overlays). The companion object provides two fixed
 * instances, Light and Dark, and of(dark) chooses between them, so callers work from a Boolean and
 * never build a palette themselves. The one derived color, secondaryLip, is recomputed from
 * cardBorder and card on every read and depends on the dark flag stored in the instance. Because
 * it is a data class, copy can make one-off variants, and two palettes with equal fields compare
 * equal.
 */
package com.ixdevia.student.spike.ui.theme

import androidx.compose.ui.graphics.Color

/** Resolved semantic palette. */
data class BlColors(
    val dark: Boolean,
    val canvas: Color,
    val card: Color,
    val cardBorder: Color,
    val textMain: Color,
    val textSub: Color,
    val innerBox: Color,
    val innerBorder: Color,
    val glassNav: Color,
    val glassBorder: Color,
    val glassHighlight: Color,
    val emerald: Color,
    val emeraldLip: Color,
    val onEmerald: Color,
    val emeraldSoft: Color,
    val emeraldInk: Color,
    val amber: Color,
    val amberSoft: Color,
    val amberInk: Color,
    val sky: Color,
    val skySoft: Color,
    val skyInk: Color,
    val rose: Color,
    val roseSoft: Color,
    val roseInk: Color,
    val dangerLip: Color,
    val onDanger: Color,
    val seal: Color,
    val sealOn: Color,
    val ringA: Color,
    val ringB: Color,
    val emptyStroke: Color,
    val scratchHatch: Color,
    val scratchFill: Color,
    val dueBadge: Color,
    val dueGlyph: Color,
    val quietFace: Color,
    val quietLip: Color,
    val quietBorder: Color,
    val disabledFace: Color,
    val disabledBorder: Color,
    val sheen: Color,
    val scrim: Color,
    val chromeShadow: Color,
    val chipBorder: Color,
    val bossBand: Color,
    val onBossBand: Color,
    val bossAccent: Color,
    val lateFace: Color,
    val lateRule: Color,
) {
    /** Raised-control depth base (deterministic — never translucent over parents). */
    val secondaryLip: Color
        get() {
            // The Dark palette's cardBorder is white at 0.08 alpha, while the Light one is opaque
            // slate-200. So only the dark branch passes card to flatOver, which ties the border
            // color to the card surface. The light branch uses cardBorder unchanged.
            val base = if (dark) cardBorder.flatOver(card) else cardBorder
            // Both branches are darkened by the same 0.12f amount through darken, so any change to
            // this factor shifts raised-control depth in both themes. Every read recomputes the
            // value, because it is a getter and not a stored field.
            return base.darken(0.12f)
        }

    /**
     * Light and Dark are created once, when the companion is initialized, and are then shared by
     * every caller of of. Adding a constructor field means giving it a value in both instances
     * here, because no field has a default.
     */
    companion object {
        /**
         * Most Light entries are opaque hex colors. The exceptions are glassBorder,
         * glassHighlight, sheen, scrim and chromeShadow, which use copy(alpha = ...) and blend
         * with whatever is drawn beneath them. Several values repeat across roles. For example,
         * 0xFFCBD5E1 serves as ringB, quietLip, disabledBorder and chipBorder. Changing one of
         * these roles does not change the others.
         */
        @Suppress("LongMethod")
        val Light =
            BlColors(
                dark = false,
                canvas = Color(0xFFF8FAFC),
                card = Color(0xFFFFFFFF),
                // slate-200
                cardBorder = Color(0xFFE2E8F0),
                // slate-900
                textMain = Color(0xFF0F172A),
                // slate-600
                textSub = Color(0xFF475569),
                innerBox = Color(0xFFF1F5F9),
                // 与 cardBorder 同 token
                innerBorder = Color(0xFFE2E8F0),
                glassNav = Color(0xFFFFFFFF),
                glassBorder = Color.Black.copy(alpha = 0.08f),
                glassHighlight = Color.White.copy(alpha = 0.15f),
                // emerald-500
                emerald = Color(0xFF10B981),
                // emerald-600
                emeraldLip = Color(0xFF059669),
                onEmerald = Color(0xFF052E16),
                // emerald-50
                emeraldSoft = Color(0xFFECFDF5),
                // emerald-800
                emeraldInk = Color(0xFF065F46),
                // amber-500 triplet
                amber = Color(0xFFF59E0B),
                amberSoft = Color(0xFFFFFBEB),
                amberInk = Color(0xFF78350F),
                sky = Color(0xFF06B6D4),
                skySoft = Color(0xFFF0F9FF),
                skyInk = Color(0xFF0C4A6E),
                rose = Color(0xFFE11D48),
                roseSoft = Color(0xFFFFF1F2),
                roseInk = Color(0xFF9F1239),
                // danger lip = rose ink token
                dangerLip = Color(0xFF9F1239),
                onDanger = Color(0xFFFFFFFF),
                seal = Color(0xFFB45309),
                sealOn = Color(0xFFFFFBEB),
                ringA = Color(0xFFE2E8F0),
                ringB = Color(0xFFCBD5E1),
                emptyStroke = Color(0xFF64748B),
                scratchHatch = Color(0xFFB45309),
                scratchFill = Color(0xFFFDE68A),
                dueBadge = Color(0xFF0369A1),
                dueGlyph = Color(0xFFF8FAFC),
                quietFace = Color(0xFFFFFFFF),
                quietLip = Color(0xFFCBD5E1),
                quietBorder = Color(0xFFE2E8F0),
                // 按钮禁用面 = dull slate（非半透明）。
                disabledFace = Color(0xFFF1F5F9),
                disabledBorder = Color(0xFFCBD5E1),
                sheen = Color.White.copy(alpha = 0.28f),
                scrim = Color(0xFF0F172A).copy(alpha = 0.40f),
                chromeShadow = Color(0xFF0F172A).copy(alpha = 0.08f),
                chipBorder = Color(0xFFCBD5E1),
                bossBand = Color(0xFF1E293B),
                onBossBand = Color(0xFFEEF2FF),
                bossAccent = Color(0xFFFBBF24),
                lateFace = Color(0xFFEEF2FF),
                lateRule = Color(0xFF4338CA),
            )

        /**
         * In Dark, cardBorder, innerBorder, glassBorder, quietBorder, disabledBorder and
         * chipBorder are all white at alphas from 0.06 to 0.16. Their final look therefore depends
         * on the surface under them, which is why secondaryLip treats dark mode separately.
         * bossBand has the same value, 0xFF1E293B, in both palettes, and lateFace equals card
         * (0xFF151B27). Accent hues are mostly darker fills paired with lighter "Ink" text colors.
         * For example, emerald is 0xFF059669 here but emeraldInk is 0xFF5FCF9F, the reverse of
         * Light, where emeraldInk 0xFF065F46 is darker than emerald.
         */
        val Dark =
            BlColors(
                dark = true,
                canvas = Color(0xFF0D111A),
                card = Color(0xFF151B27),
                cardBorder = Color(0xFFFFFFFF).copy(alpha = 0.08f),
                // slate-200
                textMain = Color(0xFFE2E8F0),
                textSub = Color(0xFFA3B0C2),
                innerBox = Color(0xFF1B2230),
                innerBorder = Color(0xFFFFFFFF).copy(alpha = 0.06f),
                glassNav = Color(0xFF151B27),
                glassBorder = Color(0xFFFFFFFF).copy(alpha = 0.08f),
                glassHighlight = Color(0xFFFFFFFF).copy(alpha = 0.15f),
                emerald = Color(0xFF059669),
                emeraldLip = Color(0xFF047857),
                onEmerald = Color(0xFF01140E),
                emeraldSoft = Color(0xFF0F2A22),
                emeraldInk = Color(0xFF5FCF9F),
                amber = Color(0xFFD97706),
                amberSoft = Color(0xFF2A2110),
                amberInk = Color(0xFFE6B94F),
                sky = Color(0xFF0284C7),
                skySoft = Color(0xFF0F2230),
                skyInk = Color(0xFF72BDE3),
                rose = Color(0xFFBE123C),
                roseSoft = Color(0xFF2A1418),
                roseInk = Color(0xFFF59AA6),
                dangerLip = Color(0xFF881337),
                onDanger = Color(0xFFFFF1F2),
                seal = Color(0xFFD97706),
                sealOn = Color(0xFF1C1003),
                ringA = Color(0xFF222B3B),
                ringB = Color(0xFF2C384D),
                emptyStroke = Color(0xFF8391A7),
                scratchHatch = Color(0xFFE6B94F),
                scratchFill = Color(0xFF5C4413),
                dueBadge = Color(0xFF38BDF8),
                dueGlyph = Color(0xFF0D111A),
                quietFace = Color(0xFF232934),
                quietLip = Color(0xFF0B0E16),
                quietBorder = Color(0xFFFFFFFF).copy(alpha = 0.10f),
                disabledFace = Color(0xFF1B2130),
                disabledBorder = Color(0xFFFFFFFF).copy(alpha = 0.16f),
                sheen = Color(0xFFFFFFFF).copy(alpha = 0.16f),
                scrim = Color(0xFF000814).copy(alpha = 0.60f),
                chromeShadow = Color.Black.copy(alpha = 0.35f),
                chipBorder = Color(0xFFFFFFFF).copy(alpha = 0.16f),
                // slate-800
                bossBand = Color(0xFF1E293B),
                onBossBand = Color(0xFFE0E7FF),
                bossAccent = Color(0xFFE6B94F),
                lateFace = Color(0xFF151B27),
                lateRule = Color(0xFF6366F1),
            )

        /**
         * Returns one of the two shared instances, never a new one. Repeated calls with the same
         * flag yield the same object, so palette identity stays stable across recompositions.
         */
        fun of(dark: Boolean): BlColors = if (dark) Dark else Light
    }
}

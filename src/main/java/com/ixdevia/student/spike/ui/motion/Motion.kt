/*
 * Gathers the app's motion rules: the press animation spec, the reduced-motion test, the two
 * confetti origins and a success haptic. reduced reads the system animator scale on every call and
 * caches nothing.
 */
package com.ixdevia.student.spike.ui.motion

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Whether motion is reduced for this subtree. [com.ixdevia.student.spike.ui.theme.BlTheme]
 * provides it from [Motion.reduced]; read outside any provider it is false.
 */
val LocalReducedMotion = staticCompositionLocalOf { false }

/** Shared motion timings and the reduced-motion switch. */
object Motion {

    /** Length of the press animation of a tactile surface, in ms. */
    private const val PRESS_MS = 90

    /** The quick spec a pressed surface animates its lip and travel with. */
    fun <T> press(): FiniteAnimationSpec<T> = tween(PRESS_MS, easing = FastOutSlowInEasing)

    /**
     * Motion is reduced when the student asked for it ([userSetting]) or when the device's
     * animator duration scale is 0 (animations turned off in the system settings).
     */
    fun reduced(context: Context, userSetting: Boolean): Boolean {
        // The student's own switch wins outright, so the system setting is not read at all when it
        // is on.
        if (userSetting) return true
        // A missing setting reads as the default scale 1, so motion stays on.
        val scale = Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        // Only an exact zero counts, so a scale of 0.5 or 10 returns false and motion stays on
        // when animations are merely slowed or sped up.
        return scale == 0f
    }
}

/** Where a confetti burst starts: off the bottom edge, or from the centre. */
enum class ConfettiOrigin { Fountain, Radial }

/** Haptic cues. */
object Haptics {

    /** A short confirm tick for a success moment; silent where the view has haptics off. */
    fun success(view: View) {
        // HapticFeedbackConstants.CONFIRM exists from API 30 (R); older devices get the plain
        // VIRTUAL_KEY tick instead.
        val constant = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            HapticFeedbackConstants.CONFIRM
        } else {
            HapticFeedbackConstants.VIRTUAL_KEY
        }
        // The Boolean result is dropped, so callers cannot tell whether anything was felt.
        view.performHapticFeedback(constant)
    }
}

/*
 * Draws an animated five-bar voice level meter on a Canvas. An infinite transition supplies a 0..1
 * pulse, and animateFloatAsState eases the incoming level, which drops to 0 when inactive. The
 * draw block reads both values to size each bar, so bars can move while the input stays still.
 */
package com.ixdevia.student.spike.ask

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics

import com.ixdevia.student.spike.ui.motion.LocalReducedMotion

/** Five rounded mic bars whose height follows the animated level, with an alternating pulse while active. */
@Composable
fun Waves(level: Float, active: Boolean, color: Color, modifier: Modifier = Modifier) {
  val reduced = LocalReducedMotion.current
  // The pulse runs from 0 to 1 and back, taking 900 ms each way, for as long as the composable
  // stays in composition.
  val pulse = rememberInfiniteTransition(label = "voice-waves").animateFloat(
    0f,
    1f,
    infiniteRepeatable(tween(900), RepeatMode.Reverse),
    label = "voice-phase",
  )
  // Under reduced motion the duration is 0, so bar heights jump straight to the new level.
  val amp = animateFloatAsState(
    targetValue = if (active) level else 0f,
    animationSpec = tween(if (reduced) 0 else 120),
    label = "voice-level",
  )
  // The empty semantics block hides the meter from accessibility services.
  Canvas(modifier.clearAndSetSemantics { }) {
    val bars = 5
    // The width is split into nine equal slots: five bars with one gap between each pair. For
    // example, 90 px gives barW 10 and bars at x 0, 20, 40, 60 and 80.
    val barW = size.width / (bars * 2f - 1f)
    val scales = floatArrayOf(0.45f, 0.75f, 1.0f, 0.75f, 0.45f)
    repeat(bars) { i ->
      val dither = if (active && !reduced) 0.12f * (if (i % 2 == 0) pulse.value else (1f - pulse.value)) else 0f
      val minF = 0.18f + dither
      // With amp 0 a bar keeps minF, which is 0.18 plus up to 0.12 of pulse. With amp 1 the centre
      // bar reaches 0.18 + 0.82 = 1.0. The clamp keeps levels outside 0..1 within the bar's
      // height.
      val frac = (minF + (1f - minF) * amp.value * scales[i]).coerceIn(0.12f, 1f)
      val h = size.height * frac
      val top = (size.height - h) / 2f
      val x = i * 2f * barW
      drawRoundRect(
        color = color,
        topLeft = Offset(x, top),
        size = Size(barW, h),
        cornerRadius = CornerRadius(barW / 2f),
      )
    }
  }
}

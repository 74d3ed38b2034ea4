package com.ixdevia.student.spike.ui.motion

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.ui.theme.Bl
import kotlin.math.cos
import kotlin.math.sin

const val CONFETTI_PARTICLES = 36

/**
 * One-shot celebratory burst. Pass a changing [count] (e.g. list size) to fire:
 * each new value replays the effect; once a burst ends nothing is drawn. Under
 * reduced motion nothing is drawn.
 */
@Composable
fun Confetti(
    count: Int,
    modifier: Modifier = Modifier,
    origin: ConfettiOrigin = ConfettiOrigin.Fountain,
) {
    val reducedMotion = LocalReducedMotion.current
    if (reducedMotion || count <= 0) return
    val palette = listOf(Bl.colors.emerald, Bl.colors.amber, Bl.colors.sky)
    // Deterministic per burst — no per-frame reshuffle.
    val particles = androidx.compose.runtime.remember(count, origin) {
        // Seeding from count gives the same layout on every recomposition of one burst. For
        // example, count 2 gives seed 15855.
        val rng = kotlin.random.Random(count * 7919 + 17)
        // Fountain angles fall between -150° and -30°, which points upward because canvas y grows
        // downward.
        List(CONFETTI_PARTICLES) { i ->
            val angleDeg = when (origin) {
                // Fountain: rise in a fan off the bottom edge, then fall back.
                ConfettiOrigin.Fountain -> -90f + rng.nextFloat() * 120f - 60f
                // Radial: full burst around the centre.
                ConfettiOrigin.Radial -> rng.nextFloat() * 360f
            }
            // Converts degrees to radians (π/180).
            val rad = angleDeg * 0.017453292f
            val speed = 0.55f + rng.nextFloat() * 0.6f
            Particle(
                x = if (origin == ConfettiOrigin.Radial) 0.5f else 0.2f + rng.nextFloat() * 0.6f,
                vx = cos(rad) * speed,
                vy = sin(rad) * speed,
                spin = (rng.nextFloat() * 720f - 360f),
                colorIndex = i % 3,
                round = rng.nextBoolean(),
                size = 4f + rng.nextFloat() * 3f,
            )
        }
    }
    // Keyed on count, so a new value gets a fresh Animatable at 0 and the burst restarts.
    val progress = androidx.compose.runtime.remember(count) { Animatable(0f) }
    androidx.compose.runtime.LaunchedEffect(count) {
        progress.animateTo(1f, tween(900, easing = LinearEasing))
    }
    Canvas(modifier.clipToBounds()) {
        val t = progress.value
        // A finished burst draws nothing until count changes.
        if (t >= 1f) return@Canvas
        // Alpha fades linearly over the last 30% of the burst, so t=0.85 gives 0.5.
        val alpha = if (t < 0.7f) 1f else (1f - t) / 0.3f
        particles.forEach { p ->
            // Position per the choreography: Fountain launches off the bottom
            // edge and arcs back down under gravity; Radial bursts from the
            // centre under lighter gravity.
            val cx: Float
            val cy: Float
            when (origin) {
                ConfettiOrigin.Fountain -> {
                    // Particles start between 0.2 and 0.8 of the width and spread at half the
                    // width per unit of velocity.
                    cx = p.x * size.width + p.vx * t * size.width * 0.5f
                    cy = size.height * 0.95f +
                        p.vy * t * size.height * 1.4f + 1.6f * t * t * size.height // gravity
                }
                ConfettiOrigin.Radial -> {
                    cx = size.width / 2f + p.vx * t * size.width * 0.75f
                    cy = size.height / 2f + p.vy * t * size.height * 0.75f +
                        0.6f * t * t * size.height // gravity
                }
            }
            val s = p.size.dp.toPx()
            // colorIndex is i % 3, so the palette must keep at least three colours.
            val color = palette[p.colorIndex].copy(alpha = alpha)
            if (p.round) {
                drawCircle(color, s / 2f, Offset(cx, cy))
            } else {
                withTransform({ rotate(p.spin * t, Offset(cx, cy)) }) {
                    drawRect(color, topLeft = Offset(cx - s / 2f, cy - s / 4f), size = Size(s, s / 2f))
                }
            }
        }
    }
}

private data class Particle(
    val x: Float, val vx: Float, val vy: Float, val spin: Float,
    val colorIndex: Int, val round: Boolean, val size: Float,
)

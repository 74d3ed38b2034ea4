package com.ixdevia.student.spike.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Builds a 24dp vector from one or more Lucide path strings (scaled 0–24).
 * Each path is drawn with a black 2px stroke, round caps and round joins,
 * and no fill.
 */
internal fun lucide(name: String, vararg paths: String): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply {
        for (p in paths) {
            // Each string becomes its own path, all sharing one stroke style.
            addPath(
                pathData = addPathNodes(p),
                fill = null,
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }.build()

/** Lucide's two-arc circle, as SVG data (r centred at cx, cy). */
internal fun circle(cx: Float, cy: Float, r: Float): String =
    "M${cx - r} ${cy}a$r $r 0 1 0 ${2 * r} 0a$r $r 0 1 0 ${-2 * r} 0"

/** Lucide's rect with a corner radius, as SVG path data. */
internal fun rect(x: Float, y: Float, w: Float, h: Float, r: Float): String {
    // Straight edge lengths are the sides minus both corner radii, so w=18, r=2 gives wi=14.
    val wi = w - 2 * r
    val hi = h - 2 * r
    // Starts after the top-left corner and runs clockwise using relative commands, so each arc
    // steps by r in x and y.
    return "M${x + r} ${y}h${wi}a$r $r 0 0 1 $r ${r}v${hi}a$r $r 0 0 1 ${-r} ${r}h${-wi}" +
        "a$r $r 0 0 1 ${-r} ${-r}v${-hi}a$r $r 0 0 1 $r ${-r}z"
}

/*
 * Draws five small decorative pictures on a Compose Canvas, one for each SpotArt value.
 * SpotIllustration reads the palette once and then picks a drawer with a when over the enum. Each
 * drawer places its shapes as fractions of the canvas width and height, so the art scales with the
 * size argument, and only stroke widths and corner radii are fixed in dp. Three helpers are shared
 * by the drawers: line builds a rounded stroke style, halo paints the background disc, and star
 * draws a four-pointed star.
 */
package com.ixdevia.student.spike.ui.art

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.ixdevia.student.spike.ui.theme.Bl
import com.ixdevia.student.spike.ui.theme.BlColors

// Hand-drawn vector illustrations for the empty / terminal states; this file
// covers the five states below.

/** Spot illustration slots. */
enum class SpotArt { Break, Sleep, Offline, BossIntro, Wellbeing }

/**
 * Draws the chosen art in a square of the given size, 112dp by default. The caller's modifier
 * comes first in the chain, ahead of size, tag and semantics.
 */
@Composable
@Suppress("ktlint:standard:function-naming")
fun SpotIllustration(
    art: SpotArt,
    modifier: Modifier = Modifier,
    size: Dp = 112.dp,
) {
    val c = Bl.colors
    Canvas(
        modifier
            .size(size)
            .testTag("spot-${art.name.lowercase()}")
            .clearAndSetSemantics { },
    ) {
        when (art) {
            SpotArt.Break -> drawBreak(c)
            SpotArt.Sleep -> drawSleep(c)
            SpotArt.Offline -> drawOffline(c)
            SpotArt.BossIntro -> drawBoss(c)
            SpotArt.Wellbeing -> drawWellbeing(c)
        }
    }
}

/**
 * Builds a stroke style with round caps and joins, 2dp wide unless told otherwise. The width is
 * converted to pixels with the current density.
 */
private fun DrawScope.line(w: Dp = 2.dp) = Stroke(width = w.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)

/**
 * Paints a disc whose radius is 46% of the width, centred a little below the middle. On a 112px
 * square the radius is about 51.5px and the centre is at (56, 58.24).
 */
private fun DrawScope.halo(color: Color) {
    drawCircle(color, radius = size.width * 0.46f, center = Offset(size.width * 0.5f, size.height * 0.52f))
}

private fun DrawScope.star(
    c: Offset,
    r: Float,
    color: Color,
) {
    // Each quadratic curve uses the centre as its control point, which pulls the edges inward. The
    // result is a concave four-pointed star that reaches r up, right, down and left.
    val path = Path().apply {
        moveTo(c.x, c.y - r)
        quadraticTo(c.x, c.y, c.x + r, c.y)
        quadraticTo(c.x, c.y, c.x, c.y + r)
        quadraticTo(c.x, c.y, c.x - r, c.y)
        quadraticTo(c.x, c.y, c.x, c.y - r)
        close()
    }
    drawPath(path, color)
}

// A cup with a handle and steam, amber tones.
private fun DrawScope.drawBreak(c: BlColors) {
    val w = size.width
    val h = size.height
    halo(c.amberSoft)
    // A table line at 76% of the height, wider than the cup that sits just above it.
    drawLine(c.amberInk, Offset(w * 0.22f, h * 0.76f), Offset(w * 0.78f, h * 0.76f), 2.dp.toPx(), StrokeCap.Round)
    // The cup is a trapezoid whose two bottom corners are rounded by quadratic curves.
    val cup = Path().apply {
        moveTo(w * 0.28f, h * 0.46f)
        lineTo(w * 0.66f, h * 0.46f)
        lineTo(w * 0.62f, h * 0.68f)
        quadraticTo(w * 0.61f, h * 0.72f, w * 0.57f, h * 0.72f)
        lineTo(w * 0.37f, h * 0.72f)
        quadraticTo(w * 0.33f, h * 0.72f, w * 0.32f, h * 0.68f)
        close()
    }
    // The path is filled first and then stroked, so the outline stays on top. Reversing the two
    // calls would let the fill cover half of the stroke.
    drawPath(cup, c.card)
    drawPath(cup, c.amberInk, style = line())
    // An arc starting at -90° and sweeping 180° draws the right half of an ellipse, which forms
    // the handle on the cup's right side.
    drawArc(
        c.amberInk,
        startAngle = -90f,
        sweepAngle = 180f,
        useCenter = false,
        topLeft = Offset(w * 0.6f, h * 0.49f),
        size = Size(w * 0.14f, h * 0.13f),
        style = line(),
    )
    // warm latte band
    drawLine(c.scratchFill, Offset(w * 0.31f, h * 0.5f), Offset(w * 0.63f, h * 0.5f), 3.dp.toPx(), StrokeCap.Round)
    // gentle steam
    repeat(3) { i ->
        val x = w * (0.37f + i * 0.1f)
        // Three wisps start at 0.37w, 0.47w and 0.57w. Each one is an S-curve rising from 0.4h to
        // 0.25h.
        val s = Path().apply {
            moveTo(x, h * 0.4f)
            cubicTo(x - 0.04f * w, h * 0.35f, x + 0.04f * w, h * 0.31f, x, h * 0.25f)
        }
        drawPath(s, c.emptyStroke, style = line(1.5.dp))
    }
}

// A moon and stars over a small card, restful late palette.
private fun DrawScope.drawSleep(c: BlColors) {
    val w = size.width
    val h = size.height
    halo(c.lateFace)
    val moon = Offset(w * 0.46f, h * 0.44f)
    val r = w * 0.2f
    drawCircle(c.bossAccent, radius = r, center = moon)
    // This second disc has the same colour as the halo and is shifted up and to the right, so it
    // hides part of the moon and leaves a crescent. It only works while both colours match.
    drawCircle(c.lateFace, radius = r * 0.86f, center = Offset(moon.x + r * 0.55f, moon.y - r * 0.35f))
    // The outline traces the full moon circle, including the part hidden by the covering disc.
    drawCircle(c.lateRule, radius = r, center = moon, style = line(1.5.dp))
    // sr sets the size of the larger star and is also used as the corner radius of the note below.
    val sr = w * 0.05f
    star(Offset(w * 0.72f, h * 0.26f), sr, c.lateRule)
    star(Offset(w * 0.78f, h * 0.48f), w * 0.03f, c.lateRule)
    // small closed note
    drawRoundRect(c.card, Offset(w * 0.22f, h * 0.7f), Size(w * 0.56f, h * 0.1f), CornerRadius(sr, sr))
    // Draws the outline over the filled note, using the same position, size and corner radius.
    drawRoundRect(c.lateRule, Offset(w * 0.22f, h * 0.7f), Size(w * 0.56f, h * 0.1f), CornerRadius(sr, sr), style = line(1.5.dp))
}

// A cloud over an unplugged plug and socket, sky palette.
private fun DrawScope.drawOffline(c: BlColors) {
    val w = size.width
    val h = size.height
    halo(c.skySoft)
    // Three cubic curves form the bumps of the cloud. close() then returns along a flat bottom
    // edge at 0.56h.
    val cloud = Path().apply {
        moveTo(w * 0.28f, h * 0.56f)
        cubicTo(w * 0.18f, h * 0.56f, w * 0.18f, h * 0.4f, w * 0.3f, h * 0.4f)
        cubicTo(w * 0.32f, h * 0.26f, w * 0.52f, h * 0.24f, w * 0.57f, h * 0.36f)
        cubicTo(w * 0.70f, h * 0.30f, w * 0.82f, h * 0.42f, w * 0.74f, h * 0.56f)
        close()
    }
    drawPath(cloud, c.card)
    drawPath(cloud, c.skyInk, style = line())
    // The plug, the socket and both cables all share this vertical centre line.
    val baseY = h * 0.74f
    // plug with its cable and prongs
    drawLine(c.emptyStroke, Offset(w * 0.12f, baseY), Offset(w * 0.34f, baseY), 2.dp.toPx(), StrokeCap.Round)
    drawRoundRect(
        c.skyInk,
        Offset(w * 0.34f, baseY - h * 0.05f),
        Size(w * 0.1f, h * 0.1f),
        CornerRadius(3.dp.toPx(), 3.dp.toPx()),
    )
    // The two prongs sit 2.5% of the height above and below baseY and end at 0.48w. The socket
    // starts at 0.56w, and that gap shows the plug pulled out.
    drawLine(c.skyInk, Offset(w * 0.44f, baseY - h * 0.025f), Offset(w * 0.48f, baseY - h * 0.025f), 2.dp.toPx(), StrokeCap.Round)
    drawLine(c.skyInk, Offset(w * 0.44f, baseY + h * 0.025f), Offset(w * 0.48f, baseY + h * 0.025f), 2.dp.toPx(), StrokeCap.Round)
    // socket with its cable
    drawRoundRect(
        c.card,
        Offset(w * 0.56f, baseY - h * 0.05f),
        Size(w * 0.1f, h * 0.1f),
        CornerRadius(3.dp.toPx(), 3.dp.toPx()),
    )
    // The socket is filled with the card colour and then outlined, in the same order as the cup.
    drawRoundRect(
        c.skyInk,
        Offset(w * 0.56f, baseY - h * 0.05f),
        Size(w * 0.1f, h * 0.1f),
        CornerRadius(3.dp.toPx(), 3.dp.toPx()),
        style = line(1.5.dp),
    )
    // The socket's cable leaves from its right edge at 0.66w and runs out to 0.88w.
    drawLine(c.emptyStroke, Offset(w * 0.66f, baseY), Offset(w * 0.88f, baseY), 2.dp.toPx(), StrokeCap.Round)
}

// A shield with a crown between two stars, boss palette.
private fun DrawScope.drawBoss(c: BlColors) {
    val w = size.width
    val h = size.height
    halo(c.bossBand)
    // The outline has a flat top and straight sides down to 0.54h. Two curves then meet in a point
    // at (0.5w, 0.82h), giving a shield shape.
    val lantern = Path().apply {
        moveTo(w * 0.3f, h * 0.3f)
        lineTo(w * 0.7f, h * 0.3f)
        lineTo(w * 0.7f, h * 0.54f)
        quadraticTo(w * 0.7f, h * 0.72f, w * 0.5f, h * 0.82f)
        quadraticTo(w * 0.3f, h * 0.72f, w * 0.3f, h * 0.54f)
        close()
    }
    // The body and the halo both use bossBand, so the shape stands out only through its accent
    // outline.
    drawPath(lantern, c.bossBand)
    drawPath(lantern, c.bossAccent, style = line())
    // The top edge zigzags across three peaks, at 0.44h, 0.4h and 0.44h, above a flat base at
    // 0.6h.
    val flame = Path().apply {
        moveTo(w * 0.38f, h * 0.6f)
        lineTo(w * 0.38f, h * 0.44f)
        lineTo(w * 0.44f, h * 0.51f)
        lineTo(w * 0.5f, h * 0.4f)
        lineTo(w * 0.56f, h * 0.51f)
        lineTo(w * 0.62f, h * 0.44f)
        lineTo(w * 0.62f, h * 0.6f)
        close()
    }
    drawPath(flame, c.bossAccent)
    star(Offset(w * 0.22f, h * 0.3f), w * 0.04f, c.bossAccent)
    star(Offset(w * 0.8f, h * 0.24f), w * 0.05f, c.bossAccent)
}

// A rising sun over the horizon with a sprout, emerald palette.
private fun DrawScope.drawWellbeing(c: BlColors) {
    val w = size.width
    val h = size.height
    halo(c.emeraldSoft)
    // rising sun
    val c0 = Offset(w * 0.5f, h * 0.66f)
    // In Compose, angles run clockwise from three o'clock and y points down, so sweeping from 180°
    // to 360° fills the upper half-disc. The bounds are a square of side 0.4w centred on c0,
    // giving a radius of 0.2w that sits on the horizon. Because both sides use w, the sun stays
    // round even when h differs from w.
    drawArc(
        c.scratchFill,
        startAngle = 180f,
        sweepAngle = 180f,
        useCenter = true,
        topLeft = Offset(c0.x - w * 0.2f, c0.y - w * 0.2f),
        size = Size(w * 0.4f, w * 0.4f),
    )
    // Without useCenter only the curved edge is stroked, so no line is drawn along the flat
    // bottom.
    drawArc(
        c.amberInk,
        startAngle = 180f,
        sweepAngle = 180f,
        useCenter = false,
        topLeft = Offset(c0.x - w * 0.2f, c0.y - w * 0.2f),
        size = Size(w * 0.4f, w * 0.4f),
        style = line(1.5.dp),
    )
    // sun rays
    repeat(5) { i ->
        val a = Math.toRadians((200 + i * 35).toDouble())
        // The rays point at 200°, 235°, 270°, 305° and 340°. All of these have a negative sine, so
        // every ray lies above the horizon. Each ray runs from 0.25w to 0.3w, leaving a gap
        // outside the 0.2w sun. For example, i=2 gives 270°, a ray straight up from (c0.x,
        // c0.y−0.25w) to (c0.x, c0.y−0.3w).
        val r1 = w * 0.25f
        val r2 = w * 0.3f
        drawLine(
            c.amberInk,
            Offset(c0.x + (Math.cos(a) * r1).toFloat(), c0.y + (Math.sin(a) * r1).toFloat()),
            Offset(c0.x + (Math.cos(a) * r2).toFloat(), c0.y + (Math.sin(a) * r2).toFloat()),
            2.dp.toPx(),
            StrokeCap.Round,
        )
    }
    // horizon
    drawLine(c.emeraldLip, Offset(w * 0.16f, c0.y), Offset(w * 0.84f, c0.y), 2.dp.toPx(), StrokeCap.Round)
    // sprout stem and leaf
    val palmX = w * 0.64f
    // The stem rises 14% of the height from the horizon, to the right of the sun.
    drawLine(c.emeraldLip, Offset(palmX, c0.y), Offset(palmX, c0.y - h * 0.14f), 2.dp.toPx(), StrokeCap.Round)
    // The leaf starts 0.1h above the horizon, on the stem. It bulges out to the right and curves
    // back to its starting point.
    val fronds = Path().apply {
        moveTo(palmX, c0.y - h * 0.1f)
        quadraticTo(palmX + w * 0.1f, c0.y - h * 0.2f, palmX + w * 0.12f, c0.y - h * 0.12f)
        quadraticTo(palmX + w * 0.04f, c0.y - h * 0.06f, palmX, c0.y - h * 0.1f)
        close()
    }
    drawPath(fronds, c.emerald)
}

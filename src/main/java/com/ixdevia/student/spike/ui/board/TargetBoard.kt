package com.ixdevia.student.spike.ui.board

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.VectorPainter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.motion.LocalReducedMotion
import com.ixdevia.student.spike.ui.theme.Bl
import com.ixdevia.student.spike.ui.theme.BlColors
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/** Boards at or below this side render as [BoardStyle.Mini] unless a style is given. */
val BOARD_MINI_MAX = 120.dp

/** Full boards from this side up show ring letters. */
private val LETTER_MIN = 150.dp

/** Due badge metrics. */
private val BADGE_RADIUS = 8.dp
private val BADGE_HALO = 2.dp
private val BADGE_INSET = 2.dp

/** Largest side of the stamp glyph in the seal medallion. */
private val SEAL_STAMP = 40.dp

/** Seal drips: angle in degrees (0 = 3 o'clock), length and width as fractions of the seal radius. */
private val SEAL_DRIPS = listOf(
    Triple(64f, 0.14f, 0.12f),
    Triple(98f, 0.20f, 0.15f),
    Triple(126f, 0.10f, 0.10f),
)

/** Gap between the rings of a mini board. */
val MINI_RING_GAP = 1.5.dp

/** Resolve the rendering style: an override wins, otherwise [BoardStyle.Mini] at or below [BOARD_MINI_MAX]. */
fun boardStyleFor(side: Dp, requested: BoardStyle? = null): BoardStyle =
    requested ?: if (side <= BOARD_MINI_MAX) BoardStyle.Mini else BoardStyle.Full

/**
 * The target board. With [dp] it is drawn at that side and its style follows the side unless
 * [style] is given; otherwise it fills the width less 32dp, clamped to 48..360dp, and draws
 * [BoardStyle.Full] unless [style] is given.
 */
@Composable
fun TargetBoard(
    board: BoardUi,
    onCell: (String) -> Unit,
    modifier: Modifier = Modifier,
    animateFrom: BoardUi? = null,
    highlight: Set<String> = emptySet(),
    dp: Dp? = null,
    decorative: Boolean = false,
    style: BoardStyle? = null,
) {
    // A fixed side picks its style from that size. The fill-width board defaults to Full whatever
    // its size.
    if (dp != null) {
        BoardCanvas(
            board, onCell, modifier, animateFrom, highlight, dp, decorative,
            boardStyleFor(dp, style),
        )
    } else {
        BoxWithConstraints(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // For example, a 400dp width gives 368, clamped to 360. A 60dp width gives 28, raised
            // to 48.
            val side = (maxWidth - 32.dp).coerceAtMost(360.dp).coerceAtLeast(48.dp)
            BoardCanvas(
                board, onCell, Modifier, animateFrom, highlight, side, decorative,
                style ?: BoardStyle.Full,
            )
        }
    }
}

@Composable
private fun BoardCanvas(
    board: BoardUi,
    onCell: (String) -> Unit,
    modifier: Modifier,
    animateFrom: BoardUi?,
    highlight: Set<String>,
    side: Dp,
    decorative: Boolean,
    style: BoardStyle,
) {
    val c = Bl.colors
    val reduced = LocalReducedMotion.current
    val density = LocalDensity.current

    val crownIcon = rememberVectorPainter(BlIcons.crown)
    val checkIcon = rememberVectorPainter(BlIcons.check)
    val stampIcon = rememberVectorPainter(BlIcons.stamp)
    val clockIcon = rememberVectorPainter(BlIcons.clock)
    val wrenchIcon = rememberVectorPainter(BlIcons.wrench)
    val pencilIcon = rememberVectorPainter(BlIcons.pencil)

    // Ring letters at 11sp divided by the font scale, so they keep one size at any font scale.
    val textMeasurer = rememberTextMeasurer()
    val labelStyle = TextStyle(
        color = c.textSub,
        fontSize = (11f / density.fontScale).sp,
        fontWeight = FontWeight.Bold,
    )

    // Cells flagged as changed or whose state differs from [animateFrom]; the freshly closed
    // ones grow their hole in. [highlight] cells present on this board pulse.
    val fromCells = animateFrom?.cells?.associateBy { it.patternId } ?: emptyMap()
    // With animateFrom given, a cell missing from it compares null against its state, so every new
    // cell counts as changed.
    val changed = board.cells
        .filter { cell ->
            cell.changed ||
                (
                    animateFrom != null &&
                        fromCells[cell.patternId]?.state != cell.state
                    )
        }
        .map { it.patternId }.toSet()
    // Only cells that became Closed grow their hole. A cell missing from animateFrom, or any
    // flagged cell when animateFrom is null, counts as not closed before.
    val hatched = board.cells
        .filter { it.patternId in changed && it.state == BoardCellState.Closed && fromCells[it.patternId]?.state != BoardCellState.Closed }
        .map { it.patternId }.toSet()
    // Highlight ids absent from this board are dropped, so the infinite transition only runs when
    // a highlighted cell is present.
    val pulsing = highlight.intersect(board.cells.map { it.patternId }.toSet())

    // 0 to 1 over 400ms; holes of freshly closed cells grow over the first 75%.
    val sweep = remember(board) { Animatable(if (reduced || changed.isEmpty()) 1f else 0f) }
    // Keyed on reduced as well as board: if reduced motion turns off while the board stays the
    // same, the Animatable is still at 1, so it is snapped to 0 and the 400ms sweep replays.
    LaunchedEffect(board, reduced) {
        if (reduced || changed.isEmpty()) {
            sweep.snapTo(1f)
        } else {
            sweep.snapTo(0f)
            sweep.animateTo(1f, tween(durationMillis = 400, easing = LinearEasing))
        }
    }

    // Target pulse: alpha only.
    val pulseAlpha = if (pulsing.isNotEmpty() && !reduced) {
        // Alpha swings between 0.45 and 1, taking 900ms each way. With reduced motion or nothing
        // pulsing it holds at 1.
        rememberInfiniteTransition(label = "board-target").animateFloat(
            initialValue = 0.45f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 900),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "board-target-alpha",
        ).value
    } else {
        1f
    }

    // Mini draws rings only; full boards above BOARD_MINI_MAX get badges, letters from LETTER_MIN.
    val mini = style == BoardStyle.Mini
    // A Full-style board at or below BOARD_MINI_MAX (for example a fill-width board at 100dp) gets
    // neither badges nor the badge margin.
    val full = !mini && side > BOARD_MINI_MAX
    val showLetters = !mini && side >= LETTER_MIN

    // A decorative board exposes no semantics and takes no taps.
    val a11y = if (decorative) {
        Modifier.clearAndSetSemantics { }
    } else {
        Modifier.semantics { contentDescription = boardDescription(board) }
    }
    val gestures = if (!decorative) {
        // Keyed on board, side and style so the handler never hit-tests a stale board or stale
        // full/mini flags.
        Modifier.pointerInput(board, side, style) {
            detectTapGestures { tapOffset ->
                val margin = if (full) BADGE_RADIUS + BADGE_HALO + 2.dp else 0.dp
                val radius = size.width / 2f - margin.toPx()
                val cx = size.width / 2f
                val cy = size.height / 2f
                var hit = BoardGeometry.hit(
                    board, tapOffset.x - cx, tapOffset.y - cy, radius,
                    if (full) (BADGE_RADIUS + BADGE_HALO).toPx() else 0f, BADGE_INSET.toPx(),
                )
                // Mini has no cell geometry: a tap inside the board picks the first drawn cell.
                if (hit == null && mini &&
                    hypot(tapOffset.x - cx, tapOffset.y - cy) <= radius
                ) {
                    // When no cell is drawn, the tap is dropped.
                    hit = board.drawnCells.firstOrNull()?.patternId
                }
                hit?.let(onCell)
            }
        }
    } else {
        Modifier
    }

    Canvas(
        modifier
            .size(side)
            .testTag("target-board")
            .then(a11y)
            .then(gestures),
    ) {
        val sweepProgress = sweep.value

        if (mini) {
            // The whole mini board swells once (up to 1.06) while changes animate.
            val breath = if (changed.isNotEmpty()) {
                // Peaks at 1.06 when the sweep is halfway. Under reduced motion the sweep is
                // already 1, so the scale stays at 1.
                1f + sin(sweepProgress * PI).toFloat() * 0.06f
            } else {
                1f
            }
            withTransform({ scale(breath, breath, center) }) {
                drawMini(c, board, pulsing, pulseAlpha)
            }
            return@Canvas
        }

        val margin = if (full) BADGE_RADIUS + BADGE_HALO + 2.dp else 0.dp
        // For example, a full 300dp board has a 12dp margin (8 + 2 + 2) for badges, giving a
        // radius of 138dp.
        val radius = size.minDimension / 2f - margin.toPx()
        val center = Offset(size.width / 2f, size.height / 2f)

        // Seams are 2dp, 3dp from 200dp up.
        val gap = (if (side >= 200.dp) 3 else 2).dp.toPx()

        fun at(deg: Float, dist: Float): Offset {
            val (px, py) = BoardGeometry.point(deg, dist)
            return Offset(center.x + px, center.y + py)
        }

        // Rings without cells are drawn as plain bands.
        drawUndrawnRings(c, center, radius, board, gap)

        val segments = BoardGeometry.segments(board)

        // Pass 1: cells; changed cells pop with the sweep.
        segments.forEach { s ->
            val isChanged = s.cell.patternId in changed
            // sin(progress·π) is 0 at both ends and peaks at the midpoint (1.08). Scaling about
            // the cell's midpoint keeps it growing in place.
            val popScale = if (isChanged) 1f + sin(sweepProgress * PI).toFloat() * 0.08f else 1f
            val popAt = at(s.midDeg, s.midRadius * radius)
            withTransform({ scale(popScale, popScale, popAt) }) {
                // Holes finish growing at 75% of the sweep. For example, sweep 0.375 gives a
                // half-grown hole.
                val fillProgress = if (s.cell.patternId in hatched) minOf(sweepProgress / 0.75f, 1f) else 1f
                drawCell(c, s, center, radius, gap, fillProgress, ::at, wrenchIcon, full, pencilIcon)
            }
        }

        // Pass 2: target marks above every cell.
        segments.forEach { s ->
            if (s.cell.patternId in pulsing) {
                val closed = s.cell.state == BoardCellState.Closed
                val sparkAt = at(
                    if (closed) BoardGeometry.holeDeg(s) else s.midDeg,
                    s.midRadius * radius,
                )
                // The mark is centred on the hole's angle, not the wedge midpoint, so the ring
                // circles the punched hole.
                if (closed) {
                    // Pulsing ring around the punched hole
                    drawCircle(
                        color = c.sky.copy(alpha = pulseAlpha),
                        radius = holeRadius(s, radius) + 3.dp.toPx(),
                        center = sparkAt,
                        style = Stroke(width = 2.dp.toPx()),
                    )
                } else {
                    // Pulsing sky dot ringed by the card color
                    drawCircle(c.card, 5.5.dp.toPx(), sparkAt)
                    // Drawn over the 5.5dp card disc, which leaves a 1.5dp card rim.
                    drawCircle(c.sky.copy(alpha = pulseAlpha), 4.dp.toPx(), sparkAt)
                }
            }
        }

        // Due badges
        if (full) {
            segments.forEach { s ->
                if (s.cell.due) drawDueBadge(c, s, center, radius, clockIcon)
            }
        }

        // The order is cells, target marks, badges, letters, then the bullseye last, so each layer
        // covers the ones before it.
        if (showLetters) drawRingLetters(c, center, radius, board, textMeasurer, labelStyle)

        // Center bullseye or seal
        drawBullseye(c, center, radius, board, crownIcon, checkIcon, stampIcon)
    }
}

/**
 * Capped at 7dp, otherwise 26% of the band thickness. For example, thickness 0.1 at r 138dp gives
 * about 3.6dp.
 */
private fun DrawScope.holeRadius(s: BoardGeometry.Segment, r: Float): Float =
    minOf(7.dp.toPx(), s.thickness * 0.26f * r)

/** Wedge path inset by half the seam on every side. */
private fun DrawScope.cellPath(
    s: BoardGeometry.Segment,
    center: Offset,
    r: Float,
    gap: Float,
): Path {
    val path = Path()
    val ro = s.outer * r
    val ri = s.inner * r
    val seam = gap / 2f
    val o = ro - seam
    // A wedge whose inset inner radius is not above zero yields an empty path, so it draws
    // nothing. The same happens when the seam uses up the whole band.
    val i = (ri + seam).takeIf { it > 0f } ?: return path
    if (o <= i) return path

    // Each arc end is pulled in by the angle whose sine is seam over the radius, which keeps it
    // exactly one seam from the wedge's radial edge, so neighbours are split by a full gap of even
    // width. The inner arc needs the larger angle. For example, seam 1.5px at 100px gives about
    // 0.86°. The clamp at 1 keeps asin defined when the seam is wider than the radius.
    val do_ = Math.toDegrees(asin(minOf(seam / o, 1f).toDouble())).toFloat()
    val di = Math.toDegrees(asin(minOf(seam / i, 1f).toDouble())).toFloat()

    val st = s.fullStartDeg
    val sw = s.fullSweepDeg - 2f * do_
    val swInner = s.fullSweepDeg - 2f * di
    // Narrow wedges whose arcs would shrink to nothing or less also yield an empty path.
    if (sw <= 0f || swInner <= 0f) return path

    // The second arcTo joins the outer arc's end to the inner arc with a straight edge.
    path.arcTo(Rect(center, o), st + do_, sw, forceMoveTo = true)
    // The inner arc runs backwards (negative sweep) from the wedge's end, so the outline goes
    // around in a single direction before close().
    path.arcTo(Rect(center, i), st + s.fullSweepDeg - di, -swInner, forceMoveTo = false)
    path.close()
    return path
}

private fun ringTint(c: BlColors, ring: BoardRing): Color =
    if (ring.band % 2 == 0) c.ringA else c.ringB

fun boardOutline(c: BlColors): Color =
    if (c.dark) c.emerald else c.emeraldInk

private fun DrawScope.drawUndrawnRings(
    c: BlColors,
    center: Offset,
    r: Float,
    board: BoardUi,
    gap: Float,
) {
    for (ring in BoardGeometry.undrawnRings(board)) {
        val band = BoardGeometry.RING_BANDS.getValue(ring)
        // band.first is the outer fraction and band.second the inner. The stroke is centred
        // between them and narrowed by the gap, half on each side. For example, band 0.8..0.6 at r
        // 100 gives radius 70 and width 20 less the gap.
        val radial = (band.first - band.second) * r - gap
        if (radial <= 0f) continue
        drawCircle(
            ringTint(c, ring),
            radius = (band.first + band.second) / 2f * r,
            center = center,
            style = Stroke(width = radial),
        )
    }
}

private fun DrawScope.drawCell(
    c: BlColors,
    s: BoardGeometry.Segment,
    center: Offset,
    r: Float,
    gap: Float,
    closeProgress: Float,
    at: (Float, Float) -> Offset,
    wrenchIcon: VectorPainter,
    full: Boolean = false,
    pencilIcon: VectorPainter? = null,
) {
    val cell = s.cell
    val midPoint = at(s.midDeg, s.midRadius * r)

    // Syllabus-excluded cells draw at 40% opacity under a diagonal slash.
    val excluded = cell.syllabusExcluded
    if (excluded) {
        // The layer composites fill, border and glyph together at 40%, so overlapping strokes do
        // not stack. The slash and the marks that follow restore() stay opaque.
        drawContext.canvas.saveLayer(
            bounds = Rect(Offset.Zero, size),
            paint = Paint().apply { alpha = 0.4f },
        )
    }
    when (cell.label) {
        BoardCellLabel.NoQuestions -> drawNoQuestionsCell(c, s, center, r, gap, at, full)
        BoardCellLabel.Thin -> drawThinCell(c, s, center, r, gap, at, full, pencilIcon)
        BoardCellLabel.Closable -> drawStateCell(c, s, center, r, gap, closeProgress, at, wrenchIcon)
    }
    if (excluded) {
        drawContext.canvas.restore()
        // Diagonal slash above the state: every state reads the same.
        val slashHalf = minOf(10.dp.toPx(), s.thickness * r * 0.4f)
        drawLine(
            color = c.textSub,
            start = Offset(midPoint.x - slashHalf, midPoint.y + slashHalf),
            end = Offset(midPoint.x + slashHalf, midPoint.y - slashHalf),
            strokeWidth = 1.5.dp.toPx(),
            cap = StrokeCap.Round,
        )
    }

    // Shrunk-pool cells carry a mark near the inner edge, above any fill.
    if (full && cell.poolShrunk) drawShrunkMark(c, s, center, r)

    // Short-only cells get a sky dot inset from the outer edge, at the start end.
    if (full && cell.shortOnly) {
        // The dot sits 6° in from the wedge start, or a quarter of the sweep on narrow wedges (a
        // 16° wedge gives 4°).
        val end = s.startDeg + minOf(6f, s.sweepDeg / 4f)
        // A pixel distance from the center: 5dp in from the outer edge.
        val dotFrac = s.outer * r - 5.dp.toPx()
        val (dotX, dotY) = BoardGeometry.point(end, dotFrac)
        drawCircle(
            c.sky,
            3.dp.toPx(),
            Offset(center.x + dotX, center.y + dotY),
        )
    }
}

/** No-questions cell: innerBox fill plus innerBorder stroke; a dash when detailed. */
private fun DrawScope.drawNoQuestionsCell(
    c: BlColors,
    s: BoardGeometry.Segment,
    center: Offset,
    r: Float,
    gap: Float,
    at: (Float, Float) -> Offset,
    full: Boolean,
) {
    val path = cellPath(s, center, r, gap)
    drawPath(path, c.innerBox)
    drawPath(path, c.innerBorder, style = Stroke(width = 1.dp.toPx()))
    if (full) {
        // Arc length at the mid radius. For example, 30° at 100px is about 52px. The dash is
        // skipped unless it exceeds 4dp.
        val arcPx = s.sweepDeg / 360f * 2f * PI.toFloat() * s.midRadius * r
        val dash = minOf(s.thickness * r * 0.5f, minOf(12.dp.toPx(), arcPx * 0.5f))
        if (dash > 4.dp.toPx()) drawNoneDash(c, at(s.midDeg, s.midRadius * r), dash, s.midDeg)
    }
}

/** A short translucent textSub dash, along the tangent when [tangentDeg] is given. */
private fun DrawScope.drawNoneDash(
    c: BlColors,
    at: Offset,
    length: Float,
    tangentDeg: Float? = null,
) {
    val (dx, dy) = if (tangentDeg == null) {
        1f to 0f
    } else {
        // (-sin, cos) is perpendicular to the radial direction, so the dash lies along the ring.
        val rad = Math.toRadians(tangentDeg.toDouble())
        (-sin(rad)).toFloat() to cos(rad).toFloat()
    }
    val half = length / 2f
    drawLine(
        c.textSub.copy(alpha = 0.55f),
        Offset(at.x - dx * half, at.y - dy * half),
        Offset(at.x + dx * half, at.y + dy * half),
        strokeWidth = 2.dp.toPx(),
        cap = StrokeCap.Round,
    )
}

/**
 * With a round cap, each 0.5dp dash grows to a round dot as wide as the stroke.
 */
private fun DrawScope.dotted() = PathEffect.dashPathEffect(
    floatArrayOf(0.5.dp.toPx(), 3.dp.toPx()),
    phase = 0f,
)

/** Scratch mark: one straight stroke across the middle of the wedge. */
private fun DrawScope.drawScratchMark(
    c: BlColors,
    s: BoardGeometry.Segment,
    r: Float,
    at: (Float, Float) -> Offset,
) {
    val thickness = s.thickness * r
    val mid = at(s.midDeg, s.midRadius * r)
    // tangent tilted toward the radial direction
    val a = Math.toRadians(s.midDeg.toDouble())
    // Tangent (-sin, cos) weighted 0.8 plus radial (cos, sin) weighted 0.6. These are orthogonal
    // unit vectors, so the length is already 1 (0.64 + 0.36), a tilt of about 37°. The
    // normalisation only absorbs rounding.
    val tx = -sin(a).toFloat() * 0.8f + cos(a).toFloat() * 0.6f
    val ty = cos(a).toFloat() * 0.8f + sin(a).toFloat() * 0.6f
    val tLen = sqrt(tx * tx + ty * ty)
    val ux = tx / tLen
    val uy = ty / tLen
    val arcPx = s.sweepDeg / 360f * 2f * PI.toFloat() * s.midRadius * r
    val len = minOf(thickness * 0.7f, minOf(14.dp.toPx(), arcPx * 0.6f))
    if (len > 3.dp.toPx()) {
        val dx = ux * len / 2f
        val dy = uy * len / 2f
        drawLine(
            c.scratchHatch,
            Offset(mid.x - dx, mid.y - dy),
            Offset(mid.x + dx, mid.y + dy),
            strokeWidth = 2.dp.toPx(),
            cap = StrokeCap.Round,
        )
    }
}

/** Thin cell: ring-tint fill (scratch fill and mark when scratched), 2dp dotted emptyStroke border, pencil glyph when detailed. */
private fun DrawScope.drawThinCell(
    c: BlColors,
    s: BoardGeometry.Segment,
    center: Offset,
    r: Float,
    gap: Float,
    at: (Float, Float) -> Offset,
    full: Boolean,
    pencilIcon: VectorPainter?,
) {
    val path = cellPath(s, center, r, gap)
    val thickness = s.thickness * r
    when (s.cell.state) {
        BoardCellState.Scratch -> {
            drawPath(path, c.scratchFill)
            drawScratchMark(c, s, r, at)
        }
        else -> drawPath(path, ringTint(c, s.cell.ring))
    }
    drawPath(
        path,
        c.emptyStroke,
        style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, pathEffect = dotted()),
    )
    // The pencil is drawn only in bands at least 20dp thick, and never over a scratch mark.
    if (full && pencilIcon != null && thickness >= 20.dp.toPx() &&
        s.cell.state != BoardCellState.Scratch
    ) {
        drawIcon(pencilIcon, at(s.midDeg, s.midRadius * r), 12.dp.toPx(), c.textSub)
    }
}

/**
 * Shrunk-pool mark: card disc, 1dp emptyStroke ring and a small textMain down arrow,
 * near the inner edge of the wedge.
 */
private fun DrawScope.drawShrunkMark(
    c: BlColors,
    s: BoardGeometry.Segment,
    center: Offset,
    r: Float,
) {
    val mark = 6.dp.toPx()
    // The disc centre is one mark radius plus 1dp out from the inner edge, so the disc clears that
    // edge by 1dp.
    val markFrac = s.inner * r + mark
    val (markX, markY) = BoardGeometry.point(s.midDeg, markFrac + 1.dp.toPx())
    val markCenter = Offset(center.x + markX, center.y + markY)
    drawCircle(c.card, mark, markCenter)
    drawCircle(c.emptyStroke, mark, markCenter, style = Stroke(width = 1.dp.toPx()))
    // The arrow: shaft plus barbs, pointing down
    val w = 1.5.dp.toPx()
    // For example, a 6dp mark gives a half-length of 3.3dp. The barbs start 0.6h to each side.
    val h = mark * 0.55f
    drawLine(c.textMain, Offset(markCenter.x, markCenter.y - h), Offset(markCenter.x, markCenter.y + h), strokeWidth = w, cap = StrokeCap.Round)
    drawLine(c.textMain, Offset(markCenter.x - h * 0.6f, markCenter.y + h * 0.35f), Offset(markCenter.x, markCenter.y + h), strokeWidth = w, cap = StrokeCap.Round)
    drawLine(c.textMain, Offset(markCenter.x + h * 0.6f, markCenter.y + h * 0.35f), Offset(markCenter.x, markCenter.y + h), strokeWidth = w, cap = StrokeCap.Round)
}

/** Closable cell: ring-tint fill while empty, scratch fill and mark, emerald body with a punched hole when closed, outlined with a wrench when reopened. */
private fun DrawScope.drawStateCell(
    c: BlColors,
    s: BoardGeometry.Segment,
    center: Offset,
    r: Float,
    gap: Float,
    closeProgress: Float,
    at: (Float, Float) -> Offset,
    wrenchIcon: VectorPainter,
) {
    val path = cellPath(s, center, r, gap)
    val thickness = s.thickness * r
    val emptyTint = ringTint(c, s.cell.ring)

    when (s.cell.state) {
        BoardCellState.Scratch -> {
            drawPath(path, c.scratchFill)
            drawScratchMark(c, s, r, at)
        }

        BoardCellState.Empty -> drawPath(path, emptyTint)

        BoardCellState.Closed -> {
            // Emerald body with a punched hole in the ring's tint; the hole grows with closeProgress.
            drawPath(path, c.emerald)
            val hole = holeRadius(s, r) * closeProgress
            // The hole first appears once it passes 1.5dp. A full 7dp hole shows from
            // closeProgress of about 0.21.
            if (hole > 1.5.dp.toPx()) {
                drawPunchedHole(c, at(BoardGeometry.holeDeg(s), s.midRadius * r), hole, emptyTint)
            }
        }

        BoardCellState.Reopened -> {
            // Solid ringTint fill, 4dp inner outline, wrench centered at 16dp
            drawPath(path, emptyTint)
            // The stroke straddles the edge and the clip keeps only the inside half, so 2dp of the
            // 4dp shows.
            withTransform({ clipPath(path) }) {
                drawPath(path, boardOutline(c), style = Stroke(width = 4.dp.toPx()))
            }
            val arcPx = s.sweepDeg / 360f * 2f * PI.toFloat() * s.midRadius * r
            val iconSize = 16.dp.toPx()
            // The wrench needs 4dp of radial room and 6dp along the arc beyond its 16dp size.
            if (thickness >= 4.dp.toPx() + iconSize && arcPx >= 6.dp.toPx() + iconSize) {
                drawIcon(wrenchIcon, at(s.midDeg, s.midRadius * r), iconSize, c.emeraldInk)
            }
        }
    }
}

/** Punched hole: tint disc, a 1.5dp shadow arc inside the rim, and an outline ring up to 2dp wide. */
private fun DrawScope.drawPunchedHole(
    c: BlColors,
    at: Offset,
    radius: Float,
    tint: Color,
) {
    drawCircle(tint, radius, at)
    val edge = 1.5.dp.toPx()
    val inner = radius - edge
    if (inner > 1f) {
        // Compose measures angles clockwise from 3 o'clock, so 195° to 345° is the arc centred on
        // 12 o'clock: a shadow along the top rim.
        drawArc(
            color = if (c.dark) c.canvas.copy(alpha = 0.7f) else c.textMain.copy(alpha = 0.22f),
            startAngle = 195f,
            sweepAngle = 150f,
            useCenter = false,
            topLeft = Offset(at.x - inner, at.y - inner),
            size = Size(inner * 2, inner * 2),
            style = Stroke(width = edge),
        )
    }
    // The width is capped at half the radius so a small hole is not filled in by its own rim.
    drawCircle(boardOutline(c), radius, at, style = Stroke(width = minOf(2.dp.toPx(), radius / 2f)))
}

/** Icon helper: the painter draws in its own bounds, translated to the centered rect. */
private fun DrawScope.drawIcon(
    painter: VectorPainter,
    center: Offset,
    side: Float,
    tint: Color,
) {
    val half = side / 2f
    // The painter draws from its own origin, so it is shifted to the top-left of the centred
    // square.
    translate(center.x - half, center.y - half) {
        with(painter) {
            draw(
                size = Size(side, side),
                colorFilter = ColorFilter.tint(tint),
            )
        }
    }
}

/** Due badge: card halo, dueBadge disc and a 16dp clock glyph. */
private fun DrawScope.drawDueBadge(
    c: BlColors,
    s: BoardGeometry.Segment,
    center: Offset,
    r: Float,
    clockIcon: VectorPainter,
) {
    // The badge radius and inset passed here must equal those given to BoardGeometry.hit in the
    // tap handler, so that taps on a badge resolve the same way.
    val (badgeX, badgeY) = BoardGeometry.badgeCenter(s, r, (BADGE_RADIUS + BADGE_HALO).toPx(), BADGE_INSET.toPx())
    val badgeCenter = Offset(center.x + badgeX, center.y + badgeY)
    val haloR = (BADGE_HALO + BADGE_RADIUS).toPx()
    drawCircle(c.card, haloR, badgeCenter)
    drawCircle(c.dueBadge, BADGE_RADIUS.toPx(), badgeCenter)
    drawIcon(clockIcon, badgeCenter, 16.dp.toPx(), c.dueGlyph)
}

/**
 * Ring letters: each drawn ring's letter on a card-colored stadium chip with a chipBorder
 * outline, at the top of the ring.
 */
private fun DrawScope.drawRingLetters(
    c: BlColors,
    center: Offset,
    r: Float,
    board: BoardUi,
    textMeasurer: TextMeasurer,
    labelStyle: TextStyle,
) {
    board.drawnRings.forEach { ring ->
        val band = BoardGeometry.RING_BANDS.getValue(ring)
        val mid = (band.first + band.second) / 2f * r
        val layout = textMeasurer.measure(ring.letter, labelStyle, softWrap = false, maxLines = 1)
        // The chip is at most 18dp tall and at most 110% of the band thickness. It is a circle
        // when the text plus padding is no wider than that.
        val halfH = minOf(9.dp.toPx(), (band.first - band.second) * r * 0.55f)
        val anchor = Offset(center.x, center.y - mid)
        // stadium half-width around the measured text plus padding; a circle when the text fits inside it
        val halfW = maxOf(halfH, layout.size.width / 2f + 4.dp.toPx())
        if (halfW > halfH) {
            val stadium = RoundRect(
                left = anchor.x - halfW,
                top = anchor.y - halfH,
                right = anchor.x + halfW,
                bottom = anchor.y + halfH,
                cornerRadius = CornerRadius(halfH),
            )
            val chip = Path().apply { addRoundRect(stadium) }
            drawPath(chip, c.card)
            drawPath(chip, c.chipBorder, style = Stroke(width = 1.dp.toPx()))
        } else {
            drawCircle(c.card, halfH, anchor)
            drawCircle(c.chipBorder, halfH, anchor, style = Stroke(width = 1.dp.toPx()))
        }
        drawText(
            textLayoutResult = layout,
            topLeft = Offset(
                anchor.x - layout.size.width / 2f,
                anchor.y - layout.size.height / 2f,
            ),
        )
    }
}

/** Center bullseye: the seal medallion when sealed, else a disc with a check or crown when it fits. */
private fun DrawScope.drawBullseye(
    c: BlColors,
    center: Offset,
    r: Float,
    board: BoardUi,
    crownIcon: VectorPainter,
    checkIcon: VectorPainter,
    stampIcon: VectorPainter,
) {
    // The bullseye radius is 14% of r. For example, r 138dp gives a 38.6dp diameter and so a 20dp
    // emblem.
    val hole = r * 0.14f
    when {
        board.sealed -> {
            // seal medallion replaces the emblem
            drawSealMedallion(c, center, r * 0.32f, stampIcon)
        }

        board.bossPassed -> {
            drawCircle(c.amberSoft, hole, center)
            drawCircle(c.amber, hole, center, style = Stroke(width = 1.5.dp.toPx()))
            val iconSize = iconSide(hole)
            if (iconSize > 0f) drawIcon(checkIcon, center, iconSize, c.amberInk)
        }

        else -> {
            drawCircle(c.ringA, hole, center)
            drawCircle(c.emptyStroke, hole, center, style = Stroke(width = 1.5.dp.toPx()))
            val iconSize = iconSide(hole)
            if (iconSize > 0f) drawIcon(crownIcon, center, iconSize, c.textSub)
        }
    }
}

/** Emblem side for a bullseye of radius [hole]: 20dp from a 28dp diameter, 16dp from 20dp, otherwise none. */
private fun DrawScope.iconSide(hole: Float): Float = when {
    hole * 2 >= 28.dp.toPx() -> 20.dp.toPx()
    hole * 2 >= 20.dp.toPx() -> 16.dp.toPx()
    else -> 0f
}

/**
 * Wax seal medallion of radius [seal]: a card halo, drips, a scalloped wax body, a dashed
 * impression ring and the stamp glyph, all faded by [alpha].
 */
fun DrawScope.drawSealMedallion(
    c: BlColors,
    center: Offset,
    seal: Float,
    stamp: VectorPainter,
    alpha: Float = 1f,
) {
    if (seal <= 0f || alpha <= 0f) return
    val wax = c.seal.copy(alpha = alpha)

    // A card halo first so drips over ring fills read as knockouts
    val halo = 3.dp.toPx()
    // The scallops sit at 0.9 of the radius with radius 0.14, reaching 1.04, so the halo extends
    // 3dp past them. Drips reach up to 1.20 and stick out past the halo.
    drawCircle(c.card.copy(alpha = alpha), halo + 1.04f * seal, center)
    for ((angleDeg, length, width) in SEAL_DRIPS) {
        val a = Math.toRadians(angleDeg.toDouble())
        val dx = cos(a).toFloat()
        val dy = sin(a).toFloat()
        val thickness = seal * width
        // Drips start inside the body at 80% of the radius, so the body drawn later covers their
        // bases.
        val start = Offset(center.x + dx * seal * 0.8f, center.y + 0.8f * (dy * seal))
        val tip = Offset(center.x + dx * seal * (length + 1f), center.y + dy * seal * (length + 1f))
        drawLine(wax, start, tip, strokeWidth = thickness, cap = StrokeCap.Round)
        // 0.62 of the stroke width is a little wider than the line's half-width, which leaves a
        // bulb at the tip.
        drawCircle(wax, thickness * 0.62f, tip) // rounded tip of the drip
    }
    // 18 scallops around the body edge
    repeat(18) { i ->
        val bite = i * Math.PI * 2 / 18
        drawCircle(
            wax,
            seal * 0.14f,
            Offset(
                center.x + (cos(bite) * (seal * 0.9f)).toFloat(),
                center.y + (sin(bite) * (seal * 0.9f)).toFloat(),
            ),
        )
    }

    // Wax body at 92% of the radius
    drawCircle(wax, seal * 0.92f, center)

    // Dashed impression ring in sealOn
    drawCircle(
        c.sealOn.copy(alpha = alpha * 0.55f),
        radius = seal * 0.74f,
        center = center,
        style = Stroke(
            width = 1.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(2.dp.toPx(), 2.dp.toPx()), 0f),
        ),
    )

    // Stamp glyph centered, at most SEAL_STAMP, skipped below 12dp
    val glyph = minOf(seal * 0.9f, SEAL_STAMP.toPx())
    if (glyph >= 12.dp.toPx()) {
        translate(center.x - glyph / 2f, center.y - glyph / 2f) {
            with(stamp) {
                draw(size = Size(glyph, glyph), alpha = alpha, colorFilter = ColorFilter.tint(c.sealOn))
            }
        }
    }
}

/** Mini rendering: printed rings with progress arcs from the board's ring counts, target dots and a center dot. */
private fun DrawScope.drawMini(
    c: BlColors,
    board: BoardUi,
    targeted: Set<String>,
    dotAlpha: Float,
) {
    drawMiniRings(c, board, targeted, dotAlpha) { ring ->
        val (s, tr, t) = BoardGeometry.ringCounts(board, ring)
        Triple(s.toFloat(), tr.toFloat(), t)
    }
}

/**
 * Mini rings: undrawn printed rings as plain bands, drawn ones with emerald and amber arcs
 * from [counts] (solid, targeted, total), one sky dot on each ring holding a [targeted] cell,
 * and a center dot colored by the board's seal or boss state.
 */
fun DrawScope.drawMiniRings(
    c: BlColors,
    board: BoardUi,
    targeted: Set<String>,
    dotAlpha: Float,
    counts: (BoardRing) -> Triple<Float, Float, Int>,
) {
    val r = size.minDimension / 2f
    val center = Offset(size.width / 2f, size.height / 2f)
    val gap = MINI_RING_GAP.toPx()

    BoardRing.PRINTED.forEach { ring ->
        val (band0, band1) = BoardGeometry.RING_BANDS.getValue(ring)
        val outerRadius = band0 * r - gap / 2f
        val innerRadius = band1 * r + gap / 2f
        val radial = outerRadius - innerRadius
        val midRadius = (outerRadius + innerRadius) / 2f
        if (radial <= 0f) return@forEach

        if (ring !in board.drawnRings) {
            drawCircle(ringTint(c, ring), midRadius, center, style = Stroke(width = radial))
            return@forEach
        }

        val (solid, targetedCount, total) = counts(ring)
        // A ring with no cells gets a thin outline instead of arcs, which also keeps the divisions
        // below away from a zero total.
        if (total == 0) {
            drawCircle(c.chipBorder, midRadius, center, style = Stroke(width = 1.dp.toPx()))
            return@forEach
        }
        drawCircle(ringTint(c, ring), midRadius, center, style = Stroke(width = radial))

        val arcSize = Size(midRadius * 2, midRadius * 2)
        val topLeft = Offset(center.x - midRadius, center.y - midRadius)
        // For example, 3 solid and 2 targeted of 10 gives 108° of emerald followed by 72° of
        // amber.
        val doneDeg = solid * 360f / total
        val targetedDeg = targetedCount * 360f / total
        // arcs start at 12 o'clock, emerald first, then amber
        if (doneDeg > 0f) {
            drawArc(c.emerald, -90f, doneDeg, false, topLeft, arcSize, style = Stroke(width = radial))
        }
        if (targetedDeg > 0f) {
            drawArc(c.amber, -90f + doneDeg, targetedDeg, false, topLeft, arcSize, style = Stroke(width = radial))
        }

        // one sky dot when any of the ring's cells is targeted
        if (board.ring(ring).any { it.patternId in targeted }) {
            // 6 degrees past the arc ends, stepped back before passing 12 o'clock
            var dotDeg = -90f + doneDeg + targetedDeg + 6f
            // With the ring complete, -90 + 360 + 6 = 276 is stepped back to 264, so the dot sits
            // 6° before the top instead of past the arcs' start.
            if (dotDeg >= 270f) dotDeg -= 12f
            val (dotX, dotY) = BoardGeometry.point(dotDeg, midRadius)
            val dotCenter = Offset(center.x + dotX, center.y + dotY)
            // The plate is capped at 3.5dp and the dot at 2.5dp, and never shrinks below 1px, even
            // on thin bands.
            val red = radial / 2f
            // card plate so the band color cannot swallow the dot
            drawCircle(c.card, min(red, 3.5.dp.toPx()), dotCenter)
            drawCircle(
                c.sky.copy(alpha = dotAlpha),
                max(min(red - 0.5.dp.toPx(), 2.5.dp.toPx()), 1f),
                dotCenter,
            )
        }
    }

    // center dot: sealed = seal, boss-passed = amber, otherwise emptyStroke
    val bullseye = r * 0.14f * 0.6f
    drawCircle(
        when {
            board.sealed -> c.seal
            board.bossPassed -> c.amber
            else -> c.emptyStroke
        },
        bullseye,
        center,
    )
}

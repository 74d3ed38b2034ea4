package com.ixdevia.student.spike.ui.board

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Board geometry and hit-testing. All angles are degrees with
 * 0 = east, y-down (screen coordinates); wedges start at -90
 * (north) and run clockwise.
 */
object BoardGeometry {

    /**
     * Indexed by BoardRing.band, outer to inner. The last inner edge equals BULLSEYE.
     */
    private val BANDS = listOf(
        1f to 0.78f, 0.78f to 0.56f, 0.56f to 0.34f, 0.34f to 0.14f,
    )

    /** Per-ring [outer, inner] radius bands, outward → inward. */
    val RING_BANDS: Map<BoardRing, Pair<Float, Float>> =
        BoardRing.entries.associateWith { BANDS[it.band] }

    const val BULLSEYE = 0.14f
    const val SEAL = 0.32f
    const val START_DEG = -90f
    // Gap in degrees between adjacent slices.
    const val GAP_DEG = 3f
    /** Angular distance within which a tap that misses every
     *  slice's range snaps to the nearest slice. */
    const val SNAP_DEG = 12f

    data class Segment(
        val cell: BoardCell,
        /** 0..1 fraction of the board radius. */
        val outer: Float,
        val inner: Float,
        val startDeg: Float,
        val sweepDeg: Float,
    ) {
        val midDeg: Float get() = startDeg + sweepDeg / 2f
        val midRadius: Float get() = (outer + inner) / 2f
        val thickness: Float get() = outer - inner
        /** The slice's span including the visual gap on both sides. */
        val fullStartDeg: Float get() = startDeg - GAP_DEG / 2f
        val fullSweepDeg: Float get() = sweepDeg + GAP_DEG
    }

    /** Gap between slices; fixed regardless of the wedge count. */
    fun gapFor(n: Int): Float = GAP_DEG

    fun segments(board: BoardUi): List<Segment> {
        val wedges = board.wedgeCount
        val sweep = 360f / wedges
        val gap = gapFor(wedges)
        return board.drawnCells.map { cell ->
            val (outer, inner) = RING_BANDS.getValue(cell.ring)
            Segment(
                cell = cell,
                outer = outer,
                inner = inner,
                startDeg = START_DEG + cell.wedge * sweep + gap / 2f,
                sweepDeg = sweep - gap,
            )
        }
    }

    /** Printed rings the board hasn't drawn. */
    fun undrawnRings(board: BoardUi): List<BoardRing> =
        BoardRing.PRINTED.filter { it !in board.drawnRings }

    /** Screen angle (y-down) normalised to [-90, 270). */
    fun angleOf(dx: Float, dy: Float): Float {
        // atan2 gives (−180, 180]. Shifting into [−90, 270) makes angles rise clockwise from
        // north, matching START_DEG.
        var a = Math.toDegrees(Math.atan2(dy.toDouble(), dx.toDouble())).toFloat()
        while (a < -90f) a += 360f
        while (a >= 270f) a -= 360f
        return a
    }

    fun point(deg: Float, r: Float): Pair<Float, Float> {
        val rad = Math.toRadians(deg.toDouble())
        return (r * cos(rad)).toFloat() to (r * sin(rad)).toFloat()
    }

    /** Angle of a segment's hole: narrow slices keep the midpoint;
     *  wide ones are offset per band, clamped to stay 20° inside
     *  the slice's edges. */
    fun holeDeg(segment: Segment): Float {
        // Slices under 120° keep the midpoint, so only boards of one or two wedges are offset: 3
        // wedges give 360/3 − 3 = 117°.
        if (segment.sweepDeg < 120f) return segment.midDeg
        val inset = when (segment.cell.ring.band) {
            0 -> 0f
            1 -> 35f
            2 -> -35f
            else -> 70f
        }
        // With 2 wedges the sweep is 177°, so maxInset is 68.5 and band 3's 70° inset is clamped
        // to 68.5.
        val maxInset = segment.sweepDeg / 2f - 20f
        return segment.midDeg + inset.coerceIn(-maxInset, maxInset)
    }

    /** Center of a slice's badge circle in board-local px.
     *  Outermost slices place it just outside the outer edge;
     *  thick slices inset it from the outer edge by the badge
     *  radius plus [insetPx]; thin ones use the mid radius. */
    fun badgeCenter(
        segment: Segment,
        radiusPx: Float,
        badgeRadiusPx: Float,
        insetPx: Float = 0f,
    ): Pair<Float, Float> {
        // The outermost band's badge sits outside the board, with its circle touching the outer
        // edge.
        if (segment.outer >= 1f) {
            return point(segment.midDeg, radiusPx * segment.outer + badgeRadiusPx)
        }
        // A slice is thick when its band width fits the badge diameter plus the inset on both
        // sides.
        val thick = segment.thickness * radiusPx >= 2 * (badgeRadiusPx + insetPx)
        val badgeRadius =
            if (thick) radiusPx * segment.outer - badgeRadiusPx - insetPx
            else segment.midRadius * radiusPx
        return point(segment.midDeg, badgeRadius)
    }

    /** (closed, scratch-or-reopened, total) counts across a ring's
     *  closable, in-syllabus cells. */
    fun ringCounts(board: BoardUi, ring: BoardRing): Triple<Int, Int, Int> {
        val cells = board.drawnCells.filter {
            it.ring == ring &&
                it.label == BoardCellLabel.Closable &&
                !it.syllabusExcluded
        }
        return Triple(
            cells.count { it.state == BoardCellState.Closed },
            cells.count { it.state == BoardCellState.Scratch ||
                it.state == BoardCellState.Reopened },
            cells.size,
        )
    }

    /**
     * The pattern id of the cell a point (relative to the board
     * centre) lands on, or null for the bullseye and outside the
     * board. When [badgeRadiusPx] > 0, taps inside a due cell's
     * badge hit that cell before the ring test. A point on a ring
     * that falls between slices snaps to the nearest slice within
     * [SNAP_DEG].
     */
    fun hit(
        board: BoardUi,
        dx: Float,
        dy: Float,
        radiusPx: Float,
        badgeRadiusPx: Float = 0f,
        badgeInsetPx: Float = 0f,
    ): String? {
        // Guards the division by radiusPx below.
        if (radiusPx <= 0f) return null
        val segments = segments(board)
        // Badges take precedence over the rings.
        if (badgeRadiusPx > 0f) {
            for (segment in segments) {
                if (!segment.cell.due) continue
                val (cx, cy) = badgeCenter(
                    segment,
                    radiusPx,
                    badgeRadiusPx,
                    badgeInsetPx,
                )
                // Due badges are tested in drawn order and the first match wins. An outermost
                // badge can match beyond the board radius.
                if (hypot((dx - cx).toDouble(), (dy - cy).toDouble()).toFloat() <= badgeRadiusPx) {
                    return segment.cell.patternId
                }
            }
        }

        val rNorm = hypot(dx.toDouble(), dy.toDouble()).toFloat() / radiusPx
        if (rNorm <= BULLSEYE || rNorm > 1f) return null
        val angle = angleOf(dx, dy)
        var best: Segment? = null
        var bestDist = Float.MAX_VALUE
        for (segment in segments) {
            // A slice's band includes its outer edge and excludes its inner edge, so each radius
            // falls in one band. Snapping therefore only picks slices of the ring the tap is on.
            if (rNorm > segment.outer || rNorm <= segment.inner) continue
            val offset = angle - segment.startDeg
            // Offset from the slice start, wrapped into [0, 360). For example, angle −100 and
            // start −88.5 give offset −11.5, so t is 348.5.
            val t = offset - floor(offset / 360f) * 360f
            if (t in 0f..segment.sweepDeg) return segment.cell.patternId
            // Angular distance to the nearer edge: past the end (t − sweep) or short of the start
            // (360 − t). With sweep 87, t = 90 is 3° away and t = 350 is 10° away.
            val dist = minOf(abs(t - segment.sweepDeg), abs(360f - t))
            if (dist < bestDist) {
                bestDist = dist
                best = segment
            }
        }
        return if (bestDist <= SNAP_DEG) best?.cell?.patternId else null
    }
}

package com.ixdevia.student.spike.learn.course

// ── Covering ranges: many can overlap one position ────────────────────────────

/**
 * The index of the range a position is READING, of more than one covering range:
 * among ranges beginning at or before [at], the LATEST beginning wins. Failing
 * that (before the first range), the EARLIEST range. Past the end, nothing.
 */
object ReadingPlaces {
    fun fill(ranges: List<Pair<Long, Long>>, at: Long): Int? {
        if (ranges.isEmpty()) return null
        val first = ranges.indices.minBy { ranges[it].first }
        if (at < ranges[first].first) return first
        // Ends are inclusive: an at equal to the largest end still resolves.
        if (ranges.maxOf { it.second } < at) return null
        // Example: (0,10) and (5,20) at 7 give 1; equal starts keep the lower index.
        return ranges.indices
            .filter { ranges[it].first <= at }
            .maxByOrNull { ranges[it].first }
    }

    /** Int-offset convenience for [fill]. */
    fun fillInt(ranges: List<Pair<Int, Int>>, at: Int): Int? =
        fill(ranges.map { it.first.toLong() to it.second.toLong() }, at.toLong())
}

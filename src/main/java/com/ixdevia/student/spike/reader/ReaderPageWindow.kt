package com.ixdevia.student.spike.reader

import kotlin.ranges.IntRange

/** The window of pages, in book order, around the page being read. */
object ReaderPageWindow {
    /** Most pages a scan window may span. */
    const val SCAN_LIMIT = 12

    /**
     * The new window, given the [here] page, the [last] page, the [old] window, and whether this
     * move is a [scan]. Returns null when [here] is out of range.
     */
    fun range(here: Int, last: Int, old: IntRange?, scan: Boolean): IntRange? {
        // Any negative value, or a page past the last one, yields null rather than a clamped
        // window.
        if (here < 0 || last < 0 || here > last) return null
        // Example: old 3..10, here 9, last 40 gives 3..16 (14 pages); on a scan that is trimmed to
        // its last 12 pages, 5..16. A jump to page 20 outside the old window gives 19..26.
        val raw = when {
            // Inside the old window: grow it ahead near its end, or back at its start, else keep it.
            old != null && here in old ->
                if (here >= old.last - 1 && old.last < last) IntRange(old.first, (old.last + 6).coerceAtMost(last))
                else if (here <= old.first && old.first > 0) IntRange((old.first - 4).coerceAtLeast(0), old.last)
                else old

            else -> IntRange((here - 1).coerceAtLeast(0), (here + 6).coerceAtMost(last))
        }
        // Only a scan is bounded.
        if (!scan || raw.count() <= SCAN_LIMIT) return raw
        // Over the limit: keep the start when at the old window's start, else keep the end, moved
        // back as needed so the window still holds [here].
        return if (old != null && here <= old.first) IntRange(raw.first, raw.first + SCAN_LIMIT - 1)
        else minOf(raw.last - SCAN_LIMIT + 1, (here - 1).coerceAtLeast(raw.first)).let { IntRange(it, it + SCAN_LIMIT - 1) }
    }
}

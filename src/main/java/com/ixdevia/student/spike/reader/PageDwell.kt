package com.ixdevia.student.spike.reader

/**
 * Per-page dwell + active-engagement tracker — pure Kotlin, no clock of its
 * own. Callers pass a clock value so behavior is testable.
 *
 * A page VISIT runs from open to close and has two times. DWELL is the plain
 * span open → close. ACTIVE is the time accrued between interactions — every
 * interaction re-anchors the clock, but a gap longer than [ACTIVE_GAP_MS] is
 * not counted. Active is capped at [MAX_ACTIVE_MS].
 *
 * A visit shorter than [MIN_DWELL_MS] closes to nothing.
 */
class PageDwell {
    var openedAt = 0L
        private set
    private var lastInteraction = 0L
    private var active = 0L
    var page: String? = null
        private set

    /**
     * Reopening drops any unclosed visit without returning a record.
     */
    fun open(pageId: String, now: Long) {
        page = pageId
        openedAt = now
        lastInteraction = now
        active = 0L
    }

    /** Student activity on the page: tap, scroll, answer, listen. */
    fun interact(now: Long) {
        if (page == null) return
        val gap = now - lastInteraction
        // A gap longer than ACTIVE_GAP_MS adds nothing at all rather than being capped. For
        // example, touches at 0 s, 60 s and 210 s bank 60 s.
        if (gap in 0..ACTIVE_GAP_MS) active += gap
        // A clock that goes backwards leaves the anchor in place without
        // banking — the guard above ignores negative gaps.
        if (now >= lastInteraction) lastInteraction = now
    }

    /** Dwell so far; 0 when no page is open. */
    fun dwell(now: Long): Long = if (page == null) 0L else (now - openedAt).coerceAtLeast(0L)

    /** Close the visit and return the record (null when no page is open or the visit is too short). */
    fun close(now: Long): PageVisit? {
        val p = page ?: return null
        // Must run before page is cleared, because interact() ignores calls when no page is open.
        interact(now) // credit the touch right before leaving
        page = null
        val dwell = (now - openedAt).coerceAtLeast(0L)
        if (dwell < MIN_DWELL_MS) return null
        // The cap applies only here; active itself can grow past it during the visit.
        return PageVisit(p, openedAt, dwell, active.coerceAtMost(MAX_ACTIVE_MS))
    }

    companion object {
        /** Silence longer than this stops the active clock (not the page clock). */
        const val ACTIVE_GAP_MS = 120_000L
        /** Hard cap on credited active time per page visit. */
        const val MAX_ACTIVE_MS = 300_000L
        /** Shorter visits close empty. */
        const val MIN_DWELL_MS = 1_000L
    }
}

package com.ixdevia.student.spike.learn.engine

/** Shared derivation primitives over the session log. */
object Derivation {
    const val BREAK_GAP_MS = 5 * 60_000L
    const val READ_DONE_MS = 5 * 60_000L
    const val RECENT_ANSWERS = 5

    /** Unbroken learning streak's active ms: [start..pause/end) runs
     *  sequenced by `at`; a pause gap ≥5min of any kind ends it. */
    fun continuousActiveMs(history: History, now: Long): Long =
        continuousRun(history, now)?.second ?: 0L

    /** The unbroken learning streak's start `at`. */
    internal fun continuousRunStart(history: History, now: Long): Long? =
        continuousRun(history, now)?.first

    private fun continuousRun(history: History, now: Long): Pair<Long, Long>? {
        var runStart: Long? = null
        var lastEnd: Long? = null
        var active = 0L
        var openStart: Long? = null
        for (s in history.sessions) {
            when (s.kind) {
                "start", "resume" -> {
                    // A resume at least 5 minutes after the last pause or end starts a new run. A
                    // pause at 10:00 and a resume at 10:04 keep it going; a resume at 10:05 resets
                    // it.
                    if (lastEnd != null && s.at - lastEnd!! >= BREAK_GAP_MS) {
                        runStart = null; active = 0
                    }
                    if (runStart == null) runStart = s.at
                    openStart = s.at
                }
                "pause", "end" -> {
                    // Only pause and end add active time, and a missing activeMs adds 0. Time
                    // since an unclosed start is not counted.
                    active += s.activeMs ?: 0L
                    lastEnd = s.at; openStart = null
                }
            }
        }
        // With no start or resume in the log there is no run, so the active ms is 0.
        val start = runStart ?: return null
        // A still-open run counts for up to 3 hours after its last start.
        if (openStart != null && now - openStart < 3 * StudyTime.HOUR_MS) {
            return start to active
        }
        // A closed run still counts only while its last pause or end is under 5 minutes old.
        if (lastEnd != null && now - lastEnd < BREAK_GAP_MS) return start to active
        return null
    }
}

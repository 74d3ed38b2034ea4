package com.ixdevia.student.spike.learn.engine

import com.ixdevia.student.spike.learn.store.Profile
import java.time.ZoneId
import kotlin.math.max

object Nudges {
    /**
     * Active study time since [profile]'s late-window start (0 when there is none): the `activeMs` of
     * the segments of the continuous run closed by `pause` or `end`, counting only the share that falls
     * inside the window, plus the open session's active time since the window start.
     */
    fun lateActiveMs(
        derived: Derived,
        profile: Profile,
        now: Long,
        zone: ZoneId,
        openSessionActiveMs: Long = 0L,
    ): Long {
        // No late window means 0, even with an open session.
        val from = StudyTime.lateWindowStart(now, zone, profile) ?: return 0L
        val run = Derivation.continuousRunStart(derived.history, now)
        var studied = 0L
        if (run != null) {
            var segStart: Long? = null
            for (e in derived.history.sessions) {
                if (e.at < run) continue
                when (e.kind) {
                    "start", "resume" -> segStart = e.at
                    "pause", "end" -> {
                        // Without a recorded segment start, derive it from the active time.
                        val active = e.activeMs ?: 0L
                        val start = segStart ?: (e.at - active)
                        // Segments straddling the window start count pro rata.
                        studied +=
                            when {
                                // Straddling example: start 100, end 200, window from 150, active
                                // 80 gives 80 * 50 / 100 = 40.
                                e.at <= from -> 0L
                                start >= from -> active
                                else -> active * (e.at - from) / max(1L, e.at - start)
                            }
                        // Cleared so a later pause or end without its own start falls back to its
                        // active time.
                        segStart = null
                    }
                }
            }
        }
        // Open-session time is capped at the time since the window start, never below 0.
        return studied + minOf(openSessionActiveMs, now - from).coerceAtLeast(0L)
    }
}

package com.ixdevia.student.spike.mission

import com.ixdevia.student.spike.learn.engine.SessionRequest

/**
 * The single hero CTA.
 */
sealed interface BoardCta {
    /** A launch into a session of the given kind. */
    data class Start(
        val request: SessionRequest,
        val kind: Kind,
        /** Optional subtext shown under the CTA. */
        val subLabel: String? = null,
    ) : BoardCta

    /** Continue by opening a chapter at an anchor. */
    data class Read(
        val chapterId: String,
        val anchor: String,
        val subLabel: String? = null,
    ) : BoardCta

    /** A wait line with a practice session the user may still start. */
    data class Wait(val line: String, val practice: SessionRequest) : BoardCta

    /** Sealed state: carries no request and no line. */
    data object Sealed : BoardCta

    /** The session launch mode. */
    enum class Kind { Scout, Fill, Mixed, Boss }
}

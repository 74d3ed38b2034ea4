package com.ixdevia.student.spike.session

/**
 * One bottom-tray card: its [tone], the [verdict] headline, the [spoken] text,
 * whether the answer was [right], and an optional evidence [hit].
 */
internal data class TrayUi(
    val tone: TrayTone,
    val verdict: String,
    val spoken: String,
    val right: Boolean,
    val hit: HitUi? = null,
) {
    /** The hit's one-line trace, if there is a hit. */
    val subLine: String?
        get() = hit?.subLine
}

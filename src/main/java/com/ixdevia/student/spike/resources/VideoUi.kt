package com.ixdevia.student.spike.resources

/** UI-facing snapshot of the controller. */
data class VideoUi(
    val playing: Boolean = false,
    val buffering: Boolean = false,
    val posMs: Long = 0,
    val durMs: Long = 0,
    val ended: Boolean = false,
    val error: Int? = null,
    /** True once something is loaded/playing. */
    val started: Boolean = false,
    /** Current playback speed. */
    val speed: Float = 1f,
)

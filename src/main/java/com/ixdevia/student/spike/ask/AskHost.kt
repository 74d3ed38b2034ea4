package com.ixdevia.student.spike.ask

/**
 * What the screen that asks hands to a turn: the answers to keep out of the search ([exclude]),
 * the canonical questions whose answers are already open there ([revealed]) and the video the
 * question came from.
 */
data class AskHost(
    val exclude: Set<String> = emptySet(),
    val revealed: Set<String> = emptySet(),
    val video: VideoAsk? = null,
)

package com.ixdevia.student.spike.ask

import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Instrumented-test seam for the voice flow. Inert in this build: scripts are ignored and [next]
 * always returns null, so the real speech recognizer runs.
 */
object VoiceTestSeam {
    private val script = ConcurrentLinkedQueue<String>()

    @Volatile
    private var on = false

    /** Ignored in this build. */
    fun overrideForTest(words: List<String>) {}

    /** The scripted transcript for this listening session; always null here → use the real recognizer. */
    internal fun next(): String? = null
}

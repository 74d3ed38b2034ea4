package com.ixdevia.student.spike.app

// Measures foreground time. While nothing is playing, time more than two minutes after the last
// interaction is not counted.
class PilotClock {
    private var last: Long? = null
    private var touched = 0L
    var foreground = false
        private set

    fun resume(now: Long) {
        foreground = true
        last = now
        touched = now
    }

    fun interact(now: Long) {
        touched = now
    }

    fun slice(now: Long, playing: Boolean): Long {
        val previous = last ?: now
        last = now
        if (!foreground) return 0L
        // Without playback, time past touched + 120 s is dropped. With touched 0, previous 100_000
        // and now 200_000, the slice counts 20_000, and later slices count 0.
        val usable = if (playing) now else minOf(now, touched + 120_000L)
        // Each slice counts at most 30 seconds.
        return (usable - previous).coerceIn(0L, 30_000L)
    }

    fun pause() {
        foreground = false
        last = null
    }
}

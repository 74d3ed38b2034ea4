package com.ixdevia.student.spike.ask

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Observable voice input state; the recogniser is wired in through [start]
 * and [stop].
 */
class VoiceInput {
    /**
     * Only this module writes it; Compose readers recompose on change.
     */
    var state: VoiceState by mutableStateOf<VoiceState>(VoiceState.Idle)
        internal set

    /** Current input level for the meter. */
    var level: Float by mutableFloatStateOf(0f)
        internal set

    /**
     * No-ops until a recogniser assigns them, so listen and cancel do nothing before then.
     */
    internal var start: () -> Unit = {}
    internal var stop: () -> Unit = {}

    fun listen() {
        start()
    }

    fun cancel() {
        stop()
    }

    val listening: Boolean get() = state == VoiceState.Listening
}

package com.ixdevia.student.spike.reader

import androidx.compose.runtime.DisposableEffectResult

import com.ixdevia.student.spike.ask.VoiceInput

/** Cancels the mic when the header leaves composition. */
class LineVoiceHeaderMicDispose(
    private val mic: VoiceInput,
) : DisposableEffectResult {
    override fun dispose() {
        // Stops the mic from listening once the header is gone.
        mic.cancel()
    }
}

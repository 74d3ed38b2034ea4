package com.ixdevia.student.spike.reader

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.ixdevia.student.spike.ask.AskThreads

/** Clears the on-screen thread on exit if it is still this header's thread. */
class LineVoiceHeaderThreadDispose(
    private val threadId: MutableState<*>,
) : DisposableEffectResult {
    override fun dispose() {
        // Clears only on an id match, so a thread that took the screen after this one stays put.
        if (AskThreads.onScreen.value == threadId.value) AskThreads.onScreen.value = null
    }
}

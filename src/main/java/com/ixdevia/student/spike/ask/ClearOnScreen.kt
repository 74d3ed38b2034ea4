package com.ixdevia.student.spike.ask

import androidx.compose.runtime.DisposableEffectResult

/** On dispose, clears the on-screen thread id, but only while it still points at [tid]. */
class ClearOnScreen(private val tid: String) : DisposableEffectResult {
    override fun dispose() {
        // If another thread has taken the screen since, its id is left in place.
        if (AskThreads.onScreen.value == tid) AskThreads.onScreen.value = null
    }
}

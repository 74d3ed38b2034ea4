/*
 * Describes what the mic chip shows: idle, listening, or failed with the VoiceProblem to explain.
 */
package com.ixdevia.student.spike.ask

/** The mic chip's render state. */
sealed interface VoiceState {
    data object Idle : VoiceState
    data object Listening : VoiceState
    class Failed(val problem: VoiceProblem) : VoiceState {
        override fun toString(): String = "Failed($problem)"
    }
}

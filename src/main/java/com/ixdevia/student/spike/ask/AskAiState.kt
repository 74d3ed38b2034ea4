package com.ixdevia.student.spike.ask

/**
 * Sealed, so a `when` over these states must cover each one.
 */
sealed interface AskAiState {
    data object Idle : AskAiState
    data object Loading : AskAiState

    /**
     * A reply on screen. [logged] marks whether this turn has been recorded;
     * it defaults to false.
     */
    data class Shown(val reply: AskAiReply, val logged: Boolean = false) : AskAiState
    /**
     * Failed turns also track [logged], defaulting to false as in [Shown].
     */
    data class Failed(val kind: AskAiFailure, val retryable: Boolean, val logged: Boolean = false) : AskAiState
}

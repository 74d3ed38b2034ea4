package com.ixdevia.student.spike.learn.engine

/**
 * The contract every session shape implements.
 */
interface SessionDriver {
    /** Open a session from [request]. */
    fun start(request: SessionRequest): Transition

    /** Advance with an input (see [SessionInput]). */
    fun apply(state: SessionState, input: SessionInput): Transition

    /**
     * Continue a session from its current [state].
     */
    fun resume(state: SessionState): Transition
}

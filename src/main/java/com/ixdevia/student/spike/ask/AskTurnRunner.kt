package com.ixdevia.student.spike.ask

/**
 * Runs one turn of a thread and returns its [AskTurnRecord].
 */
interface AskTurnRunner {
    /** Runs turn [turnIndex] of [thread]. */
    suspend fun run(thread: AskThread, turnIndex: Int, host: AskHost): AskTurnRecord
}

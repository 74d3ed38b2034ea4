package com.ixdevia.student.spike.ask

/**
 * Runs one turn of a thread and returns its [AskTurnRecord].
 */
interface AskTurnRunner {
    /**
     * Thread is nullable, so a turn may run with no thread at all.
     */
    suspend fun run(thread: AskThread?, turnIndex: Int, host: AskHost): AskTurnRecord
}

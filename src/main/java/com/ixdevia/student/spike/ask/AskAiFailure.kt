package com.ixdevia.student.spike.ask

/**
 * Why the Ask AI thread could not answer.
 */
enum class AskAiFailure {
    /** The network was unavailable. */
    Offline,
    /** The server did not answer in time. */
    Timeout,
    /** The answering service failed. */
    Provider,
    /** Ask is switched off for the book. */
    BookOff,
    /** Nothing was revealed, so nothing may be asked. */
    NothingAllowed,
    /** The request no longer matches the current state. */
    Stale,
}

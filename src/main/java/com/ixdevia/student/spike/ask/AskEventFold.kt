package com.ixdevia.student.spike.ask

/** The outbox file read back: its events in file order, the ids marked sent and the lines skipped. */
data class AskEventFold(val events: List<AskEvent>, val sent: Set<String>, val skipped: Int) {
    val unsent: List<AskEvent> get() = events.filter { it.id !in sent }
}

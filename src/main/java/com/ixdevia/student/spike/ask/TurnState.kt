package com.ixdevia.student.spike.ask

/** The turn's state and its wire value. */
enum class TurnState(val wire: String) {
    Pending("pending"), Ok("ok"), Error("error"), Stopped("stopped"), Local("local");
    /**
     * Null or unknown wire values return null, never a default state.
     */
    companion object { fun of(s: String?) = entries.firstOrNull { it.wire == s } }
}

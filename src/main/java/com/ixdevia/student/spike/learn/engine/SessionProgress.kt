package com.ixdevia.student.spike.learn.engine

/** Where a session's step sits — the screen's progress number. */
data class SessionProgress(
    val request: SessionRequest,
    val day: String,
    val done: Int,
    val total: Int,
    /** Estimated minutes left. */
    val minutesLeft: Int,
    val ended: Boolean,
    /** The baseline count; defaults to [total]. */
    val planned: Int = total,
    /** Items added beyond the planned count. */
    val inserted: Int = 0,
    /** Optional item count; null when not set. */
    val itemsAfter: Int? = null,
)

package com.ixdevia.student.spike.ask

/**
 * One report block, built from a stored thread turn. It has no field for bubble text,
 * so none can be sent with it.
 */
data class AskLogBlock(
    val install: String,
    val thread: String,
    val turn: Int,
    val turnAt: Long,
    val attempt: Int,
    val key: String,
    val question: String? = null,
    val chip: String? = null,
    val faq: AskFaqRef? = null,
    val app: String,
) {
    // The turn's unique id; not part of the JSON body.
    val turnId: String get() = AskLog.turnId(thread, turn, turnAt)
}

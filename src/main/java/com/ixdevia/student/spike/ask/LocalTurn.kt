package com.ixdevia.student.spike.ask

data class LocalTurn(
    val kind: LocalKind,
    val result: String? = null,
    val item: String? = null,
    val pick: String? = null,
    val key: String? = null,
    val tries: Int = 0,
    val already: Boolean = false,
    val revealed: Boolean = false,
    val value: String? = null,
    val trap: String? = null,
    val checkValue: String? = null,
    val unit: String? = null,
    val hint: String? = null,
    val working: String? = null,
    val final: Boolean = false,
) {
    /**
     * Only the exact string "right" counts; a null or any other result is false.
     */
    val right: Boolean get() = result == "right"

    /** The log entry for this turn — an attempt or a check with its result (null for a prompt or without a result). */
    val entry: AskLocalEntry?
        get() = when (kind) {
            // The log name equals the kind's wire name, and a null result produces no entry.
            LocalKind.Attempt -> result?.let { AskLocalEntry("attempt", it) }
            LocalKind.Check -> result?.let { AskLocalEntry("check", it) }
            LocalKind.Prompt -> null
        }
}

package com.ixdevia.student.spike.ask

/**
 * A stored reply: its kind, answer text, sources and the flags and extras that came with it.
 */
data class StoredReply(
    val kind: ReplyKind,
    val answer: String = "",
    val memo: String? = null,
    val sig: String? = null,
    val origin: String = "book",
    val cites: List<StoredCite> = emptyList(),
    val books: Int = 0,
    val carried: List<String> = emptyList(),
    val chips: List<String> = emptyList(),
    val brief: Boolean = false,
    val analogy: Boolean = false,
    val guard: String? = null,
    val guardItem: String? = null,
    val practice: Boolean = false,
    val check: AskCheck? = null,
    val verdict: String? = null,
    val care: String? = null,
    val historyKept: Int = 0,
    val faq: Boolean = false,
    val drawing: AskDrawing? = null,
    val drawOutcome: String? = null,
    val drawCode: String? = null,
) {
    /**
     * Only ReplyKind.Answered counts as answered. In urgent below, a null or unrecognised care
     * level is urgent too, because only the exact string "mild" exempts a wellbeing reply.
     */
    val answered: Boolean get() = kind == ReplyKind.Answered

    // A wellbeing reply is urgent unless its care level is "mild".
    val urgent: Boolean get() = kind == ReplyKind.Wellbeing && care != "mild"
}

package com.ixdevia.student.spike.ask

/**
 * One question asked on the Ask screen together with what answers it.
 */
data class AskAiTurn(
    val question: String,
    /** Answer text; null while no answer is available. */
    val answer: String? = null,
    val sig: String? = null,
    /** The local entry this turn is showing, or null. */
    val local: AskLocalEntry? = null,
    /** The canonical FAQ this turn's question resolved to, or null when it matched none. */
    val faq: AskFaqRef? = null,
)

package com.ixdevia.student.spike.ask

/**
 * A request together with the sources it was grounded on.
 */
data class AskAiGrounding(
    val request: AskAiRequest,
    val sources: Map<String, AskAiSource>,
    /** The policy revision this was built under; defaults to 0. */
    val policyRevision: Int = 0,
)

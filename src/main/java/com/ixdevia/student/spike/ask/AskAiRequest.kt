package com.ixdevia.student.spike.ask

/**
 * Request body for an Ask-AI question.
 *
 * [topicId] is the only topic identifier carried by the request.
 */
data class AskAiRequest(
    val question: String,
    val releaseId: String,
    val topicId: String?,
    val passages: List<AskAiPassage>,
    val focus: AskAiFocus? = null,
    // Recent conversation turns for follow-up questions; empty = a fresh first turn.
    val history: List<AskAiTurn> = emptyList(),
    // Optional ask scope; absent when not set.
    val scope: String? = null,
    // Optional origin of the ask; absent when not set.
    val origin: String? = null,
    // Items already covered; always present, empty when none.
    val covered: List<AskCoveredItem> = emptyList(),
    // Optional identity of the path that reached this ask.
    val via: String? = null,
    // Optional ask-log payload; absent when the turn is not logged.
    val log: AskLogBlock? = null,
    // Caps this build enforces; absent when not sent.
    val sceneCaps: SceneCaps? = null,
    // Optional video context for the turn.
    val video: VideoAsk? = null
)

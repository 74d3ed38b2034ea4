package com.ixdevia.student.spike.feedback

import org.json.JSONObject

/**
 * What [FeedbackGraph] publishes: the sent and waiting feedback, newest first, the ids with an
 * update not yet seen, whether a send or refresh pass is running, and the last message to show.
 */
data class FeedbackState(
    val items: List<JSONObject> = emptyList(),
    val unreadIds: Set<String> = emptySet(),
    val loading: Boolean = false,
    val message: String? = null,
)

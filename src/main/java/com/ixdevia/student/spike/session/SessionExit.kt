/*
 * The interface is sealed, so a host can match every exit exhaustively. Only OpenAsk carries data,
 * and all of it is nullable; question and threadId default to null.
 */
package com.ixdevia.student.spike.session

/** How the session screen is left, for its host to act on. */
sealed interface SessionExit {
    data object Done : SessionExit
    data object Paused : SessionExit
    data class OpenSeal(val topicId: String) : SessionExit
    data class OpenAsk(
        val topicId: String?,
        val chapterId: String?,
        val anchor: String?,
        val question: String? = null,
        val threadId: String? = null,
    ) : SessionExit
}

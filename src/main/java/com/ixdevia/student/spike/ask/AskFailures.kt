package com.ixdevia.student.spike.ask

/** How a failed turn is shown. */
object AskFailures {
    /** The book's or the question's AI policy refused the ask: a quiet line, nothing to retry. */
    val POLICY_FAILURES = setOf(AskAiFailure.BookOff, AskAiFailure.NothingAllowed)

    data class Problem(val title: String, val body: String?, val retry: Boolean, val offline: Boolean)

    /** The problem card for [failure]; retry is offered only for a [retryable] turn. */
    fun problem(failure: AskAiFailure, retryable: Boolean): Problem = when (failure) {
        AskAiFailure.Offline -> Problem(AskThreadCopy.FAILED_TITLE, AskThreadCopy.FAILED_BODY, retryable, true)
        AskAiFailure.Timeout -> Problem(AskThreadCopy.TIMEOUT_TITLE, AskThreadCopy.TIMEOUT_BODY, retryable, false)
        AskAiFailure.Stale -> Problem(AskThreadCopy.FAILED_TITLE, BookAskAiCopy.AI_UPDATE_BOOK, retryable, false)
        else -> Problem(AskThreadCopy.FAILED_TITLE, AskThreadCopy.FAILED_BODY_LATER, retryable, false)
    }
}

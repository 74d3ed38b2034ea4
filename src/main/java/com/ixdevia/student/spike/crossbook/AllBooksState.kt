package com.ixdevia.student.spike.crossbook

/** Render model for the all-books view of a topic: one state per screen. */
sealed interface AllBooksState {
    data object Loading : AllBooksState

    data object NoContent : AllBooksState

    /** The topic has no mapped section to show. */
    data class NothingMapped(val title: String, val topicId: String) : AllBooksState

    /**
     * Only this state carries the doc and the paper, release and index ids.
     */
    data class Content(
        val title: String,
        val topicId: String,
        val doc: TopicDoc,
        val paperId: String,
        val releaseId: String,
        val indexId: String,
    ) : AllBooksState
}

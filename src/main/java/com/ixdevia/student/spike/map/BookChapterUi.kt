package com.ixdevia.student.spike.map

import com.ixdevia.student.spike.mission.BookTopicRef

/**
 * A book chapter with its topics, grouped under the paper's title.
 */
data class BookChapterUi(
    val chapterId: String,
    val title: String,
    val paperTitle: String,
    val topics: List<BookTopicRef>,
    /** Per-topic read-back, keyed by id. */
    val topicRead: Map<String, Int?> = emptyMap(),
    /** Chapter-level read-back. */
    val read: Int? = null,
) {
    /** No topic in this chapter has a practice loop. */
    val noPractice: Boolean get() = topics.all { it.noLoop }
    /** Number of topics without a practice loop. */
    val noLoopTopics: Int get() = topics.count { it.noLoop }
}

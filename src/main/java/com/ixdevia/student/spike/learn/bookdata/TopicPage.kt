package com.ixdevia.student.spike.learn.bookdata

/**
 * A topic page: its books, the counts of unmapped and unreviewed items,
 * the named sections of entries and the questions.
 */
data class TopicPage(
    val topicId: String,
    val books: List<ChapterKey>,
    val unmappedItems: Int,
    val unreviewedItems: Int,
    /** ordered (section name, entries) */
    val sections: List<Pair<String, List<TopicEntry>>>,
    val questions: List<Pair<String, String?>>,
)

package com.ixdevia.student.spike.map

/** A chapter row from the per-book index, ready to render. */
data class ChapterRowUi(
    val chapterKey: String,
    val number: Int?,
    val title: String,
    val hasBoard: Boolean,
    val topics: Int,
    val closed: Int,
    val total: Int,
    val sealedTopics: Int,
    val notDownloaded: Boolean = false,
    /** Chapter practice read-back. */
    val read: Int? = null,
    /** Number of loop-backed topics. */
    val loopTopics: Int = 0,
) {
    /** A practice chapter has a board, loop-backed topics and a non-zero total. */
    val practice: Boolean get() = hasBoard && loopTopics > 0 && total > 0
}

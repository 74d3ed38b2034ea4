/*
 * Immutable chapter row; read, first and last may be null, and wholeChapter defaults to false.
 */
package com.ixdevia.student.spike.book

data class ChapterRowData(
    val paperId: String, val topicId: String, val order: Int, val title: String,
    val topics: Int, val read: HomeRead?, val first: String?, val last: String?, val wholeChapter: Boolean = false,
)

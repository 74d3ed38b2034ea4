/*
 * Immutable record of one item: kind, line refs, chapter, concept key, optional primary subtopic
 * and confirmation flag.
 */
package com.ixdevia.student.spike.learn.bookdata

data class Item(
    val itemId: String,
    val kind: String,
    val lines: List<LineRef>,
    val chapter: ChapterKey,
    val conceptKey: String,
    val primarySubtopic: String?,
    val confirmed: Boolean,
)

/*
 * Holds a saved place on a book page as immutable data: page and revision, referenced lines, an
 * optional scroll hint, a text hash and timestamps.
 */
package com.ixdevia.student.spike.learn.store

import com.ixdevia.student.spike.learn.bookdata.LineRef

data class SavedAnchor(
    val anchorId: String,
    val kind: String,
    val releaseId: String,
    val bookId: String,
    val editionId: String,
    val pageId: String,
    val pageRevision: Int,
    val lineRefs: List<LineRef>,
    val scrollHint: Int?,
    val textHash: String,
    val note: String?,
    val createdAt: Long,
    val updatedAt: Long,
)

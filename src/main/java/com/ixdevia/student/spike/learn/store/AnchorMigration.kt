package com.ixdevia.student.spike.learn.store

import com.ixdevia.student.spike.learn.bookdata.LineRef

/** The stored outcome of migrating an anchor. */
data class AnchorMigration(
    val status: String,
    val refs: List<LineRef>,
    // migration path (null when none was taken)
    val via: String?,
    val pageRevision: Int?,
    val editionId: String?,
)

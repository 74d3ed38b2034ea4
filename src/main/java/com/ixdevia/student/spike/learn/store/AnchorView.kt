package com.ixdevia.student.spike.learn.store

import com.ixdevia.student.spike.learn.bookdata.LineRef

/** An anchor as the UI consumes it: the stored datum with its resolved status and refs. */
data class AnchorView(
    val anchor: SavedAnchor,
    val status: String,
    val refs: List<LineRef>,
)

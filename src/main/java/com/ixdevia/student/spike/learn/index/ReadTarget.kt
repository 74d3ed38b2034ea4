package com.ixdevia.student.spike.learn.index

import com.ixdevia.student.spike.learn.bookdata.LineRef

/** A single-range read target in a book edition. */
data class ReadTarget(
    val bookId: String, val editionId: String,
    /** The first line of the passage to read. */
    val firstLineRef: LineRef,
)

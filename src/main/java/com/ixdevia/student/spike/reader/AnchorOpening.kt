package com.ixdevia.student.spike.reader

import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.store.AnchorView

/** The result of opening a marked moment. */
data class AnchorOpening(
    val view: AnchorView,
    val pageId: String?,
    val refs: List<LineRef>,
    val banner: AnchorBanner?,
    val toEditionId: String?,
)

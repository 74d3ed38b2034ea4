package com.ixdevia.student.spike.learn.index

/** What was dropped, WITH a reason — never a silent drop. */
data class Excluded(
    val q: QKey,
    val formerCellId: String?,
    val reason: String,
    val detail: String?,
)

package com.ixdevia.student.spike.resources

import com.ixdevia.student.spike.learn.bookdata.LineRef

/** One concrete appearance: where on the book it's discussed + when the student meets it there. */
data class ResSpot(
    val anchor: ResAnchor,
    val refs: List<LineRef>,
    val position: ResPosition,
    /** Optional note kept alongside a spot whose [refs] may be empty. */
    val unresolved: String? = null,
) {
    val lines: Boolean get() = refs.isNotEmpty()
    /**
     * These are the first and last refs: both are null when refs is empty, and the same ref when
     * it holds exactly one.
     */
    val from: LineRef? get() = refs.firstOrNull()
    val to: LineRef? get() = refs.lastOrNull()
    val topicId: String get() = anchor.topicId
    val gate: ResGate? get() = anchor.gate
}

package com.ixdevia.student.spike.learn.engine

/** Per-card review outcome. */
enum class ReviewTag {
    /**
     * Listed first, so its ordinal is 0 and it sorts before Reviewed.
     */
    Unreviewed,
    Reviewed,
}

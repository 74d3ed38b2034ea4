package com.ixdevia.student.spike.learn.engine

/** One celebrated beat. */
data class Milestone(
    val kind: MilestoneKind,
    val at: Long,
    val day: String,
    val topicId: String?,
    val patternId: String?,
    val trapId: String?,
    val xp: Int,
)

package com.ixdevia.student.spike.learn.engine

/** One boss-fight part and its outcome. */
data class BossPartRecord(
    val patternId: String,
    val outcome: Outcome,
    val confidence: Confidence?,
    val followThrough: Boolean,
)

package com.ixdevia.student.spike.learn.engine

import com.ixdevia.student.spike.learn.course.Ring

/** A boss-fight part for display: the Ring it asks, the student's outcome,
 *  and the ring-card JSON to render. */
data class BossPartUi(
    val part: Ring,
    val patternId: String,
    val outcome: String,
    val confidence: Confidence?,
    val cardJson: String,
)

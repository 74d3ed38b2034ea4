package com.ixdevia.student.spike.learn.engine

/** The calibration drill's three confidence buckets plus derived signals. */
data class CalibrationReport(
    val sure: Bucket, val guess: Bucket, val guess4: Bucket,
    /** High conviction but low accuracy. */
    val overconfident: Boolean,
    val underconfident: Boolean,
    val hypercorrections: List<AnswerEvent>,
    val hypercorrectionsV2: List<AnswerV2> = emptyList(),
)

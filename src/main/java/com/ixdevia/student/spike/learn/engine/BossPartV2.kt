package com.ixdevia.student.spike.learn.engine

/** Boss Fight part. */
data class BossPartV2(
    val part: String,
    val selfMark: SelfMark?,
    val confidence: Confidence?,
)

/*
 * Goal readiness: per-topic entries, chapters with content against chapters listed, and optional
 * book readiness.
 */
package com.ixdevia.student.spike.learn.engine

data class ReadinessReport(
    val goal: String,
    val goalFilterVerified: Boolean,
    val topics: List<TopicReadiness>,
    val chaptersWithContent: Int,
    val chaptersListed: Int,
    val book: BookReadiness? = null,
)

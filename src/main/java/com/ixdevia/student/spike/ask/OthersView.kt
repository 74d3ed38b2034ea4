package com.ixdevia.student.spike.ask

/**
 * What the others-asked caption and chips render.
 */
data class OthersView(
    val head: String,
    val sub: String,
    val n: Int,
    val faqs: List<InsightFaq>,
    val recent: List<InsightRecent>,
)

package com.ixdevia.student.spike.learn.bookdata

// One canonical question and the occurrences grouped under it.
data class CanonicalQuestion(
    val canonicalQuestionId: String,
    val occurrenceIds: List<String>,
    val agreement: String,
    val variantOf: String?,
    val active: Boolean,
    val replacedBy: List<String>,
)

package com.ixdevia.student.spike.feedback

data class FeedbackDraft(
    val token: String,
    val kind: String = "problem",
    val text: String = "",
)

package com.ixdevia.student.spike.learn.bookdata

/** One concept in a topic page section: its primary item and the items that repeat it. */
data class TopicEntry(
    val conceptKey: String,
    val primary: String,
    val alsoIn: List<String>,
    val onlyInBook: Boolean,
)

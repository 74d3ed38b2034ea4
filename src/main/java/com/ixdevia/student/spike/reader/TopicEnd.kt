package com.ixdevia.student.spike.reader

/** Everything the topic-end screen needs. */
data class TopicEnd(
    val span: TopicSpan,
    val doc: TopicEndDoc,
    /** The next topic, or `null` when there is none. */
    val next: NextTopic?,
)

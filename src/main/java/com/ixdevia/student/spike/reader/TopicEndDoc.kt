package com.ixdevia.student.spike.reader

data class TopicEndDoc(
    val topicId: String,
    val afterKey: String,
    val title: String,
    val questions: Int,
    /** The next line, or `null` when there is none. */
    val next: String?,
    /** What kind of end this topic gets: CHECK when it has questions,
     *  otherwise SOON. */
    val kind: TopicEndKind =
        when {
            /**
             * Zero or negative counts give SOON; passing kind explicitly skips this default.
             */
            questions > 0 -> TopicEndKind.CHECK
            else -> TopicEndKind.SOON
        },
)

package com.ixdevia.student.spike.reader

import com.ixdevia.student.spike.learn.bookdata.LineRef

/** The next topic and the line it starts at. */
data class NextTopic(
    val topicId: String,
    val label: String,
    val at: LineRef,
)

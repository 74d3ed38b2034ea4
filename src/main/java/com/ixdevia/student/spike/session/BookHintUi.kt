package com.ixdevia.student.spike.session

/** One rung of the hint ladder as the screen shows it. */
data class BookHintUi(
    val step: Int,
    /** subtopic | item | anything else. */
    val kind: String,
    /** The escalating text. */
    val text: String,
    /** Plain-words description of where in the bookset it should send the student, if anywhere. */
    val place: String? = null,
    /** The line the hint points at, if any. */
    val lineRef: String? = null,
    val bookId: String? = null,
)

package com.ixdevia.student.spike.learn.engine

import com.ixdevia.student.spike.learn.course.Ring

/** One part as the runner renders it. */
data class CqPartUi(
    val part: Ring,
    val marks: Int,
    val prompt: String,
)

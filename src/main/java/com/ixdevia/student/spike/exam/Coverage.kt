package com.ixdevia.student.spike.exam

/**
 * Syllabus coverage counts: how many chapters are started, closed and in repair,
 * out of the total.
 **/
data class Coverage(
    val started: Int,
    val closed: Int,
    val total: Int,
    val repair: Int = 0,
)

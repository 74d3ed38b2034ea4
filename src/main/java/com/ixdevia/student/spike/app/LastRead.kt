package com.ixdevia.student.spike.app

/** The last-read chapter. */
data class LastRead(val chapterId: String, val title: String, val pageLabel: String)

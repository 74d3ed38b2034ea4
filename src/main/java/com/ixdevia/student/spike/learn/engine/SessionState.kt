package com.ixdevia.student.spike.learn.engine

/** One session's state as a JSON blob. */
data class SessionState(val json: String)

package com.ixdevia.student.spike.ask

/** A verified FAQ record by its id and version. */
data class AskFaqRef(val id: String, val version: Int)

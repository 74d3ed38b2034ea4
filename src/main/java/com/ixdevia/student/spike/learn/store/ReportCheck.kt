package com.ixdevia.student.spike.learn.store

/** Result of a report check. */
data class ReportCheck(val ok: Boolean, val code: String, val where: String)

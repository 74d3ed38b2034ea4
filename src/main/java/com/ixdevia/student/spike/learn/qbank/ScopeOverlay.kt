package com.ixdevia.student.spike.learn.qbank

/** Scope overlay for one exam year: a default status plus per-key status entries. */
data class ScopeOverlay(val examId: String, val examYear: Int, val defaultStatus: String, val entries: Map<String, String>)

package com.ixdevia.student.spike.learn.config

/** One finding: a code, where it applies, its severity and an optional detail. */
data class ConfigFinding(val code: String, val where: String, val severity: String = "error", val detail: String? = null)

package com.ixdevia.student.spike.delivery

// ── Install outcomes (the user-visible error classes) ───────────────

class InstallException(
    val failure: InstallFailure,
    val code: String? = null,
    cause: Throwable? = null,
) : Exception("${failure.name}${code?.let { ": $it" } ?: ""}", cause)

package com.ixdevia.student.spike.session

/** One help entry: its kind, label, tag and an optional sub line. */
data class HelpItem(
    val kind: HelpKind,
    val label: String,
    val tag: String,
    val sub: String? = null,
)

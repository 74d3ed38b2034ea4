package com.ixdevia.student.spike.session

/** The three session-summary rows: known / can / tomorrow. */
internal enum class SummaryRowKind { Known, Can, Tomorrow }

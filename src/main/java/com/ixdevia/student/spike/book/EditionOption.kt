package com.ixdevia.student.spike.book

/** One edition in the reader's switching affordance; [current] marks the one in use. */
data class EditionOption(val editionId: String, val label: String, val current: Boolean)

package com.ixdevia.student.spike.learn.qbank

/** A reference page's printed label for the home copy sheet. */
data class ReferenceRow(val bookId: String, val pageId: String, val printedLabel: String)

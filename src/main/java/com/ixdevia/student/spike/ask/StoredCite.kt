package com.ixdevia.student.spike.ask

/** One source chip of a stored reply; [bookId] is optional. */
data class StoredCite(val id: String, val anchor: String, val label: String, val bookId: String?)

package com.ixdevia.student.spike.mission

/** A book and one of its editions. */
data class MapEdition(val bookId: String, val editionId: String)

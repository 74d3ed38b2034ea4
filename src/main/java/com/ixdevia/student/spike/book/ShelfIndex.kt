package com.ixdevia.student.spike.book

/**
 * A user's current shelf: its papers, plus whether a pass is still building it.
 */
data class ShelfIndex(
    val papers: List<PaperIndex>,
    /** Set while a pass is still building the index, so [empty] isn't read as "nothing local yet"
     * when papers are coming. */
    val pending: Boolean = false,
) {
    /** True when the index holds no papers. */
    val empty: Boolean get() = papers.isEmpty()

    /**
     * EMPTY and PENDING both have no papers, and only pending tells them apart, so check it before
     * reading empty.
     */
    companion object {
        val EMPTY = ShelfIndex(emptyList())
        val PENDING = ShelfIndex(emptyList(), pending = true)
    }
}

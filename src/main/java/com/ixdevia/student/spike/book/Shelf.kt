package com.ixdevia.student.spike.book

/**
 * The shelf as the app reads it: its subjects, each with its papers.
 *
 * [empty] is true when there are no subjects.
 */
data class Shelf(val subjects: List<ShelfSubject>) {
    /**
     * A shelf whose subjects all have no papers is not empty. papers is rebuilt on every read, so
     * paper() flattens the shelf on each call.
     */
    val empty: Boolean get() = subjects.isEmpty()

    /** All papers across every subject, in shelf order. */
    val papers: List<ShelfPaper> get() = subjects.flatMap { it.papers }

    /** The shelf paper with this id, or null when the shelf has no such paper. */
    fun paper(paperId: String): ShelfPaper? = papers.firstOrNull { it.paperId == paperId }
}

package com.ixdevia.student.spike.delivery

/**
 * The install order: paper-core first, then learn indexes, maps, configs and
 * overlays, then all other parts grouped by book (in order of first appearance),
 * within a book chapter → paper lines → concept lines. Ties keep manifest order,
 * so the sort is deterministic for identical inputs.
 */
object DownloadOrder {
    /**
     * Kinds missing here rank 5, after every listed kind.
     */
    private val RANK = mapOf(
        PartKind.PAPER_CORE to 0,
        PartKind.LEARN_INDEX to 1,
        PartKind.MAPS to 2,
        PartKind.CONFIG to 3,
        PartKind.STUDENT_OVERLAY to 4,
    )
    /**
     * Kinds missing here get -1, so within a book they precede chapters.
     */
    private val BOOK_RANK = mapOf(
        PartKind.BOOK_CHAPTER to 0,
        PartKind.PAPER_LINES to 1,
        PartKind.CONCEPT_LINES to 2,
    )

    fun sort(entries: List<CatalogueEntry>): List<CatalogueEntry> {
        // First-seen position of each bookId; entries without one are skipped.
        val bookOrder = mutableMapOf<String, Int>()
        entries.forEach { entry ->
            entry.identity.bookId?.let { bookOrder.putIfAbsent(it, bookOrder.size) }
        }
        // The final index tie-break keeps manifest order for otherwise equal entries.
        return entries.withIndex().sortedWith(
            compareBy<IndexedValue<CatalogueEntry>>(
                { RANK[it.value.kind] ?: 5 },
            ) /* book-keyed entries group by book, in order of first appearance */ .thenComparator { a, b ->
                val ba = a.value.identity.bookId?.let { bookOrder[it] } ?: -1
                // -1 puts book-less entries ahead of book entries of the same rank.
                val bb = b.value.identity.bookId?.let { bookOrder[it] } ?: -1
                if (ba != bb) ba - bb else 0
            }.thenBy { BOOK_RANK[it.value.kind] ?: -1 }
                .thenBy { it.index },
        ).map { it.value }
    }
}

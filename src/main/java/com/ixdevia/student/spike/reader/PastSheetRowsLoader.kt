package com.ixdevia.student.spike.reader

import kotlinx.coroutines.CoroutineScope

/** Reads a passage's past exam rows from the shelf. */
internal class PastSheetRowsLoader(
    private val shelf: BookShelf,
    private val itemIds: List<String>,
) : suspend (CoroutineScope) -> List<PastRow> {

    /**
     * An empty result means either no past rows or a failed read, and callers cannot tell these
     * apart.
     */
    override suspend fun invoke(scope: CoroutineScope): List<PastRow> {
        // A failed read degrades to an empty list instead of an error.
        return runCatching { BookPassage.pastRows(shelf, itemIds) }.getOrDefault(emptyList())
    }
}

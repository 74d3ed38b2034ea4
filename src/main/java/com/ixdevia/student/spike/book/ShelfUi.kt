package com.ixdevia.student.spike.book

/** What the shelf screen should show. */
sealed interface ShelfUi {
    /**
     * None of these three states carries data; only Ready holds a shelf to render.
     */
    data object Loading : ShelfUi

    /**
     * Holds no shelf, unlike Ready, which carries its own connection state.
     */
    data object Offline : ShelfUi

    data object NoContent : ShelfUi

    /**
     * A shelf to render.
     * @param refreshing a refresh is in flight.
     * @param rejected the last request was rejected.
     * @param syncedAt the time of the last sync, or null.
     */
    data class Ready(
        val shelf: Shelf,
        val connection: ShelfConnection,
        val refreshing: Boolean,
        val rejected: Boolean,
        val syncedAt: Long?,
        val index: ShelfIndex = ShelfIndex.EMPTY,
    ) : ShelfUi
}

package com.ixdevia.student.spike.book

/**
 * App-level actions handed through as one object rather than as loose callbacks.
 * Defaults are inert no-ops.
 */
class ShelfActions(
    val openLine: (lineRef: String, bookId: String?, editionId: String?) -> Unit = { _, _, _ -> },
    val openSettings: () -> Unit = {},
)

/*
 * Tracks one catalogue entry's part state and done count; bytes is read from the entry.
 */
package com.ixdevia.student.spike.book

import com.ixdevia.student.spike.delivery.CatalogueEntry

data class PartProgress(
    val entry: CatalogueEntry,
    val state: PartState,
    val done: Long = 0L,
) {
    val bytes: Long get() = entry.bytes
}

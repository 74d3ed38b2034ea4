package com.ixdevia.student.spike.delivery

/** The classification of one catalogue entry: its position, id, verdict code,
 *  where it applies, and the entry itself when known. */
data class EntryVerdict(
    val index: Int,
    val entryId: String?,
    val code: String,
    val where: String,
    val entry: CatalogueEntry?,
)

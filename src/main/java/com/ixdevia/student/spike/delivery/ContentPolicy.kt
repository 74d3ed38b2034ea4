package com.ixdevia.student.spike.delivery

import com.ixdevia.student.spike.learn.bookdata.ContentContract

// All catalogue visibility and offerability decisions go through this policy.
internal data class ContentPolicy(
    val channels: Set<String>,
    val knownRequires: Set<String>,
    // Papers hidden from the catalogue and reported as WITHDRAWN, whatever
    // status their entries carry.
    val retiredPaperIds: Set<String> = emptySet(),
) {
    // Projection of the catalogue without retired papers; a subject is dropped
    // only when no remaining paper still refers to it.
    fun visible(catalogue: CatalogueV2): CatalogueV2 {
        // With nothing retired, the same catalogue instance is returned unchanged.
        if (retiredPaperIds.isEmpty()) return catalogue
        val display = catalogue.display
        // Subjects of retired papers. With papers (p1,s1) and (p2,s1) and only p1 retired, s1
        // stays because live p2 still refers to it.
        val retiredSubjects = display.papers.filter { it.first in retiredPaperIds }.map { it.second }.toSet()
        val livePaperIds = (display.papers.map { it.first }.toSet()) - retiredPaperIds
        val liveSubjects = display.papers.filter { it.first in livePaperIds }.map { it.second }.toSet()
        return catalogue.copy(
            display = display.copy(
                subjects = display.subjects.filterNot { it.first in retiredSubjects && it.first !in liveSubjects },
                papers = display.papers.filterNot { it.first in retiredPaperIds },
                books = display.books.filterNot { it.paperId in retiredPaperIds },
                chapters = display.chapters.filterNot { it.paperId in retiredPaperIds },
            ),
            entries = catalogue.entries.filterNot { it.identity.paperId in retiredPaperIds },
        )
    }

    /**
     * Order matters: a retired paper reports WITHDRAWN even when its channel or requirements would
     * also be rejected.
     */
    fun verdict(entry: CatalogueEntry): String = when {
        entry.identity.paperId in retiredPaperIds -> "WITHDRAWN"
        // Entries the producer marked as withdrawn are never offered.
        entry.status == "withdrawn" -> "WITHDRAWN"
        entry.channel !in channels -> "CHANNEL_REJECTED"
        // One unknown requirement rejects the entry; an empty requires list passes.
        entry.requires.any { it !in knownRequires } -> "REQUIRES_UNKNOWN"
        else -> "OK"
    }

    /**
     * Filters by verdict only and does not apply visible, so display data is untouched.
     */
    fun listed(catalogue: CatalogueV2): List<CatalogueEntry> =
        catalogue.entries.filter { verdict(it) == "OK" }

    companion object {
        // The student policy retires no papers.
        val STUDENT = ContentPolicy(
            channels = ContentContract.CHANNELS,
            knownRequires = ContentContract.KNOWN_REQUIRES,
        )
    }
}

package com.ixdevia.student.spike.onboarding

import com.ixdevia.student.spike.book.Shelf
import com.ixdevia.student.spike.book.ShelfBook
import com.ixdevia.student.spike.book.ShelfPaper
import com.ixdevia.student.spike.book.ShelfSubject
import com.ixdevia.student.spike.learn.bookdata.MyBook

/**
 * Pure logic behind first-run onboarding: the subject default and the which-book-per-paper
 * defaults.
 *
 * A pick is a `paperId → bookId` map. Each finished pick becomes one [Pick] via [finishPlan].
 */
object OnboardingRules {

    /**
     * Default the subject set from [shelf]: subjects the student already owns a book in per
     * [myBooks], else every subject on the shelf.
     */
    fun defaultSubjects(shelf: Shelf, myBooks: List<MyBook>): Set<String> {
        val ownedPaperIds = myBooks.map { it.paperId }.toSet()
        val fromOwned = shelf.subjects
            .filter { subject -> subject.papers.any { it.paperId in ownedPaperIds } }
            .map { it.subjectId }
            .toSet()
        // Falls back to every subject when nothing owned matches, so an empty myBooks still gets a
        // full default. An empty shelf yields an empty set.
        return if (fromOwned.isEmpty()) shelf.subjects.map { it.subjectId }.toSet() else fromOwned
    }

    /** Every (paper, book) offered for the chosen [subjects]. */
    fun booksFor(shelf: Shelf, subjects: Set<String>): List<Pair<ShelfPaper, ShelfBook>> =
        shelf.subjects
            .filter { it.subjectId in subjects }
            .flatMap { subject -> subject.papers.flatMap { paper -> paper.books.map { paper to it } } }

    /**
     * Default pick per paper: each book in [myBooks] that the shelf still lists under its paper
     * is pre-selected for that paper.
     */
    fun defaultPicks(
        shelf: Shelf,
        myBooks: List<MyBook>,
    ): Map<String, String> {
        val picks = mutableMapOf<String, String>()
        for (book in myBooks) {
            // Owned books whose paper is no longer on the shelf are skipped.
            val paper = shelf.paper(book.paperId) ?: continue
            // If several owned books share a paper, the last one in myBooks wins.
            if (paper.book(book.bookId) != null) picks[book.paperId] = book.bookId
        }
        return picks
    }

    /** [picks] with [paperId] set to [bookId]. */
    fun pick(
        picks: Map<String, String>,
        paperId: String,
        bookId: String,
    ): Map<String, String> = picks + (paperId to bookId)

    /**
     * Keep only the [picks] for papers of the chosen [subjects], so a book chosen for a
     * subject the student later deselects is dropped.
     */
    fun visiblePicks(
        shelf: Shelf,
        picks: Map<String, String>,
        subjects: Set<String>,
    ): Map<String, String> {
        val visiblePaperIds = shelf.subjects
            .filter { it.subjectId in subjects }
            .flatMap { it.papers.map { paper -> paper.paperId } }
            .toSet()
        return picks.filterKeys { it in visiblePaperIds }
    }

    /** A chosen book to materialise: its paper and book, the edition to fetch when the book
     *  offers a choice, and whether it has to be downloaded. */
    data class Pick(
        val paperId: String,
        val bookId: String,
        val editionId: String?,
        val download: Boolean,
    )

    /**
     * The materialisation plan behind [picks] over the chosen [subjects]: one [Pick] per paper
     * with a chosen book that the paper still lists. A book is marked for download when it is
     * listed but not yet on the phone.
     */
    fun finishPlan(
        shelf: Shelf,
        picks: Map<String, String>,
        subjects: Set<String>,
    ): List<Pick> {
        val papers = shelf.subjects
            .filter { it.subjectId in subjects }
            .flatMap { it.papers }
        /**
         * Output follows shelf order, not pick order, and holds at most one Pick per paper. Picks
         * for papers outside the chosen subjects are never reached.
         */
        return papers.mapNotNull { paper ->
            val bookId = picks[paper.paperId] ?: return@mapNotNull null
            // A pick whose book the paper no longer lists is dropped quietly rather than failing.
            val book = paper.book(bookId) ?: return@mapNotNull null
            // The edition is only set when the book offers a choice, otherwise null. A listed book
            // already on the phone still yields a Pick, just with download false.
            Pick(
                paperId = paper.paperId,
                bookId = book.bookId,
                editionId = book.downloadEditionId.takeIf { book.chooser },
                download = !book.onPhone && book.listed,
            )
        }
    }
}

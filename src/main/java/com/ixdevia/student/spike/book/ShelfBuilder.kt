/*
 * Turns display data plus install, download and failure state into a shelf model of subjects,
 * papers and books. build walks each subject's papers, and paper derives per-book rows, chapters,
 * byte totals and status from DownloadPlanner's target release, installed release, plans and
 * chosen edition. status ranks an active run, then install and release state, to pick a
 * PaperStatus. When no catalogue display exists, displayFromPapers assembles a DisplayBlock from
 * loaded papers, using claimAuthor to keep author ids unambiguous. Only local collections are
 * mutated; ShelfInput is only read.
 */
package com.ixdevia.student.spike.book

import com.ixdevia.student.spike.delivery.CatalogueV2
import com.ixdevia.student.spike.delivery.DisplayBlock
import com.ixdevia.student.spike.delivery.DisplayBook
import com.ixdevia.student.spike.delivery.PartKind
import com.ixdevia.student.spike.learn.bookdata.ChapterKey
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.course.ChapterStub

/** Derives the shelf to paint. Pure. */
object ShelfBuilder {

    /**
     * Subjects keep the order of d.subjects, and each paper triple is (paperId, subjectId, name),
     * matched on its second element.
     */
    internal fun build(input: ShelfInput): Shelf {
        val d = input.display
        val subjects = d.subjects.mapNotNull { (sid, sname) ->
            val papers = d.papers
                .filter { it.second == sid }
                .map { paper(input, it.first, sid, it.third, sname) }
            // A subject with no papers is dropped rather than shown empty.
            if (papers.isEmpty()) null else ShelfSubject(sid, sname, papers)
        }
        return Shelf(subjects)
    }

    private fun paper(
        input: ShelfInput,
        paperId: String,
        subjectId: String,
        name: String,
        subjectName: String,
    ): ShelfPaper {
        val d = input.display
        // Only this paper's catalogue entries, used below to find the book entries of the target
        // release.
        val catalogue = input.listed.filter { it.identity.paperId == paperId }
        val target = DownloadPlanner.target(input.listed, paperId)
        val installedRelease = DownloadPlanner.installedRelease(input.installed, paperId)
        val mine = input.myBooks.firstOrNull { it.paperId == paperId }
        // Book entries at the target release; they decide the listed flag and feed the chosen
        // edition.
        val latest = catalogue.filter { it.releaseId == target && it.identity.bookId != null }

        val paperBooks = d.books.filter { it.paperId == paperId }
        // distinct keeps first-seen order; a book can have several rows, one per edition.
        val bookIds = paperBooks.map { it.bookId }.distinct()
        val books = bookIds.map { bid ->
            val rows = paperBooks.filter { it.bookId == bid }
            // first() cannot fail, since every bid came from paperBooks.
            val first = rows.first()

            // A missing edition or chapter id becomes an empty string, so distinct merges such
            // chapters into one key.
            val chapters = input.installed
                .filter {
                    it.entry.kind == PartKind.BOOK_CHAPTER &&
                        it.entry.identity.paperId == paperId &&
                        it.entry.identity.bookId == bid
                }
                .map {
                    ChapterKey(
                        bid, it.entry.identity.editionId ?: "", it.entry.identity.bookChapterId ?: "",
                    )
                }
                .distinct()

            // The removed notice shows only when nothing of the book is installed, one of its
            // chapters was deleted, and the whole paper was not deleted.
            val notice = chapters.isEmpty() &&
                input.state.deletedChapters.any { it.bookId == bid } &&
                paperId !in input.state.deletedPapers

            // A paper whose installed release differs from the target plans nothing per book.
            val plan = when {
                installedRelease != null && installedRelease != target -> emptyList()
                else -> DownloadPlanner.plan(
                    paperId, input.listed, input.installed, input.state, input.myBooks,
                    input.extras, excludeRemoved = false, onlyBook = bid,
                    configs = input.configs,
                )
            }

            // When no edition is chosen, the cover falls back to the edition of the book's first
            // row.
            val currentEdition = DownloadPlanner.chosenEdition(bid, latest, mine, input.extras)

            // The sortedBy after this map is stable, so the user's own book moves first and the
            // others keep catalogue order.
            ShelfBook(
                bookId = bid,
                title = first.title,
                authorIds = first.authorIds,
                authors = first.authorIds.mapNotNull { d.authors[it] },
                editions = editionOptions(bid, rows, input.extras),
                mine = mine?.bookId == bid,
                downloadEditionId = currentEdition,
                installed = chapters,
                removed = notice,
                listed = latest.any { it.identity.bookId == bid },
                bytesToGet = plan.sumOf { it.bytes },
                cover = input.extras.cover(bid, currentEdition ?: first.editionId),
            )
        }.sortedBy { if (it.mine) 0 else 1 }

        // Only this paper's chapters, ordered by their order field.
        val chapters = d.chapters
            .filter { it.paperId == paperId }
            .sortedBy { it.order }
            .map { ShelfChapter(it.topicId, it.order, it.title, it.hasContent) }

        // Total bytes still to download for the paper.
        val planned = when {
            // Unlike the per-book plans, this plan has no onlyBook, so it covers the whole paper;
            // during a pending update it is empty and allBytes is zero.
            installedRelease != null && installedRelease != target -> emptyList()
            else -> DownloadPlanner.plan(
                paperId, input.listed, input.installed, input.state, input.myBooks,
                input.extras, excludeRemoved = false,
                configs = input.configs,
            )
        }

        // Installed bytes count every installed part of the paper except configuration parts.
        val installed = input.installed
            .filter { it.entry.identity.paperId == paperId && it.entry.kind != PartKind.CONFIG }
            .sumOf { it.entry.bytes }

        return ShelfPaper(
            paperId = paperId,
            subjectId = subjectId,
            subjectName = subjectName,
            name = name,
            books = books,
            chapters = chapters,
            status = status(input, paperId, target, installedRelease),
            failure = input.failures[paperId],
            installedRelease = installedRelease,
            targetRelease = target,
            allBytes = planned.sumOf { it.bytes },
            installedBytes = installed,
        )
    }

    /**
     * The paper's status, checked in priority order. Pure.
     */
    internal fun status(
        input: ShelfInput,
        paperId: String,
        target: String?,
        installedRelease: String?,
    ): PaperStatus {
        // An active run overrides every other status.
        input.runs[paperId]?.let { return PaperStatus.Downloading(it) }
        // Ids of blocked books; a paper without an entry blocks nothing.
        val blocked = input.blocked[paperId].orEmpty()

        // Parts of blocked books are left out.
        val plan = DownloadPlanner.plan(
            paperId, input.listed, input.installed, input.state, input.myBooks,
            input.extras, excludeRemoved = installedRelease != null,
            configs = input.configs, phoneBooksOnly = installedRelease != null,
        ).filter { it.identity.bookId == null || it.identity.bookId !in blocked }

        // Example: an installed paper whose target equals its installed release and whose plan
        // holds one 5000-byte chapter gives Incomplete(5000).
        val bytes = plan.sumOf { it.bytes }
        return when {
            // Nothing installed.
            installedRelease == null -> if (plan.isEmpty()) PaperStatus.Unavailable
                                        else PaperStatus.Available(bytes)
            // Installed, no release listed.
            target == null -> PaperStatus.Installed
            // The bytes here come from the upgrade plan, while ShelfPaper.allBytes is zero in
            // this case.
            target != installedRelease -> PaperStatus.UpdateAvailable(bytes)
            // Installed, but a part other than configuration is still planned.
            plan.any { it.kind != PartKind.CONFIG } -> PaperStatus.Incomplete(bytes)
            else -> PaperStatus.Installed
        }
    }

    /**
     * Labels come from the edition's current flag: a lone edition gets the single-edition label, a
     * uniquely current or uniquely non-current one gets its fixed label, and the rest are
     * numbered.
     */
    fun editionOptions(
        bookId: String,
        rows: List<DisplayBook>,
        extras: DisplayExtras,
    ): List<EditionOption> {
        val editions = rows.map { it.editionId }.distinct()
        // Example: editions [A, B, C] where only A is current give A the current label and B, C
        // numbers 2 and 3, from the index before sorting.
        return editions.mapIndexed { i, eid ->
            val current = extras.current(bookId, eid)
            val label = when {
                editions.size == 1 -> "একটি সংস্করণ"
                current == true && editions.count { e -> extras.current(bookId, e) == true } == 1 -> "চলতি সংস্করণ"
                current == false && editions.count { e -> extras.current(bookId, e) == false } == 1 -> "আগের সংস্করণ"
                else -> ShelfCopy.editionNumber(i + 1)
            }
            EditionOption(eid, label, current == true)
        }.sortedBy { if (it.current) 0 else 1 }
    }

    /**
     * Build a [DisplayBlock] inline from decoded [LoadedPaper] list.
     * An author id already claimed with a different name is prefixed with its paper id.
     */
    fun displayFromPapers(papers: List<LoadedPaper>): DisplayBlock {
        // No papers yields the shared empty block rather than one built from empty lists.
        if (papers.isEmpty()) return DisplayBlock.EMPTY
        // LinkedHashMap with putIfAbsent keeps subjects in first-seen order, and a repeated
        // subject id keeps its first name.
        val subjects   = LinkedHashMap<String, String>()
        val paperRows  = mutableListOf<Triple<String, String, String>>()
        val books      = mutableListOf<DisplayBook>()
        val authors    = mutableMapOf<String, String>()
        val chapters   = mutableListOf<ChapterStub>()

        papers.forEach { lp ->
            val p = lp.paper
            subjects.putIfAbsent(p.topicMap.subjectId, p.topicMap.subjectName)
            paperRows += Triple(p.topicMap.paperId, p.topicMap.subjectId, p.topicMap.paperName)

            // Books go in rank order; the current edition is preferred, then the first, and a book
            // with no editions is skipped.
            p.books.values.sortedBy { it.rank }.forEach { bk ->
                val ed = bk.editions.firstOrNull { e -> e.current }
                    ?: bk.editions.firstOrNull() ?: return@forEach
                val rowAuthorIds = bk.authorIds.map { authorId ->
                    claimAuthor(authors, p.topicMap.paperId, authorId, p.vocab.name("author", authorId))
                }
                books += DisplayBook(
                    bookId   = bk.bookId,
                    editionId = ed.editionId,
                    title    = bk.title,
                    authorIds = rowAuthorIds,
                    paperId  = p.topicMap.paperId,
                )
            }
            // Only top-level topics become chapter stubs, each marked as having content.
            p.topicMap.children(parent = null).forEach { chapter ->
                chapters += ChapterStub(
                    paperId = p.topicMap.paperId,
                    topicId = chapter.topicId,
                    order = chapter.order,
                    title = chapter.titleBn,
                    hasContent = true,
                )
            }
        }
        return DisplayBlock(subjects.toList(), paperRows, books, authors, chapters)
    }

    /** Prefer the published catalogue's display block; fall back to the given papers. */
    fun displayForShelf(catalogue: CatalogueV2?, papers: List<LoadedPaper>): DisplayBlock =
        catalogue?.display ?: displayFromPapers(papers)

    /**
     * Example: author a1 first named X stays a1; if paper P2 then names a1 as Y, the id returned
     * is P2/a1 and Y is stored under it. A null name returns the id unrecorded, so the author
     * lookup in paper drops it.
     */
    private fun claimAuthor(
        authors: MutableMap<String, String>,
        paperId: String,
        authorId: String,
        name: String?,
    ): String {
        if (name == null) return authorId
        val existing = authors[authorId] ?: return authorId.also { authors[it] = name }
        if (existing == name) return authorId
        return "$paperId/$authorId".also { authors.putIfAbsent(it, name) }
    }
}

package com.ixdevia.student.spike.reader

import com.ixdevia.student.spike.learn.bookdata.Line
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.MyBook
import com.ixdevia.student.spike.learn.bookdata.Occurrence
import com.ixdevia.student.spike.learn.bookdata.SearchKey
import com.ixdevia.student.spike.learn.text.bnDigits

/**
 * Book search over normalized text. A pure index over the shelf's papers: it
 * derives search entries itself from each paper's lines and bank.
 *
 * A book's text enters the index only if its rights exist, its textDisplay is
 * not "reference-only" and its rights window has not expired. For each paper:
 *  - READ HITS: each non-blank, non-answer-key line that no bank answer
 *    references.
 *  - QUESTION HITS: bank occurrences grouped by canonicalQuestionId to ONE
 *    entry per logical question, taken from the first copy (in book order)
 *    whose book allows full cross-book display.
 *
 * Results are ranked by book order, then book, page sequence, page and line.
 */
class BookSearch(
    private val shelf: BookShelf,
    private val today: String,
    private val myBooks: List<MyBook> = emptyList(),
) {
    private companion object {
        /**
         * Preview length in characters, passed to BookText.clip.
         */
        const val TEXT_CHARS = 140
    }

    private class Entry(
        val ref: LineRef,
        val bookId: String,
        val pageId: String,
        val label: String,
        val key: String,
        /** the lines the row shows: the line itself for a read hit, the stem
         *  (else stimulus) lines for a question. */
        val lines: List<Line>,
        val bookOrder: Int,
        val sequence: Int,
        val lineOrder: Int,
        val question: Boolean,
        val number: String?,
    )

    /**
     * Built on first access and then reused. A query with no tokens returns before touching it, so
     * it never triggers the build.
     */
    private val entries: List<Entry> by lazy { build() }

    private fun build(): List<Entry> {
        // a book's text is indexable only with rights that are not
        // reference-only and not expired as of [today]
        fun textOk(bookId: String): Boolean {
            val rights = shelf.rights(bookId) ?: return false
            return rights.textDisplay != "reference-only" && !BookShelf.expired(rights, today)
        }

        // Books absent from the shelf's ordering get Int.MAX_VALUE, so they rank after every
        // ordered book.
        val byRef = shelf.books(myBooks).mapIndexed { i, b -> b.book.bookId to i }.toMap()
        val out = mutableListOf<Entry>()
        // lines referenced as answers by any paper's bank are never read hits
        val answerLines: MutableSet<LineRef> =
            HashSet<LineRef>().apply {
                // The answer set is built from every paper's bank before any read hit is indexed.
                // A line that serves as an answer in any paper is therefore excluded everywhere.
                shelf.papers.forEach { loaded ->
                    loaded.paper.bank.occurrences.values
                        .forEach { occ -> addAll(BookShelf.answerRefs(occ)) }
                }
            }
        // A page stub listed by several papers is indexed once, from the first paper in shelf
        // order that lists it.
        val seenPages = HashSet<String>()
        shelf.papers.forEach { loaded ->
            loaded.paper.stubs.values.forEach { stub ->
                if (!seenPages.add(stub.pageId) || !textOk(stub.bookId)) return@forEach
                val page = loaded.paper.lines.page(stub.pageId) ?: return@forEach
                page.lines.forEachIndexed { i, line ->
                    if (
                        line.unit != "answer-key" &&
                        line.ref !in answerLines &&
                            // blank lines carry no text and must not enter the
                            // search index as zero-length match targets
                            line.textKey.isNotBlank()
                    ) {
                        out += Entry(
                            ref = line.ref,
                            bookId = stub.bookId,
                            pageId = stub.pageId,
                            label = stub.printedLabel,
                            key = line.textKey,
                            lines = listOf(line),
                            bookOrder = byRef[stub.bookId] ?: Int.MAX_VALUE,
                            sequence = stub.sequence,
                            lineOrder = i,
                            question = false,
                            number = null,
                        )
                    }
                }
            }
        }
        // QUESTION HITS: one entry per canonical question across the shelf.
        val seenQuestions = HashSet<String>()
        // seenQuestions spans papers, so a canonical question claimed by an earlier paper is
        // skipped in later ones.
        shelf.papers.forEach { loaded ->
            loaded.paper.bank.occurrences.values
                .groupBy { it.canonicalQuestionId }
                .forEach { (qid, group) ->
                    if (qid in seenQuestions) return@forEach
                    // among the copies whose book allows full cross-book
                    // display, the first in book order (then occurrence id)
                    // becomes the entry
                    val surfaces = group
                        .filter { textOk(it.bookId) && shelf.rights(it.bookId)?.crossBookDisplay == "full" }
                        .sortedWith(
                            compareBy<Occurrence>(
                                { byRef[it.bookId] ?: Int.MAX_VALUE },
                                { it.occurrenceId },
                            ),
                        )
                    val occ = surfaces.firstOrNull() ?: return@forEach
                    val allLineRefs =
                        occ.stimulus + occ.stem +
                            occ.options.flatMap { it.lines } +
                            occ.parts.flatMap { it.lines }
                    // Lines are resolved from this paper only. Unresolvable refs are dropped
                    // silently.
                    val lines = allLineRefs.mapNotNull { r -> loaded.paper.lines.line(r) }
                    // the row is anchored at the first stem line, else the
                    // first stimulus line
                    val ref = occ.stem.ifEmpty { occ.stimulus }.firstOrNull() ?: return@forEach
                    val page = shelf.shelfPage(ref.pageId)
                    // The question is dropped when its anchor page is not on the shelf, or when
                    // none of its refs resolve.
                    if (page == null || page.page == null || lines.isEmpty()) return@forEach
                    // The row shows only stem or stimulus lines. The key also holds option and
                    // part text, so a match may come from text the row does not show.
                    val entryLines =
                        occ.stem.ifEmpty { occ.stimulus }
                            .mapNotNull { r -> loaded.paper.lines.line(r) }
                    seenQuestions.add(qid)
                    out += Entry(
                        ref = ref,
                        bookId = occ.bookId,
                        pageId = ref.pageId,
                        label = page.stub.printedLabel,
                        key = lines.joinToString(" ") { it.textKey },
                        lines = entryLines,
                        bookOrder = byRef[occ.bookId] ?: Int.MAX_VALUE,
                        sequence = page.stub.sequence,
                        lineOrder = 0,
                        question = true,
                        number = occ.number,
                    )
                }
        }
        return out
    }

    /**
     * Every distinct [SearchKey] token of the query must occur as a substring
     * of an entry's key for the entry to match.
     */
    fun search(
        query: String,
        currentBookId: String?,
        limit: Int = 30,
    ): BookSearchResult {
        val tokens = SearchKey.tokens(query).map { it.text }.filter { it.isNotEmpty() }.distinct()
        if (tokens.isEmpty()) return BookSearchResult(emptyList(), emptyList(), emptyList())
        // Tokens match by substring in any order. The query "ab cd" matches a key "xcdyab".
        val matched =
            entries.filter { e ->
                tokens.all { e.key.contains(it) }
            }
        val ranked =
            compareBy<Entry>({ it.bookOrder }, { it.bookId }, { it.sequence }, { it.pageId }, { it.lineOrder })
                .let { order -> matched.sortedWith(order) }
        fun hit(e: Entry) =
            BookSearchHit(
                ref = e.ref,
                bookId = e.bookId,
                pageId = e.pageId,
                printedLabel = e.label,
                lines = e.lines,
                question = e.question,
                number = e.number,
            )
        // limit applies to each group separately, so up to 3 × limit hits can be returned. With a
        // null currentBookId, every read hit lands in otherBooks.
        return BookSearchResult(
            thisBook = ranked.filter { !it.question && it.bookId == currentBookId }.take(limit).map(::hit),
            otherBooks = ranked.filter { !it.question && it.bookId != currentBookId }.take(limit).map(::hit),
            questions = ranked.filter { it.question }.take(limit).map(::hit),
        )
    }

    // ── display rows ─────────

    fun rows(r: BookSearchResult): List<SearchRowGroup> {
        // Page labels are rendered through bnDigits.
        fun row(
            hit: BookSearchHit,
            subtitle: String?,
        ) = SearchRow(
            ref = hit.ref,
            page = bnDigits(hit.printedLabel),
            text = BookText.clip(BookText.plain(hit.lines), TEXT_CHARS),
            meta = subtitle,
        )

        // Groups without rows are dropped, so an empty result yields an empty list.
        return listOf(
            SearchRowGroup("\u098f\u0987 \u09ac\u0987\u09df\u09c7", r.thisBook.map { row(it, null) }),
            SearchRowGroup(
                "\u0985\u09a8\u09cd\u09af \u09ac\u0987\u09df\u09c7",
                r.otherBooks.map { row(it, shelf.bookTitle(it.bookId).ifEmpty { null }) },
            ),
            SearchRowGroup(
                "\u09aa\u09cd\u09b0\u09b6\u09cd\u09a8",
                r.questions.map { hit ->
                    row(
                        hit,
                        listOfNotNull(
                            shelf.bookTitle(hit.bookId).ifEmpty { null },
                            hit.number?.takeIf { it.isNotBlank() }?.let { BookReaderCopy.questionNumber(it) },
                        )
                            .joinToString(" · ")
                            .ifEmpty { null },
                    )
                },
            ),
        ).filter { it.rows.isNotEmpty() }
    }
}

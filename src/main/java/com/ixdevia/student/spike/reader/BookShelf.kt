package com.ixdevia.student.spike.reader

import com.ixdevia.student.spike.learn.bookdata.Book
import com.ixdevia.student.spike.learn.bookdata.ChapterKey
import com.ixdevia.student.spike.learn.bookdata.Item
import com.ixdevia.student.spike.learn.bookdata.Line
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.bookdata.MyBook
import com.ixdevia.student.spike.learn.bookdata.Occurrence
import com.ixdevia.student.spike.learn.bookdata.PageStub
import com.ixdevia.student.spike.learn.bookdata.Rights
import com.ixdevia.student.spike.learn.bookdata.Run
import com.ixdevia.student.spike.learn.bookdata.Source
import com.ixdevia.student.spike.learn.index.IndexSection
import com.ixdevia.student.spike.learn.index.QKey

import java.time.Instant
import java.time.ZoneId

import org.json.JSONObject

/**
 * The whole library for the reader: pages, lines, answers and concept items
 * across all loaded papers. Every lookup goes page → the paper that carries
 * it → that paper's data.
 *
 * A page's BODY (its lines + its scan) and its ACCESS (rights, expiry) are
 * different things, decided separately.
 */
class BookShelf(val papers: List<LoadedPaper>) {

    // pageId → (owning paper, its stub); the first paper to carry a page keeps it.
    private val stubs: Map<String, Pair<LoadedPaper, PageStub>> = buildMap {
        for (lp in papers) for (stub in lp.paper.stubs.values) putIfAbsent(stub.pageId, lp to stub)
    }

    /**
     * pageId → the occurrences with any question line (stimulus, stem,
     * options, parts, source lines) on that page.
     */
    private val occurrencesByPage: Map<String, List<Pair<LoadedPaper, Occurrence>>> =
        buildMap<String, MutableList<Pair<LoadedPaper, Occurrence>>> {
            for (lp in papers) for (o in lp.paper.bank.occurrences.values) {
                // The pages are a set, so an occurrence is listed once per page however many of
                // its lines sit there.
                val pids = (o.stimulus + o.stem + o.options.flatMap { it.lines } +
                    o.parts.flatMap { it.lines } + o.sourceLines).map { it.pageId }.toSet()
                for (p in pids) getOrPut(p) { mutableListOf() }.add(lp to o)
            }
        }

    /**
     * Occurrences by the pages their ANSWER lives on. Feeds the answer
     * column's groups.
     */
    private val answerOccurrencesByPage: Map<String, List<Pair<LoadedPaper, Occurrence>>> =
        buildMap<String, MutableList<Pair<LoadedPaper, Occurrence>>> {
            for (lp in papers) for (o in lp.paper.bank.occurrences.values) {
                val pids = answerRefs(o).map { it.pageId }.toSet()
                for (p in pids) getOrPut(p) { mutableListOf() }.add(lp to o)
            }
        }

    // pageId → concept items with a line on that page.
    private val itemsByPage: Map<String, List<Pair<LoadedPaper, Item>>> = buildMap<String, MutableList<Pair<LoadedPaper, Item>>> {
        for (lp in papers) for (item in lp.paper.items.values) {
            for (p in item.lines.map { it.pageId }.toSet()) getOrPut(p) { mutableListOf() }.add(lp to item)
        }
    }

    fun isEmpty(): Boolean = papers.isEmpty()

    /** One printed page: by its stub if any paper has one, else by the first paper that carries its lines. */
    fun shelfPage(pageId: String): ShelfPage? {
        // A stubbed page takes its body only from the paper that owns the stub, even if another
        // paper has lines for it.
        stubs[pageId]?.let { (lp, stub) -> return ShelfPage(lp, stub, lp.paper.lines.page(pageId)) }
        for (lp in papers) {
            val page = lp.paper.lines.page(pageId) ?: continue
            return ShelfPage(lp, page.stub, page)
        }
        return null
    }

    /**
     * The first paper that has the line wins.
     */
    fun line(ref: LineRef): Line? =
        papers.firstNotNullOfOrNull { it.paper.lines.line(ref) }

    /** The pages of one chapter of one edition, in book order. */
    fun chapterPages(chapter: ChapterKey): List<ShelfPage> =
        stubs.values
            .filter { (_, stub) ->
                stub.bookId == chapter.bookId && stub.editionId == chapter.editionId &&
                    stub.bookChapterId == chapter.bookChapterId
            }
            .sortedWith(compareBy({ it.second.sequence }, { it.second.pageId }))
            .map { (lp, stub) -> ShelfPage(lp, stub, lp.paper.lines.page(stub.pageId)) }

    /** The first paper's copy of a book, if any paper carries it. */
    fun book(bookId: String): Book? =
        papers.firstNotNullOfOrNull { it.paper.books[bookId] }

    /**
     * An unknown book gives an empty title.
     */
    fun bookTitle(bookId: String): String = book(bookId)?.title ?: ""

    // ---- access policy, one place -------------------------------------------

    fun access(p: ShelfPage, today: String): PageAccess {
        // A page whose book no paper carries gets the strictest non-expired access.
        val r = book(p.stub.bookId)?.rights ?: return PageAccess.REFERENCE_ONLY
        return when {
            // Expiry is checked first, so an expired book is EXPIRED whatever its textDisplay or
            // page body.
            expired(r, today) -> PageAccess.EXPIRED
            r.textDisplay == "reference-only" -> PageAccess.REFERENCE_ONLY
            // A page with a body shows as TEXT even when textDisplay is "excerpt". The excerpt
            // rule only applies to pages without a body.
            p.page != null -> PageAccess.TEXT
            // excerpt = the owner allows the quoted lines, not the page.
            // Only if there actually ARE such lines on it — otherwise
            // "quoted lines only" must never turn it into a blank page.
            r.textDisplay == "excerpt" && looseLines(p.pageId).isNotEmpty() -> PageAccess.EXCERPT_LINES
            else -> PageAccess.STUB
        }
    }

    fun rights(bookId: String): Rights? = book(bookId)?.rights

    /** The library on the shelf: every book of every paper, once each, yours first. */
    fun books(myBooks: List<MyBook>): List<ShelfBook> {
        val out = mutableListOf<ShelfBook>()
        val seen = HashSet<String>()
        for (lp in papers) for (b in lp.paper.books.values) {
            // The first paper to carry a book supplies its row; later copies are skipped.
            if (!seen.add(b.bookId)) continue
            // your row for this book: same book, and this paper or any paper
            val mine = myBooks.firstOrNull {
                // An empty paperId matches this book in any paper.
                it.bookId == b.bookId &&
                    (it.paperId == lp.paper.paperId || it.paperId.isEmpty())
            }
            // the edition to show: yours only where this book actually has it,
            // else the current edition, else the first; no edition, no shelf row.
            val editionId = (mine?.editionId?.takeIf { id -> b.editions.any { it.editionId == id } })
                ?: b.editions.firstOrNull { it.current }?.editionId
                ?: b.editions.firstOrNull()?.editionId
                ?: continue
            out += ShelfBook(lp, b, editionId, mine != null)
        }
        // mine first; then nctb books, then by rank and bookId.
        return out
            .sortedWith(compareBy({ if (it.mine) 0 else 1 },
                { if (it.book.role == "nctb") 0 else 1 }, { it.book.rank }, { it.book.bookId }))
    }

    /**
     * A book's own first page in the given edition — or, when the book has no
     * such edition, its current or else its first edition. Pages sort by
     * chapter, then sequence; the first page with text wins, else the first
     * stub — a blank page rather than nothing.
     */
    fun firstPage(bookId: String, editionId: String?): ShelfPage? {
        val b = book(bookId) ?: return null
        // The edition fallback is the same as in books().
        val ed = editionId?.takeIf { id -> b.editions.any { it.editionId == id } }
            ?: b.editions.firstOrNull { it.current }?.editionId
            ?: b.editions.firstOrNull()?.editionId
            ?: return null
        val pages = stubs.values
            .filter { it.second.bookId == bookId && it.second.editionId == ed }
            .sortedWith(compareBy({ it.second.bookChapterId }, { it.second.sequence }))
            .map { ShelfPage(it.first, it.second, it.first.paper.lines.page(it.second.pageId)) }
        // A page with text wins; otherwise the first stub, so a known book never yields null just
        // for lacking text.
        return pages.firstOrNull { it.page != null } ?: pages.firstOrNull()
    }

    fun scanAllowed(p: ShelfPage, today: String): Boolean {
        val r = rights(p.stub.bookId) ?: return false
        // No rights means no scan; otherwise the flag, expiry and an actual scan must all hold.
        return r.scanDisplay && !expired(r, today) && p.page?.scan != null
    }

    // ---- the answer column ---------------------------------------------------

    /** Answer groups for one printed page, in on-page order: each occurrence's
     *  answer lines on this page, then the runs of answer-key lines that no
     *  occurrence owns. */
    fun answerGroups(pageId: String): List<AnswerGroup> {
        val shelf = shelfPage(pageId) ?: return emptyList()
        // A stub with no body gives no groups here; looseAnswerGroups ranks over looseLines
        // instead.
        val page = shelf.page ?: return emptyList()
        // A line's rank is its index in this page's lines. Answer refs outside these lines are
        // dropped below.
        val rank = page.lines.withIndex().associate { (i, l) -> l.ref to i }
        // A line claimed by an earlier occurrence is skipped by later ones. The order of
        // answerOccurrencesByPage decides which occurrence owns a shared answer line.
        val taken = HashSet<LineRef>()
        val out = mutableListOf<AnswerGroup>()
        for ((lp, o) in answerOccurrencesByPage[pageId].orEmpty()) {
            // only THIS page's answer bits decide inclusion — a group spanning
            // a page boundary must NOT pull in lines from the page you're not on
            val onPage = answerRefs(o).filter { it.pageId == pageId && it in rank && it !in taken }.distinct()
            if (onPage.isEmpty()) continue
            taken += onPage
            // These labels are the parts with an answer or solution on this page. None gives null,
            // which stands for the whole occurrence.
            val touched = o.parts.filter { p -> (p.answer + p.solution).any { it.pageId == pageId } }
            out += group(lp, o, touched.map { it.label }.ifEmpty { null }, onPage.sortedBy { rank[it] })
        }
        // answer-key lines no occurrence owns stand as their own groups,
        // one per consecutive run — never a silent drop.
        var orphan = mutableListOf<LineRef>()
        fun flush() {
            if (orphan.isNotEmpty()) {
                // An unowned run has no occurrence, QKey or number. Its key is its first line, and
                // it takes the release of the paper that owns the page.
                out += AnswerGroup("", "line:${orphan.first().value}", null, null, null, orphan.toList(), null, shelf.paper.paper.releaseId)
                orphan = mutableListOf()
            }
        }
        for (l in page.lines) {
            // Any line that is not an unowned answer-key line ends the current run. For example,
            // lines K1 K2 Q K3 give two groups, [K1, K2] and [K3].
            if (l.unit == "answer-key" && l.ref !in taken) orphan += l.ref else flush()
        }
        // This flushes a run that reaches the end of the page.
        flush()
        // Groups sort by their earliest line on the page, and only then get the ids g0, g1 and so
        // on, so an id is a position and shifts when groups are added or removed. No group has
        // empty refs, so minOf never throws here.
        return out.sortedBy { g -> g.refs.minOf { rank[it] ?: Int.MAX_VALUE } }
            .mapIndexed { i, g -> g.copy(id = "g$i") }
    }

    // ---- fallback pipelines --------------------------------------------------

    /** Every line that belongs to one printed page: the lines the book files
     *  list for it, and the lines any teaching structure (a concept item, an
     *  occurrence's question lines, its answer lines) has here — once each,
     *  in reading order. */
    fun looseLines(pageId: String): List<Line> {
        val refs = linkedSetOf<LineRef>()
        partRefs[pageId]?.let { refs += it }
        for ((_, item) in itemsByPage[pageId].orEmpty()) refs += item.lines.filter { it.pageId == pageId }
        for ((_, o) in occurrencesByPage[pageId].orEmpty())
            refs += (o.stimulus + o.stem + o.options.flatMap { it.lines } + o.parts.flatMap { it.lines } + o.sourceLines)
                .filter { it.pageId == pageId }
        for ((_, o) in answerOccurrencesByPage[pageId].orEmpty())
            refs += answerRefs(o).filter { it.pageId == pageId }
        // Each ref resolves through the first paper that has the line; refs with no line are
        // dropped. The ref value breaks ties in order.
        return refs.mapNotNull { line(it) }.distinctBy { it.ref }.sortedWith(compareBy({ it.order }, { it.ref.value }))
    }

    /** Same shape as answerGroups, ranked over looseLines instead of the
     *  page's own lines, and without the unowned answer-key groups. */
    fun looseAnswerGroups(pageId: String): List<AnswerGroup> {
        // looseLines is recomputed on every call.
        val known = looseLines(pageId)
        val rank = known.withIndex().associate { (i, l) -> l.ref to i }
        val taken = HashSet<LineRef>()
        val out = mutableListOf<AnswerGroup>()
        for ((lp, o) in answerOccurrencesByPage[pageId].orEmpty()) {
            val onPage = answerRefs(o).filter { it.pageId == pageId && it in rank && it !in taken }.distinct()
            if (onPage.isEmpty()) continue
            taken += onPage
            val touched = o.parts.filter { p -> (p.answer + p.solution).any { it.pageId == pageId } }
            out += group(lp, o, touched.map { it.label }.ifEmpty { null }, onPage.sortedBy { rank[it] })
        }
        return out.sortedBy { g -> g.refs.minOf { rank[it] ?: Int.MAX_VALUE } }
            .mapIndexed { i, g -> g.copy(id = "g$i") }
    }

    private fun group(lp: LoadedPaper, o: Occurrence, parts: List<String>?, refs: List<LineRef>) =
        // a worked example whose question is never practised anywhere in the
        // bank surfaces as a model, without a QKey.
        AnswerGroup(
            "", o.occurrenceId, if (o.workedExample && o.canonicalQuestionId !in practised) null
            else QKey(o.canonicalQuestionId, null), o.occurrenceId, parts, refs, o.number, lp.paper.releaseId,
            o.workedExample
        )

    /**
     * Every canonical question the bank actually practises — worked examples
     * excluded. The question itself is the identity, not paper+number.
     */
    private val practised: Set<String> by lazy {
        // Computed once on first use, across every paper, so a question practised in any paper
        // keeps its QKey.
        papers.flatMap { lp -> lp.paper.bank.occurrences.values.filter { !it.workedExample } }
            .map { it.canonicalQuestionId }.toSet()
    }

    /**
     * pageId → the line refs each book's paper-lines / concept-lines file
     * lists for it, read once. A missing or unreadable file is skipped.
     */
    private val partRefs: Map<String, List<LineRef>> by lazy {
        val out = HashMap<String, MutableList<LineRef>>()
        for (lp in papers) {
            val files = lp.paper.delivered?.files ?: continue
            for (bookId in lp.paper.books.keys) for (kind in listOf("paper-lines", "concept-lines")) {
                // A read failure counts the same as a missing file: it is skipped, not thrown.
                val txt = runCatching { files.read("$kind/$bookId.json") }.getOrNull() ?: continue
                val arr = runCatching { JSONObject(String(txt, Charsets.UTF_8)).optJSONArray("lines") }.getOrNull() ?: continue
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    // A missing pageId or lineKey becomes an empty string; a ref that fails to
                    // parse is skipped.
                    val r = LineRef.parse(o.optString("pageId") + "#" + o.optString("lineKey")) ?: continue
                    out.getOrPut(r.pageId) { mutableListOf() }.add(r)
                }
            }
        }
        out
    }

    fun lineMarks(pageId: String): Map<String, String> = buildMap {
        for ((_, o) in occurrencesByPage[pageId].orEmpty()) {
            if (o.kind != "mcq" && o.kind != "cq") continue   // only mcq and cq questions get a number mark
            // When the stem is empty, the first stimulus line takes the mark.
            val stem = o.stem.ifEmpty { o.stimulus }.firstOrNull()
            val label = o.number?.trim()
            if (stem != null && stem.pageId == pageId && !label.isNullOrEmpty()) {
                // The number belongs AT the stem's start — but when the stem
                // already carries that number in its own text, adding it again
                // would print it twice, so such a mark is not added.
                if (!(line(stem)?.runs?.joinToString("") { (it as? Run.Text)?.text ?: "" }
                        ?.trimStart().orEmpty()).startsWith(label))
                    // putIfAbsent keeps the first occurrence's mark when two occurrences share a
                    // stem line.
                    putIfAbsent(stem.lineKey, label)
            }
            for (a in o.options) {
                val ref = a.lines.firstOrNull() ?: continue
                if (ref.pageId != pageId) continue
                // printedLabel wins over label, in brackets. For example, "(a)".
                putIfAbsent(ref.lineKey, "(${a.printedLabel ?: a.label})")
            }
        }
    }

    // ---- concept surfaces ("the item knows") ---------------------------------

    fun itemsOf(refs: Collection<LineRef>): List<Pair<LoadedPaper, Item>> {
        val set = refs.toSet()
        // Only the pages the refs sit on are searched; an item on several of them is returned
        // once.
        return refs.map { it.pageId }.distinct()
            .flatMap { itemsByPage[it].orEmpty() }
            .filter { (_, item) -> item.lines.any { it in set } }
            .distinctBy { it.second.itemId }
    }

    /** Canonical question ids taught by the concept items on these lines. */
    fun questionsFor(refs: Collection<LineRef>): Set<String> =
        itemsOf(refs).flatMap { (lp, item) -> lp.index.teachesFor(listOf(item.itemId)) }
            .map { it.canonicalQuestionId }.toSet()

    /** The first concept item on these lines whose concept has an alternate
     *  route with at least one entry somewhere other than that item. */
    fun alternateItem(refs: Collection<LineRef>): Item? =
        itemsOf(refs).firstOrNull { (lp, item) ->
            lp.index.alternatesFor(item.conceptKey)
                ?.entries?.any { it.bookId != item.chapter.bookId || it.itemId != item.itemId } == true
        }?.second

    /** Concept items on these lines that confirmed answers of counted
     *  past-paper occurrences point to. An occurrence counts only if its
     *  origin counts as a past paper and it has a countable exam source. */
    fun pastItems(refs: Collection<LineRef>): List<String> {
        val items = itemsOf(refs); if (items.isEmpty()) return emptyList()
        val itemIds = items.map { (_, i) -> i.itemId }.toSet()
        return buildSet {
            for (lp in papers) for (o in lp.paper.bank.occurrences.values) {
                if (o.answeredBy.none { it.confirmed && it.itemId in itemIds }) continue
                // A missing originId, or an origin with no vocab entry, counts as a past paper.
                val counted = o.originId?.let { lp.paper.vocab.originCountsAsPastPaper[it] } ?: true
                if (!counted) continue
                if (o.sources.none { countable(it) }) continue
                o.answeredBy.filter { it.confirmed && it.itemId in itemIds }.forEach { add(it.itemId) }
            }
        }.toList()
    }

    // A parsed exam source with a known exam and start year.
    private fun countable(s: Source): Boolean =
        s.kind == "exam" && s.parseStatus == "parsed" && s.examId != null && s.startYear != null

    /** The primary subtopic of the first concept item on these lines that has one. */
    fun topicOf(refs: Collection<LineRef>): String? =
        itemsOf(refs).firstNotNullOfOrNull { (_, item) -> item.primarySubtopic }

    /**
     * An index section resolved to a jump target: every line from `from` to
     * `to` across the chapter's pages, or just those two ends when they can't
     * be placed in the chapter.
     */
    fun sectionRefs(s: IndexSection): List<LineRef> {
        val pages = chapterPages(s.chapter)
        val i0 = pages.indexOfFirst { it.pageId == s.from.pageId }
        val i1 = pages.indexOfFirst { it.pageId == s.to.pageId }
        // This also covers a missing `to` page, where i1 is -1, and a range whose `to` page comes
        // before its `from` page.
        if (i0 < 0 || i1 < i0) return listOf(s.from, s.to).distinct()
        val out = mutableListOf<LineRef>()
        for (p in pages.subList(i0, i1 + 1)) {
            val pg = p.page ?: continue
            // From the second page onward the range is already open. On the first page it opens at
            // `from`.
            var inside = p.pageId != s.from.pageId
            for (l in pg.lines) {
                if (l.ref == s.from) inside = true
                if (inside) out.add(l.ref)
                // Stopping at `to` only matters on the last page. If `to` comes before `from` on
                // the same page, that page adds nothing.
                if (l.ref == s.to) break
            }
        }
        // Pages without a body add nothing, so a range over only stubs falls back to its two ends.
        return out.ifEmpty { listOf(s.from, s.to).distinct() }
    }

    companion object {
        /**
         * The lines that ARE the answer to this occurrence — key line, answer,
         * sub-part answers and solutions, and the solution — once each.
         */
        fun answerRefs(o: Occurrence): List<LineRef> = buildList {
            // distinct keeps first positions, so the key line leads when present.
            o.keyLine?.let { add(it) }
            addAll(o.answer)
            for (p in o.parts) { addAll(p.answer); addAll(p.solution) }
            addAll(o.solution)
        }.distinct()

        /**
         * ISO dates compare as strings; only the date part of validUntil is
         * compared with today.
         */
        fun expired(r: Rights, today: String): Boolean =
            r.validUntil?.take(10)?.let { it < today } == true

        /** The local calendar day of `at`, as an ISO date. */
        fun isoDay(at: Long, zone: ZoneId): String =
            Instant.ofEpochMilli(at).atZone(zone).toLocalDate().toString()
    }
}

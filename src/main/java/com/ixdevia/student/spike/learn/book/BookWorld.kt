/*
 * BookWorld builds lookup maps from a list of loaded papers once, in its constructor, and then
 * serves read-only queries from them. Boards are keyed by topic id, cells by cell id, pool entries
 * by fresh key, and occurrences by id and by canonical question id. Where two papers share a key,
 * putIfAbsent keeps the first paper in list order. Queries that are not indexed instead scan the
 * papers in that same order and return the first non-null hit. partCell, live and answerRefs build
 * on these lookups to choose cells, filter pool entries and gather answer lines.
 */
package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.bookdata.AiAnswer
import com.ixdevia.student.spike.learn.bookdata.Book
import com.ixdevia.student.spike.learn.bookdata.ChapterPinStatus
import com.ixdevia.student.spike.learn.bookdata.Line
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.bookdata.MapResolver
import com.ixdevia.student.spike.learn.bookdata.MyBook
import com.ixdevia.student.spike.learn.bookdata.Occurrence
import com.ixdevia.student.spike.learn.bookdata.PageStub
import com.ixdevia.student.spike.learn.bookdata.TopicLevel
import com.ixdevia.student.spike.learn.index.BossEntry
import com.ixdevia.student.spike.learn.index.DisplayRef
import com.ixdevia.student.spike.learn.index.IndexBoard
import com.ixdevia.student.spike.learn.index.PoolEntry
import com.ixdevia.student.spike.learn.index.PrintedRing
import com.ixdevia.student.spike.learn.index.QKey

/**
 * Lookups across all loaded papers: boards, cells, pool entries, occurrences,
 * and the books and pages they cite. The indexes are built once in the constructor.
 */
class BookWorld(
    val papers: List<LoadedPaper>,
    val maps: MapResolver,
) {
    /** Boards in topic-map order, then by board order. */
    val boards: List<Pair<LoadedPaper, IndexBoard>>

    private val boardById = LinkedHashMap<String, Pair<LoadedPaper, IndexBoard>>()
    private val cells = LinkedHashMap<String, CellRef>()
    private val entries = LinkedHashMap<String, EntryRef>()
    /**
     * Fresh key of an excluded question mapped to the cell id it used to sit in.
     */
    private val former = HashMap<String, String>()
    private val occurrences = HashMap<String, Pair<LoadedPaper, Occurrence>>()
    /**
     * Unlike occurrences, this keeps every occurrence from every paper, so one canonical id can
     * list several.
     */
    private val occurrencesByCanonical = HashMap<String, MutableList<Occurrence>>()
    private val bossBoard = HashMap<String, Pair<LoadedPaper, IndexBoard>>()
    /**
     * Holds both "cq:" keys from occurrences and the fresh keys of pool entries, added in the
     * second loop.
     */
    private val keysByCanonical = HashMap<String, MutableSet<String>>()

    init {
        val ordered = ArrayList<Pair<LoadedPaper, IndexBoard>>()
        for (lp in papers) {
            // Takes the grandchildren of the root level that are TOPIC nodes and numbers them in
            // walk order; roots A(T1, T2) and B(T3) give T1=0, T2=1, T3=2.
            val topicOrder = lp.paper.topicMap
                .children(null).flatMap { lp.paper.topicMap.children(it.topicId) }
                .filter { it.level == TopicLevel.TOPIC }
                .mapIndexed { i, t -> t.topicId to i }
                .toMap()
            // Boards whose topic is missing from the map sort last through Int.MAX_VALUE, and ties
            // fall back to IndexBoard.order.
            lp.index.boards
                .sortedWith(compareBy({ topicOrder[it.topicId] ?: Int.MAX_VALUE }, IndexBoard::order))
                .forEach { ordered += lp to it }
            lp.paper.bank.occurrences.values.forEach { o ->
                occurrences.putIfAbsent(o.occurrenceId, lp to o)
                occurrencesByCanonical.getOrPut(o.canonicalQuestionId) { mutableListOf() } += o
                val keys = keysByCanonical.getOrPut(o.canonicalQuestionId) { mutableSetOf() }
                // For canonical id Q7 with parts ক and খ, this adds "cq:Q7", "cq:Q7#ক" and
                // "cq:Q7#খ".
                keys += "cq:${o.canonicalQuestionId}"
                o.parts.forEach { keys += "cq:${o.canonicalQuestionId}#${it.label}" }
            }
            // Only exclusions that carry a former cell id are recorded, and the first paper's
            // value wins.
            lp.index.excluded.forEach { x ->
                x.formerCellId?.let { former.putIfAbsent(x.q.freshKey, it) }
            }
        }
        // Boards from the first paper all come before those of the next, since ordering is done
        // per paper.
        boards = ordered
        for ((lp, board) in ordered) {
            boardById.putIfAbsent(board.topicId, lp to board)
            for (cell in board.cells) {
                cells.putIfAbsent(cell.cellId, CellRef(lp, board, cell))
                for (e in cell.pool) {
                    entries.putIfAbsent(e.freshKey, EntryRef(lp, board, cell, e))
                    // The entry is keyed under its own question's canonical id, whether or not any
                    // occurrence has that id.
                    keysByCanonical.getOrPut(e.q.canonicalQuestionId) { mutableSetOf() } += e.freshKey
                }
            }
            // A canonical id that is a boss on several boards maps to the first of them in board
            // order.
            for (b in board.bosses) bossBoard.putIfAbsent(b.canonicalQuestionId, lp to board)
        }
    }

    fun board(topicId: String): Pair<LoadedPaper, IndexBoard>? = boardById[topicId]
    fun cell(cellId: String): CellRef? = cells[cellId]
    fun entry(freshKey: String): EntryRef? = entries[freshKey]
    fun formerCell(freshKey: String): String? = former[freshKey]
    fun allCells(): Collection<CellRef> = cells.values
    fun allEntries(): Collection<EntryRef> = entries.values
    fun occurrence(id: String): Occurrence? = occurrences[id]?.second
    fun paperOfOccurrence(id: String): LoadedPaper? = occurrences[id]?.first
    fun occurrencesOf(canonicalQuestionId: String): List<Occurrence> =
        occurrencesByCanonical[canonicalQuestionId].orEmpty()

    /** Fresh keys of this question across all papers: whole question, its parts, and pool entries. */
    fun keysOf(canonicalQuestionId: String): Set<String> = keysByCanonical[canonicalQuestionId].orEmpty()
    fun bossBoard(canonicalQuestionId: String): Pair<LoadedPaper, IndexBoard>? = bossBoard[canonicalQuestionId]
    /**
     * Goes through the board from bossBoard, so it finds the boss only on the first board that
     * lists it.
     */
    fun bossEntry(canonicalQuestionId: String): BossEntry? =
        bossBoard[canonicalQuestionId]?.second?.bosses?.firstOrNull { it.canonicalQuestionId == canonicalQuestionId }

    /** Cell for a question part: same subtopic, the part's letter ring, and a non-empty pool. */
    fun partCell(canonicalQuestionId: String, part: String?): String? {
        // A whole-question request has no part cell.
        part ?: return null
        // The first occurrence whose matching part names a primary subtopic supplies it, but only
        // if some cell uses that subtopic. Otherwise the boss entry's first subtopic is used, and
        // if neither exists the result is null.
        val sub = occurrencesOf(canonicalQuestionId).asSequence()
            .mapNotNull { o -> o.parts.firstOrNull { it.label == part }?.primarySubtopic }
            .firstOrNull()
            ?.takeIf { sub -> allCells().any { it.cell.subtopicId == sub } }
            ?: bossEntry(canonicalQuestionId)?.subtopicIds?.firstOrNull()
            ?: return null
        // ক and খ share one ring and গ has its own. Every other label, including unknown ones,
        // falls into GHA.
        val ring = when (part) {
            "ক" -> PrintedRing.KA_KHA
            "খ" -> PrintedRing.KA_KHA
            "গ" -> PrintedRing.GA
            else -> PrintedRing.GHA
        }
        // The first match in cell insertion order wins, and cells with empty pools are skipped.
        return allCells().firstOrNull { it.cell.subtopicId == sub && it.cell.ring == ring && it.cell.pool.isNotEmpty() }?.cellId
    }

    fun excludedReason(q: QKey): String? = papers.firstNotNullOfOrNull { lp ->
        lp.index.excluded.firstOrNull {
            // An exclusion without a part covers every part of that question.
            it.q.canonicalQuestionId == q.canonicalQuestionId && (it.q.part == null || it.q.part == q.part)
        }?.reason
    }
    fun aiAnswer(id: String): AiAnswer? = papers.firstNotNullOfOrNull { it.paper.aiAnswers[id] }
    fun agreement(canonicalQuestionId: String): String? =
        papers.firstNotNullOfOrNull { lp -> lp.paper.bank.canonical[canonicalQuestionId] }?.agreement

    /**
     * Checks the answer keys of all papers for the occurrence's chapter, not only the paper that
     * holds the occurrence.
     */
    fun answerKeysPassed(o: Occurrence): Boolean = papers.any { lp ->
        lp.paper.answerKeys.any { it.chapter == o.chapter && it.result == "passed" }
    }

    /** Maps an old topic id to its current one through the topic maps; current ids pass through. */
    fun topicId(id: String): String {
        // An id that already names a board is returned unchanged, even if a topic map could remap
        // it.
        if (id in boardById) return id
        for (lp in papers) {
            val mapped = lp.paper.topicMap.resolve(id)
            // When a mapping yields several ids, only the first is used.
            if (mapped.isNotEmpty()) return mapped.first()
        }
        return id
    }

    fun resolve(q: QKey, occurrenceId: String?): QKey? {
        // Null means the resolver has no canonical id for this question.
        val canon = maps.canonical(q.canonicalQuestionId, occurrenceId) ?: return null
        // Keeps the same instance when nothing changes and carries the part over otherwise.
        return if (canon == q.canonicalQuestionId) q else QKey(canon, q.part)
    }

    fun topicTitle(topicId: String): String {
        // Uses the first paper whose topic map has the node, and falls back to the raw id.
        for (lp in papers) lp.paper.topicMap.node(topicId)?.titleBn?.let { return it }
        return topicId
    }

    fun book(bookId: String): Book? = papers.firstNotNullOfOrNull { it.paper.books[bookId] }
    fun bookTitle(bookId: String): String = book(bookId)?.title ?: bookId

    fun line(ref: LineRef): Line? = papers.firstNotNullOfOrNull { it.paper.lines.line(ref) }
    fun lines(refs: List<LineRef>): List<Line> = refs.mapNotNull { line(it) }

    /**
     * Without a stub, the digits after the last dash are used, so "x-p-045" gives "045". An id
     * with no digits there is returned whole.
     */
    fun printedLabel(pageId: String): String =
        papers.firstNotNullOfOrNull { it.paper.lines.page(pageId)?.stub?.printedLabel ?: it.paper.stubs[pageId]?.printedLabel }
            ?: pageId.substringAfterLast('-').filter { it.isDigit() }.ifEmpty { pageId }

    /** Whether any pin on this book edition has a status other than OK. */
    fun pinDisabled(lp: LoadedPaper, bookId: String, editionId: String): Boolean =
        lp.pins.any { (k, status) -> k.bookId == bookId && k.editionId == editionId && status != ChapterPinStatus.OK }

    /** Stub of the page, then the pin check on its book and edition. */
    fun pageDisabled(lp: LoadedPaper, pageId: String): Boolean {
        // A page with no stub in this paper is treated as enabled.
        val stub = lp.paper.lines.page(pageId)?.stub ?: lp.paper.stubs[pageId] ?: return false
        return pinDisabled(lp, stub.bookId, stub.editionId)
    }

    fun stub(pageId: String): PageStub? = papers.firstNotNullOfOrNull {
        // Tries the page's own stub, then the paper's stub map, then the line store's stub.
        it.paper.lines.page(pageId)?.stub ?: it.paper.stubs[pageId] ?: it.paper.lines.stub(pageId)
    }

    // Prefer a display from a book the student owns; otherwise the first one.
    fun display(e: PoolEntry, myBooks: List<MyBook>): DisplayRef? =
        e.displayOrder.firstOrNull { r -> myBooks.any { it.bookId == r.bookId && (it.editionId == null || it.editionId == r.editionId) } }
            ?: e.displayOrder.firstOrNull()

    /**
     * Null when the key occurrence id is not indexed.
     */
    fun keyOccurrence(e: PoolEntry): Occurrence? = occurrence(e.keyOccurrenceId)

    // Expired when every display's book has rights that ended before today.
    fun expired(e: PoolEntry, today: String): Boolean =
        e.displayOrder.isNotEmpty() && e.displayOrder.all { r ->
            val vu = book(r.bookId)?.rights?.validUntil
            // Compares as strings, so a validUntil equal to today is not expired. A missing book
            // or missing date keeps the entry alive, and an entry with no displays is never
            // expired.
            vu != null && vu < today
        }
    /**
     * Works on c.questions, not directly on the cell's pool.
     */
    fun live(c: CellRef, today: String): List<PoolEntry> = c.questions.filterNot { expired(it, today) }

    /** Answer lines of one part, or of the whole question and every part when no part is given. */
    fun answerRefs(o: Occurrence, part: String?): List<LineRef> {
        val refs = mutableListOf<LineRef>()
        if (part != null) {
            // An unknown part label adds nothing here and then takes the solution fallback below.
            o.parts.firstOrNull { it.label == part }?.let { refs += it.answer + it.solution }
        } else {
            // Whole-question order is key line, question answer, each part's answer and solution,
            // then the question solution.
            o.keyLine?.let { refs += it }
            refs += o.answer
            o.parts.forEach { refs += it.answer + it.solution }
            refs += o.solution
        }
        // A part with no lines of its own falls back to the question's solution.
        if (part != null && refs.isEmpty()) refs += o.solution
        // distinct keeps the first position of each repeated line.
        return refs.distinct()
    }

    companion object {
        /**
         * Fixed display order of rings, with MCQ first.
         */
        val RING_ORDER: List<PrintedRing> = listOf(PrintedRing.MCQ, PrintedRing.KA_KHA, PrintedRing.GA, PrintedRing.GHA)
    }
}

package com.ixdevia.student.spike.reader

import com.ixdevia.student.spike.ask.BookAskLogic
import com.ixdevia.student.spike.learn.bookdata.Line
import com.ixdevia.student.spike.learn.bookdata.LineRef

/**
 * Everything the reading passage needs *about* a passage, built from the
 * offline shelf.
 */
object BookPassage {

    fun actions(shelf: BookShelf, refs: List<LineRef>): PassageActions = PassageActions(
        refs = refs,
        questions = shelf.questionsFor(refs).size,
        otherBooksItemId = shelf.alternateItem(refs)?.itemId,
        pastItemIds = shelf.pastItems(refs),
        topicId = shelf.topicOf(refs),
    )

    /**
     * The lines to highlight for a tapped line: the lines of its item that sit
     * on the same page. A ref we cannot place falls back to itself.
     */
    fun highlightFor(shelf: BookShelf, ref: LineRef): List<LineRef> {
        val book = shelf.itemsOf(listOf(ref)).firstOrNull()?.second ?: return listOf(ref)
        val onPage = book.lines.filter { it.pageId == ref.pageId }
        // If the item has no lines on this page, the tapped line is still highlighted.
        return onPage.ifEmpty { listOf(ref) }
    }

    /** Ordered, gap-free slice of the chapter between two tapped lines. Empty
     *  when either endpoint is not a line we hold. */
    fun range(lines: List<Line>, from: LineRef, to: LineRef): List<LineRef> {
        val i = lines.indexOfFirst { it.ref == from }
        val j = lines.indexOfFirst { it.ref == to }
        if (i < 0 || j < 0) return emptyList()
        val (lo, hi) = if (i <= j) i to j else j to i
        return lines.subList(lo, hi + 1).map { it.ref }
    }

    /**
     * The ask screen pin. Lines are comma-joined.
     */
    fun askAnchor(refs: List<LineRef>): String =
        refs.distinct().joinToString(",") { it.value }

    /** Cap on the "past questions" rows. */
    private const val MAX_PAST_ROWS = 12

    /** Max characters of the stem shown on a past-question card. */
    private const val STEM_CHARS = 48

    /** Display names for question kinds; unknown kinds are shown upper-cased. */
    private val KINDS = mapOf(
        "mcq" to "MCQ",
        "cq" to "সৃজনশীল",
        "short" to "সংক্ষিপ্ত",
        "written" to "লিখিত",
    )

    /**
     * Past-exam rows for the given items: one per source label and canonical
     * question, newest year first, at most [max].
     */
    fun pastRows(shelf: BookShelf, itemIds: List<String>, max: Int = MAX_PAST_ROWS): List<PastRow> {
        if (itemIds.isEmpty()) return emptyList()
        val wanted = itemIds.toSet()
        // One row per source label and canonical question.
        val rows = LinkedHashMap<String, PastRow>()
        for (paper in shelf.papers) {
            val vocab = paper.paper.vocab
            for (occurrence in paper.paper.bank.occurrences.values) {
                // Only confirmed answers to one of the requested items qualify.
                if (occurrence.answeredBy.none { it.confirmed && it.itemId in wanted }) continue
                // Occurrences whose origin doesn't count as a past paper are skipped.
                val originId = occurrence.originId
                // Only an explicit false skips the occurrence. A null origin, or an origin missing
                // from the map, still counts as a past paper.
                if (originId != null && vocab.originCountsAsPastPaper[originId] == false) continue

                // An empty stem falls back to the stimulus. Line ids that don't resolve are
                // dropped.
                val stem = occurrence.stem.ifEmpty { occurrence.stimulus }
                    .mapNotNull { paper.paper.lines.line(it) }
                val text = BookText.clip(BookText.plain(stem), STEM_CHARS)
                val kind = KINDS[occurrence.kind] ?: occurrence.kind.uppercase()

                for (source in occurrence.sources) {
                    if (source.kind != "exam" || source.parseStatus != "parsed") continue
                    val year = source.startYear ?: continue
                    val label = BookAskLogic.sourceLabel(source, vocab)
                        .takeIf { it.isNotEmpty() } ?: continue
                    // The first occurrence seen for a label and canonical question wins. A later
                    // match with a different year does not replace it, so the row keeps the first
                    // year found.
                    rows.getOrPut("$label|${occurrence.canonicalQuestionId}") {
                        PastRow(
                            label = label,
                            meta = listOf(kind, text).filter { it.isNotEmpty() }.joinToString(" · "),
                            year = year,
                        )
                    }
                }
            }
        }
        // Sorting happens before take, so the cap keeps the newest years. Rows with the same year
        // are ordered by label.
        return rows.values.sortedWith(compareByDescending<PastRow> { it.year }.thenBy { it.label }).take(max)
    }
}

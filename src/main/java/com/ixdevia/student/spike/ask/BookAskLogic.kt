/*
 * Turns a free-text question into a ranked list of book lines, textbook items and exam questions,
 * then puts past exam questions linked to the relevant items in front of them. search runs the
 * expanded query through a BookAskIndex. It maps each hit to the paper that holds it and filters
 * hits by exclusions, rights expiry, per-book excerpt caps and duplicate keys before trimming to
 * MAX_RESULTS. Items from the selected lines, or from the top non-question results, feed
 * pastQuestions, which keeps only questions backed by countable exam sources. The object holds no
 * mutable state, and each call rebuilds its lookup maps from the loaded papers.
 */
package com.ixdevia.student.spike.ask

import com.ixdevia.student.spike.learn.book.AskKind
import com.ixdevia.student.spike.learn.book.BookAskHit
import com.ixdevia.student.spike.learn.book.BookAskIndex
import com.ixdevia.student.spike.learn.bookdata.Item
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.bookdata.Occurrence
import com.ixdevia.student.spike.learn.bookdata.SearchKey
import com.ixdevia.student.spike.learn.bookdata.Source
import com.ixdevia.student.spike.learn.bookdata.Vocab
import com.ixdevia.student.spike.learn.index.QKey
import com.ixdevia.student.spike.learn.text.bnDigits

object BookAskLogic {
    const val LINE_PREFIX = "line:"
    const val ITEM_PREFIX = "item:"
    const val MAX_RESULTS = 12
    const val MAX_PAST = 5
    const val PAST_FROM_TOP = 3
    private const val SEARCH_DEPTH = 60

    /**
     * Splits a comma-separated anchor into parsed refs, dropping entries LineRef.parse rejects and
     * repeated refs; a null anchor gives an empty list.
     */
    fun selection(anchor: String?): List<LineRef> = anchor?.split(',')
        ?.mapNotNull { LineRef.parse(it.trim()) }
        ?.distinct() ?: emptyList()

    /**
     * Returns the first paper whose topic map has the topic. With no topic id or no match it falls
     * back to the first paper, and gives null only when papers is empty.
     */
    fun paperFor(papers: List<LoadedPaper>, topicId: String?): LoadedPaper? =
        topicId?.let { t -> papers.find { it.paper.topicMap.node(t) != null } }
            ?: papers.firstOrNull()

    fun search(
        papers: List<LoadedPaper>,
        index: BookAskIndex,
        text: String,
        exclude: Set<String>,
        selection: List<LineRef> = emptyList(),
        today: String? = null,
    ): BookAskResult {
        val q = text.trim()
        // selected lines and the items holding them are left out of the index search
        val selectionSet = selection.map { it.value }.toSet() +
            if (selection.isEmpty()) emptySet()
            else itemsHolding(papers, selection).map { it.itemId }.toSet()
        val expanded = AskLogic.expand(q)
        // An empty query skips both index searches, so the result then holds only past questions
        // revealed by the selection.
        val hits = if (q.isEmpty()) emptyList()
                   else index.search(expanded, selectionSet, SEARCH_DEPTH)
        // hits ignores exclude so that moreCount can see what was hidden, while raw is the list
        // actually walked, searched again with the excluded keys added to the skip set.
        val raw = if (q.isEmpty()) emptyList()
                  else if (exclude.isEmpty()) hits
                  else index.search(expanded, selectionSet + exclude, SEARCH_DEPTH)
        // Exclusion keys are reduced to canonical ids, so "cq:7#b" and "cq:7" both become "7", and
        // excluding one part hides every hit on that question.
        val excludeCq = exclude.map { it.removePrefix("cq:").substringBefore('#') }.toSet()
        val qlines = questionLines(papers)
        // QUESTION hits carry their question in the ref, LINE hits get it from qlines when the
        // line belongs to some question, and ITEM hits have none.
        fun cqOf(h: BookAskHit) = when (h.kind) {
            AskKind.QUESTION -> h.ref.removePrefix("cq:").substringBefore('#')
            AskKind.LINE -> qlines[h.ref]
            AskKind.ITEM -> null
        }
        fun excluded(h: BookAskHit) = h.ref in exclude || cqOf(h)?.let { it in excludeCq } == true
        // excluded questions that would have been among the top results
        val moreCount = hits.take(MAX_RESULTS)
            .mapNotNull { h -> cqOf(h)?.takeIf { excluded(h) } }.distinct().size
        val out = mutableListOf<BookAskEntry>()
        val seen = mutableSetOf<String>()
        // Counts non-question entries per book id, checked against the excerpt cap below.
        val perBook = mutableMapOf<String, Int>()
        // line refs already shown through an item entry
        val coveredRefs = mutableSetOf<String>()
        for (h in raw) {
            if (excluded(h)) continue
            val lp = paperOf(papers, h) ?: continue
            val book = lp.paper.books[h.bookId]
            // A validUntil equal to today still passes; only an earlier date drops the hit, and a
            // missing date on either side keeps it.
            if (book != null && expired(book.rights.validUntil, today)) continue
            // per-book cap applies only to books with excerpt rights
            val capReading = book?.rights?.takeIf {
                it.textDisplay == "excerpt" || it.crossBookDisplay == "excerpt"
            }?.maxItemsPerView
            // a line that belongs to a displayable question is shown as that question
            val shown = if (h.kind != AskKind.LINE) null
                        else qlines[h.ref]?.let { cq -> displayOf(lp, cq)?.let { cq to it } }
            // A line hit inside question X's stem, where X has a full-rights occurrence, becomes
            // an entry keyed "cq:X" on the stem's page. Without such an occurrence it falls
            // through to the plain line branch.
            val entry = if (shown != null) {
                val (cq, d) = shown
                val stem = d.stem.ifEmpty { d.stimulus }.firstOrNull()
                BookAskEntry("cq:$cq", AskKind.QUESTION, "cq:$cq", d.bookId,
                    stem?.pageId ?: h.pageId, lp.paper.paperId, stem)
            } else {
                when (h.kind) {
                    AskKind.LINE -> {
                        // A line already listed inside an earlier item entry is skipped; a line
                        // entry added before its item appears is removed later by the ranked
                        // filter.
                        if (h.ref in coveredRefs) continue
                        if (capReading != null && (perBook[h.bookId] ?: 0) >= capReading) continue
                        BookAskEntry("$LINE_PREFIX${h.ref}", h.kind, h.ref, h.bookId, h.pageId,
                            lp.paper.paperId, LineRef.parse(h.ref))
                    }
                    AskKind.ITEM -> {
                        if (capReading != null && (perBook[h.bookId] ?: 0) >= capReading) continue
                        val item = lp.paper.items[h.ref] ?: continue
                        coveredRefs.addAll(item.lines.map { l -> l.value })
                        BookAskEntry("$ITEM_PREFIX${h.ref}", h.kind, h.ref, h.bookId, h.pageId,
                            lp.paper.paperId, item.lines.firstOrNull())
                    }
                    // Question hits keep their ref as key, and their line is null when no
                    // occurrence has full cross-book rights.
                    AskKind.QUESTION -> BookAskEntry(h.ref, h.kind, h.ref, h.bookId, h.pageId,
                        lp.paper.paperId,
                        displayOf(lp, h.ref.removePrefix("cq:"))
                            ?.let { d -> d.stem.ifEmpty { d.stimulus }.firstOrNull() })
                }
            }
            // The first entry per key wins, and because counting follows this check, duplicates
            // never use up a book's cap.
            if (!seen.add(entry.key)) continue
            // Question entries, including lines shown as questions, never count toward the
            // per-book cap.
            if (entry.kind != AskKind.QUESTION) perBook[h.bookId] = (perBook[h.bookId] ?: 0) + 1
            out += entry
        }
        // Drops line entries whose item was added after them, then cuts to MAX_RESULTS, so the cap
        // counts only entries that survive.
        val ranked = out.filter { it.kind != AskKind.LINE || it.ref !in coveredRefs }.take(MAX_RESULTS)
        // With a selection, past questions come from items holding the selected lines; otherwise
        // they come from items behind at most three top-ranked non-question entries.
        val reveal = if (selection.isNotEmpty()) itemsHolding(papers, selection)
                     else itemsOfHits(papers, ranked.filter { it.kind != AskKind.QUESTION }.take(3))
        val past = pastQuestions(papers, reveal, exclude)
        val pastKeys = past.map { it.key }.toSet()
        // questions already listed as past questions (or one of their parts) are dropped
        val live = ranked.filterNot {
            // A live question is dropped if its key is already a past entry, or if it is a part
            // key built from a past entry's key.
            it.kind == AskKind.QUESTION && (it.key in pastKeys || pastKeys.any { p -> it.key.startsWith(p + "#") })
        }
        // Past questions go ahead of live ones, and past.size tells the caller where they end.
        return BookAskResult(q, past + live, past.size, moreCount)
    }

    fun selectionText(papers: List<LoadedPaper>, selection: List<LineRef>): String {
        // Each ref resolves in the first paper that has it; unknown refs are dropped, and if none
        // resolve the text is empty.
        val lines = selection.mapNotNull { ref ->
            papers.firstNotNullOfOrNull { it.paper.lines.line(ref) }
        }
        return if (lines.isEmpty()) "" else SearchKey.nfcPlainLines(lines)
    }

    /**
     * Lines of the question behind a fresh key ("cq:<id>" or "cq:<id>#<part>"),
     * kept only where some paper has the line.
     */
    fun aboutLines(papers: List<LoadedPaper>, freshKey: String?): List<LineRef> {
        val cq = freshKey?.removePrefix("cq:")?.takeIf { it.isNotEmpty() } ?: return emptyList()
        val canon = cq.substringBefore('#')
        val lbl = cq.substringAfter('#', "").ifEmpty { null }
        // Only the first occurrence with this canonical id is used, taken from the first paper
        // that has one.
        val occ = papers.firstNotNullOfOrNull { lp ->
            lp.paper.bank.occurrences.values.find { it.canonicalQuestionId == canon }
        } ?: return emptyList()
        // A label with no matching part leaves part null, so the options' lines and the occurrence
        // answer are used, as for a bare key.
        val part = lbl?.let { label -> occ.parts.find { it.label == label } }
        val anchors = occ.stimulus + occ.stem +
            (part?.let { it.lines + it.answer } ?: (occ.options.flatMap { it.lines } + occ.answer))
        val known = (anchors + listOfNotNull(occ.keyLine)).distinct()
            .filter { ref -> papers.any { it.paper.lines.line(ref) != null } }
        return known
    }

    /** line ref → canonical question id */
    fun questionLines(papers: List<LoadedPaper>): Map<String, String> {
        val out = HashMap<String, String>()
        // Answers and key lines are not mapped here, so hits on them are never turned into
        // question entries.
        for (lp in papers) for (occ in lp.paper.bank.occurrences.values) {
            for (ref in occ.stimulus + occ.stem + occ.options.flatMap { it.lines } +
                        occ.parts.flatMap { it.lines }) {
                // A line shared by several questions keeps the first question met, in paper order
                // and then bank order.
                out.putIfAbsent(ref.value, occ.canonicalQuestionId)
            }
        }
        return out
    }

    // ISO dates compare lexicographically
    private fun expired(validUntil: String?, today: String?) =
        validUntil != null && today != null && validUntil < today

    /**
     * The first paper that holds the hit's target wins; a question counts as present if the bank
     * has it as canonical or has any occurrence of it.
     */
    private fun paperOf(papers: List<LoadedPaper>, h: BookAskHit) = papers.find { lp ->
        when (h.kind) {
            AskKind.QUESTION -> h.ref.removePrefix("cq:").let { cq ->
                lp.paper.bank.canonical.containsKey(cq) || lp.paper.bank.occurrencesOf(cq).isNotEmpty() }
            AskKind.LINE -> lp.paper.lines.line(LineRef(h.ref)) != null
            AskKind.ITEM -> h.ref in lp.paper.items
        }
    }

    fun itemsHolding(papers: List<LoadedPaper>, refs: List<LineRef>): List<Item> {
        val set = refs.toSet()
        // Items are gathered paper by paper, and distinctBy keeps the first item for each id.
        return papers.flatMap { lp ->
            lp.paper.items.values.filter { it.lines.any { l -> l in set } }
        }.distinctBy { it.itemId }
    }

    private fun itemsOfHits(papers: List<LoadedPaper>, hits: List<BookAskEntry>): List<Item> {
        // LinkedHashMap keeps first-seen order; a repeated item id overwrites the value but keeps
        // its position.
        val out = LinkedHashMap<String, Item>()
        hits.forEach { h ->
            when (h.kind) {
                AskKind.ITEM -> papers.firstNotNullOfOrNull { it.paper.items[h.ref] }
                    ?.let { out[it.itemId] = it }
                AskKind.LINE -> LineRef.parse(h.ref)?.let { ref ->
                    itemsHolding(papers, listOf(ref)).forEach { out[it.itemId] = it }
                }
                AskKind.QUESTION -> {}
            }
        }
        return out.values.toList()
    }

    /** Past exam questions taught by the given items, newest year first. */
    fun pastQuestions(papers: List<LoadedPaper>, items: Collection<Item>, exclude: Set<String>): List<BookAskEntry> {
        if (items.isEmpty()) return emptyList()
        val excludeCq = exclude.map { it.removePrefix("cq:").substringBefore('#') }.toSet()
        val best = LinkedHashMap<String, Pair<BookAskEntry, Int>>()   // fresh key → (entry, latest year)
        for (lp in papers) {
            // Only items present in this paper are passed to its index, and papers holding none
            // are skipped.
            val topIds = items.map { it.itemId }.filter { it in lp.paper.items }
            if (topIds.isEmpty()) continue
            for (t in lp.index.teachesFor(topIds)) {
                if (t.canonicalQuestionId in excludeCq || t.freshKey in exclude) continue
                val key = QKey(t.canonicalQuestionId, null).freshKey
                // A question already taken from an earlier paper is not replaced, so that paper's
                // entry and year stand.
                if (key in best) continue
                val sources = countableSources(lp, t.canonicalQuestionId)
                if (sources.isEmpty()) continue
                val d = displayOf(lp, t.canonicalQuestionId) ?: continue
                val labels = sources.map { sourceLabel(it.first, lp.paper.vocab) }.distinct()
                // Each source gives its sortYear, else its startYear, and the largest wins;
                // sources with sortYear 2018 and startYear 2020 with no sortYear give 2020.
                val year = sources.mapNotNull { it.first.sortYear ?: it.first.startYear }.maxOrNull() ?: 0
                val stem = d.stem.ifEmpty { d.stimulus }.firstOrNull()
                // The page id is empty when the occurrence has neither stem nor stimulus lines.
                best[key] = BookAskEntry(key, AskKind.QUESTION, key, d.bookId,
                    stem?.pageId ?: "", lp.paper.paperId, stem, true, labels) to year
            }
        }
        // Orders by newest year, breaks ties by key ascending, and keeps at most MAX_PAST entries.
        return best.values.sortedWith(compareByDescending<Pair<BookAskEntry, Int>> { it.second }
            .thenBy { it.first.key }).take(MAX_PAST).map { it.first }
    }

    /** Occurrence to show for a question: full cross-book rights, NCTB first, then book rank. */
    fun displayOf(lp: LoadedPaper, cq: String): Occurrence? =
        lp.paper.bank.occurrencesOf(cq)
            .filter { lp.paper.books[it.bookId]?.rights?.crossBookDisplay == "full" }
            .minWithOrNull(compareBy(
                { if (lp.paper.books[it.bookId]?.role == "nctb") 0 else 1 },
                { lp.paper.books[it.bookId]?.rank ?: Int.MAX_VALUE },
                { it.occurrenceId }))

    /**
     * Pairs each countable source with the occurrence holding it, across every occurrence of the
     * question.
     */
    fun countableSources(lp: LoadedPaper, cq: String): List<Pair<Source, Occurrence>> {
        val vocab = lp.paper.vocab
        return lp.paper.bank.occurrencesOf(cq).flatMap { o ->
            o.sources.filter { s -> countable(s, o, vocab) }.map { s -> s to o }
        }
    }

    fun countable(s: Source, o: Occurrence, vocab: Vocab): Boolean {
        // Only confirmed, parsed exam sources from an origin the vocab marks as a past paper, with
        // a start year, can count.
        if (!(s.kind == "exam" && s.parseStatus == "parsed" && s.confirmed)) return false
        if (vocab.originCountsAsPastPaper[o.originId ?: ""] != true) return false
        if (s.startYear == null) return false
        // a non-empty field basis must be one of these
        val trusted = setOf("printed", "expanded")
        val trustedOrProfile = trusted + "profile"
        // A "profile" basis on session, year or sortYear rejects the source, while an empty or
        // missing basis passes.
        for (k in listOf("session", "year", "sortYear")) {
            val basis = s.fieldBasis[k]?.takeIf { it.isNotEmpty() }
            if (basis != null && basis !in trusted) return false
        }
        if (s.institutionId.isNullOrEmpty() && s.examId.isNullOrEmpty()) return false
        // Only the id actually present is checked: with no institution id, an examId basis of
        // "profile" is rejected here even though the examId check below would allow it.
        val idBasis = s.fieldBasis[if (!s.institutionId.isNullOrEmpty()) "institutionId" else "examId"]
            ?.takeIf { it.isNotEmpty() }
        if (idBasis != null && idBasis !in trusted) return false
        if (s.examId != null) {
            val basis = s.fieldBasis["examId"]?.takeIf { it.isNotEmpty() }
            if (basis != null && basis !in trustedOrProfile) return false
        }
        if (s.level != null) {
            val basis = s.fieldBasis["level"]?.takeIf { it.isNotEmpty() }
            if (basis != null && basis !in trustedOrProfile) return false
        }
        return true
    }

    fun sourceLabel(s: Source, vocab: Vocab): String {
        // The name comes from the institution, else the exam; if neither resolves, the label is
        // empty.
        val n = s.institutionId?.let { vocab.name("institution", it) }
            ?: s.examId?.let { vocab.name("exam", it) } ?: return ""
        return s.startYear?.let { y ->
            val end = s.endYear
            // An end year one after the start gives a short range, so 2009 and 2010 give "2009-10"
            // and 2099 and 2100 give "2099-00"; any other end shows the start year alone.
            val yt = if (end != null && end == y + 1) "$y-${(end % 100).toString().padStart(2, '0')}" else "$y"
            "$n ${bnDigits(yt)}".trim()
        } ?: n
    }
}

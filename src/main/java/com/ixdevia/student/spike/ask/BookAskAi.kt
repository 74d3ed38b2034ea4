/*
 * Turns a question result and the user's line selection into an AI request grounded in book lines,
 * and turns the model's reply back into stored cites, ledger cards and labels. grounding is the
 * main path: it cleans the question, resolves the origin book through originOf, and collects main
 * passages, plus cross-book passages when the turn is confined. It does this through one Builder
 * whose covered set keeps any line from being sent twice. It then numbers the passages p1, p2… and
 * pairs each with a source row. stored, card and lineOf read those passages and sources back by
 * id, and carriedLines and nextLines feed the next turn from the previous turn's anchors.
 */
package com.ixdevia.student.spike.ask

import com.ixdevia.student.spike.learn.book.BookAskIndex
import com.ixdevia.student.spike.learn.bookdata.Line
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.bookdata.Page
import com.ixdevia.student.spike.learn.bookdata.SearchKey
import com.ixdevia.student.spike.learn.bookdata.TopicLevel
import com.ixdevia.student.spike.learn.engine.CardAsk
import com.ixdevia.student.spike.learn.engine.CardCite
import com.ixdevia.student.spike.learn.engine.CardDrawing
import com.ixdevia.student.spike.learn.text.bnDigits

/**
 * The AI grounding builder: decides which book lines an AI request may carry, and builds the
 * stored rows, cards and labels for its replies.
 */
object BookAskAi {

    /**
     * Card cite anchors are this prefix plus a passage or cite id such as p2; lineOf strips the
     * prefix to find the line anchor.
     */
    const val CITE_PREFIX = "bookline."
    /**
     * Lines a main window takes after its anchor; nextLines also skips this many lines past the
     * last carried line, so it starts beyond that window.
     */
    const val LINES_AFTER = 8
    const val LINES_BEFORE = 2
    /**
     * How many main passages remain once any cross-book passage is placed.
     */
    const val MAX_MAIN_WITH_CROSS = 4
    const val NEXT_LINES = 16
    /**
     * A release or topic id must match this before it goes into the request: a lowercase letter or
     * digit, then 1 to 79 more lowercase letters, digits or hyphens, so 2 to 80 chars in all.
     */
    private val ID = Regex("[a-z0-9][a-z0-9-]{1,79}")

    /**
     * The first ref of selection that resolves to a line decides the book, or the first ref of
     * about when selection is empty; otherwise the hint is used only when the shelf has that book.
     */
    fun originOf(
        papers: List<LoadedPaper>,
        selection: List<LineRef>,
        about: List<LineRef>,
        hint: String?,
    ): String? = originOf(AskShelf(papers), selection, about, hint)

    /** The source book the whole AI selection is confined to (or null = subject-broad). */
    private fun originOf(
        shelf: AskShelf,
        selection: List<LineRef>,
        about: List<LineRef>,
        hint: String?,
    ): String? =
        (selection.ifEmpty { about }.firstNotNullOfOrNull { ref -> shelf.line(ref)?.let { shelf.bookOf(ref) } }
            ?: hint?.takeIf { shelf.hasBook(it) })

    /** The reply to show when no grounding was built: book switched off, select first, or not in the book. */
    fun unanswered(
        papers: List<LoadedPaper>,
        policy: AskPolicy,
        selection: List<LineRef>,
        about: List<LineRef>,
        hint: String?,
    ): AskAiReply {
        // With no origin book there is nothing to switch off or select from, so the reply is
        // NotInBook.
        val s = originOf(papers, selection, about, hint) ?: return AskAiReply.NotInBook
        // At Selection level with neither selection nor about lines, the user is asked to select
        // first; with lines, or at any other level but Off, nothing usable was found, so the reply
        // is NotInBook.
        return when (policy.level(s)) {
            AskLevel.Off -> AskAiReply.BookOff
            AskLevel.Selection ->
                if (selection.isEmpty() && about.isEmpty()) AskAiReply.SelectFirst
                else AskAiReply.NotInBook
            else -> AskAiReply.NotInBook
        }
    }

    /** Whether the selection anchor's book is switched off. */
    fun selectionOff(
        papers: List<LoadedPaper>,
        policy: AskPolicy,
        selection: List<LineRef>,
    ): Boolean {
        // An empty selection has no anchor and never counts as switched off; about lines and the
        // hint are not consulted here.
        if (selection.isEmpty()) return false
        val s = originOf(papers, selection, emptyList(), null) ?: return false
        return policy.level(s) == AskLevel.Off
    }

    /**
     * Returns null when the question cleans to empty, when a switched-off origin book has focus
     * lines, when no passage is built, or when the paper address fails ID. When index is given,
     * ranked cross-book lines are added to the carried candidates.
     */
    fun grounding(
        papers: List<LoadedPaper>,
        r: BookAskResult,
        topicId: String?,
        selection: List<LineRef>,
        scope: String?,
        policy: AskPolicy,
        exclude: Set<String> = emptySet(),
        carried: List<LineRef> = emptyList(),
        about: List<LineRef> = emptyList(),
        origin: String? = null,
        index: BookAskIndex? = null,
        skipLines: Set<LineRef> = emptySet(),
    ): AskAiGrounding? {
        // Control chars become spaces before AskLogic.clean, so they cannot reach the request
        // text.
        val question = AskLogic.clean(r.query.map { if (it.isISOControl()) ' ' else it }.joinToString(""))
        if (question.isEmpty()) return null
        val shelf = AskShelf(papers)
        // skip holds every line no passage may contain: the lines of excluded question contexts
        // plus skipLines.
        val skip = excludedLines(papers, exclude) + skipLines

        // A non-null confine ties the turn to one origin book; null makes it subject-broad,
        // drawing only from Cross books.
        val confine = originOf(shelf, selection, about, hint = origin)
        // Skipped selected lines are dropped, but confine was already decided from the full
        // selection.
        val selected = selection.filter { it !in skip }
        // Focus comes from the filtered selection, or from about only when there is no selection
        // at all.
        val confinedFocus =
            if (confine == null) emptyList()
            else focusLines(shelf, if (selection.isNotEmpty()) selected else about, confine)
        val confinedLevel = confine?.let { policy.level(it) }

        // A switched-off origin book with focus lines gets no request.
        if (confine != null && confinedLevel == AskLevel.Off && confinedFocus.isNotEmpty()) return null

        // Main and cross passages share one Builder, so a line taken by an earlier passage is
        // refused by every later one.
        val builder = Builder(shelf, skip)

        // 1 the immediate anchor passages
        val immediate = r.entries.mapNotNull { it.open }
        val mains = mutableListOf<Built>()
        val crosses = mutableListOf<Built>()
        // Running char total of main passages, checked against AskAiLogic.MAX_TOTAL.
        var used = 0

        if (confine == null) {
            // The opened topic's chapter seeds the topic filter; without a topicId it starts
            // empty, and the first accepted passage's chapter topics fill it.
            var topic = topicId?.let { shelf.chapterOf(it, null) }?.let(::setOf).orEmpty()
            for (line in (immediate + carried).distinct()) {
                if (mains.size >= AskAiLogic.MAX_PASSAGES) break
                val bk = shelf.bookOf(line) ?: continue
                if (policy.level(bk) != AskLevel.Cross) continue
                val chapter = shelf.chapterTopics(line.pageId)
                // Pages without chapter topics cannot be matched to the topic, so they are
                // skipped.
                if (chapter.isEmpty()) continue
                if (topic.isNotEmpty() && chapter.none { it in topic }) continue
                // Window of 2 lines before and 8 after the anchor, cut to 1,500 chars. Null when
                // the anchor is covered, skipped or missing, or when its text is blank.
                val built = builder.span(line, LINES_BEFORE, LINES_AFTER, 1500)
                    ?: continue
                // The loop ends at the first passage that would overflow the total; it does not
                // try shorter later ones.
                if (used + built.chars > AskAiLogic.MAX_TOTAL) break
                mains += builder.take(built)
                used += built.chars
                if (topic.isEmpty()) topic = chapter
            }
        } else {
            when (confinedLevel) {
                AskLevel.Off -> Unit // nothing from a switched-off book
                // Selection level sends exactly the focus lines, with no surrounding window.
                AskLevel.Selection -> mains += builder.exact(confinedFocus)
                else -> for (line in (selected + immediate + carried).distinct()) {
                    if (mains.size >= AskAiLogic.MAX_PASSAGES) break
                    // At other levels, windows come from selected, opened and carried lines, but
                    // only from lines in the origin book.
                    if (shelf.bookOf(line) != confine) continue
                    val built = builder.span(line, LINES_BEFORE, LINES_AFTER, 1500)
                        ?: continue
                    if (used + built.chars > AskAiLogic.MAX_TOTAL) break
                    mains += builder.take(built)
                    used += built.chars
                }
            }

            // 2 cross-book passages: only books granted Cross, only pages in the anchor's chapter
            //   topics, at most 4 passages and 2 per book
            val crossBooks = shelf.books().filterTo(mutableSetOf()) {
                // Cross books are all other books the policy marks Cross.
                it != confine && policy.level(it) == AskLevel.Cross
            }
            if (crossBooks.isNotEmpty()) {
                // Cross candidates come only from carried lines that sit in a cross book and are
                // not skipped.
                val candidates = carried.filter { shelf.bookOf(it) in crossBooks && it !in skip }
                // The topic filter is the anchor side's chapter topics, or failing that, the first
                // candidate or opened cross-book line whose page has chapter topics.
                val topic = anchorTopics(shelf, confinedFocus, topicId, confine, mains).ifEmpty {
                    (candidates + immediate.filter { shelf.bookOf(it) in crossBooks })
                        .firstNotNullOfOrNull { shelf.chapterTopics(it.pageId).takeIf { t -> t.isNotEmpty() } }
                        .orEmpty()
                }
                // With no topic to match, no cross passage is placed.
                if (topic.isNotEmpty()) {
                    // Carried candidates are kept only when their page shares a topic, and they
                    // are tried before ranked lines.
                    val chosen = candidates.filter { shelf.chapterTopics(it.pageId).any { t -> t in topic } }
                    // index-ranked lines from the cross books
                    val ranked = index?.let { ix ->
                        val focusText = BookAskLogic.selectionText(papers, confinedFocus)
                        // Ranking is built from the question, the focus text and the anchor
                        // subtopic's title; the scoring itself is inside BookAskCross.rank.
                        val subtopic = BookAskCross.anchorTopic(shelf, topicId, confinedFocus)
                        val rq = BookAskCross.query(question, focusText, subtopic?.let(shelf::topicTitle))
                        BookAskCross.rank(shelf, ix, rq, exclude, skip, crossBooks, topic, BookAskCross.subtopicLines(shelf, subtopic), BookAskLogic.questionLines(papers).keys)
                    }.orEmpty().map { it.ref }
                    // Budgets assume that only the first four mains stay, since that is all that
                    // remains once any cross passage is placed.
                    val placed = mains.take(MAX_MAIN_WITH_CROSS)
                    val placedChars = placed.sumOf { it.chars }
                    // Example: if those four mains use 3,000 chars, cap is the smaller of
                    // BookAskCross.MAX_CHARS and AskAiLogic.MAX_TOTAL minus 3,000.
                    val cap = minOf(BookAskCross.MAX_CHARS, AskAiLogic.MAX_TOTAL - placedChars)
                    // Cross slots likewise leave room for the kept mains within
                    // AskAiLogic.MAX_PASSAGES.
                    val crossMax = minOf(BookAskCross.MAX_PASSAGES, AskAiLogic.MAX_PASSAGES - placed.size)
                    var crossChars = 0
                    val perBook = HashMap<String, Int>()
                    for (line in (chosen + ranked).distinct()) {
                        if (crosses.size >= crossMax) break
                        val bk = shelf.bookOf(line) ?: continue
                        // A book that already holds BookAskCross.PER_BOOK passages is passed over,
                        // while other books can still fill slots.
                        if ((perBook[bk] ?: 0) >= BookAskCross.PER_BOOK) continue
                        val built = builder.span(line, BookAskCross.LINES_BEFORE, BookAskCross.LINES_AFTER, BookAskCross.MAX_PASSAGE_CHARS) ?: continue
                        // Unlike the main loop, an overflowing passage is skipped with continue,
                        // so a shorter later one may still fit.
                        if (crossChars + built.chars > cap) continue
                        crosses += builder.take(built)
                        crossChars += built.chars
                        perBook[bk] = (perBook[bk] ?: 0) + 1
                    }
                    // With cross-book passages placed, the main passages are cut back to the first four.
                    if (crosses.isNotEmpty() && mains.size > placed.size) {
                        // When no cross passage was placed, all mains are kept.
                        mains.clear()
                        mains += placed
                    }
                }
            }
        }
        val built = mains + crosses
        // No passage at all means no request.
        if (built.isEmpty()) return null

        // opened line → its entry key
        val anchorOf = r.entries
            .mapNotNull { e -> e.open?.let { it to e.key } }
            .toMap()

        // Passages are numbered p1, p2… with mains before crosses; citations and cite anchors
        // refer to these ids.
        val passages = mutableListOf<AskAiPassage>()
        val sources = LinkedHashMap<String, AskAiSource>()
        for (b in built) {
            val id = "p${passages.size + 1}"
            // The printed page label is trimmed and cut to 12 chars; a blank label becomes null,
            // so citeLabel falls back to its no-page text.
            val label = b.page.stub.printedLabel.trim().take(12).ifEmpty { null }
            passages += AskAiPassage(
                id = id,
                bookId = b.bookId,
                pageId = b.page.stub.pageId,
                revision = b.page.revision,
                lineKeys = b.lines.map { it.ref.lineKey },
                page = label,
                book = shelf.label(b.bookId, policy),
                text = b.text,
            )
            // The first value is the key of the result entry that opened this start line, or the
            // line's own value when no entry opened it.
            sources[id] = AskAiSource(
                anchorOf[b.start] ?: b.start.value,
                b.start.value,
                b.lp.paper.releaseId,
                "book:" + b.start.value,
                b.bookId,
            )
        }

        // The request's paper address must be a valid id, else no request is built.
        val address = confine?.let { shelf.paperOfBook(it)?.paper?.releaseId }
            ?: built.first().lp.paper.releaseId
        // The address is the origin book's paper release, or the first passage's release on a
        // subject-broad turn; an address that fails ID drops the whole request.
        if (!ID.matches(address)) return null

        // A topicId that fails ID is left out rather than failing the request. Focus is sent only
        // on a confined turn with focus lines, marked as coming from the selection or from the
        // question's about lines.
        val request = AskAiRequest(
            question = question,
            releaseId = address,
            topicId = topicId.takeIf { it != null && ID.matches(it) },
            passages = passages,
            focus = if (confine != null && confinedFocus.isNotEmpty())
                AskAiFocus(
                    if (selection.isNotEmpty()) "selection" else "question",
                    confine,
                    pageLines(shelf, confinedFocus),
                )
            else null,
            scope = scope?.take(AskAiLogic.MAX_SCOPE),
            origin = confine,
        )
        return AskAiGrounding(request, sources, policy.revision)
    }

    /**
     * The carried selection focus for a confined turn: the origin book's lines that share the
     * first line's chapter, at most 4 pages / 24 lines.
     */
    private fun focusLines(shelf: AskShelf, refs: List<LineRef>, book: String): List<LineRef> {
        val out = mutableListOf<LineRef>()
        val pages = mutableSetOf<String>()
        var chapter: String? = null
        // Unresolved lines and lines from other books are skipped. A different chapter, a new page
        // beyond AskAiLogic.MAX_FOCUS_PAGES, or reaching MAX_FOCUS_LINES ends the scan.
        for (ref in refs.distinct()) {
            if (shelf.line(ref) == null) continue
            if (shelf.bookOf(ref) != book) continue
            val pageId = ref.pageId
            val ch = shelf.stub(pageId)?.second?.bookChapterId
            // The first accepted line fixes the chapter; a null chapter matches only later null
            // chapters.
            if (out.isEmpty()) chapter = ch
            else if (ch != chapter) break
            if (pageId !in pages && pages.size >= AskAiLogic.MAX_FOCUS_PAGES) break
            pages += pageId
            out += ref
            if (out.size >= AskAiLogic.MAX_FOCUS_LINES) break
        }
        return out
    }

    /**
     * Refs are grouped by page and each group is sorted by the page's line order. Refs the page
     * lacks sort last; a missing page gives a null revision and keeps the input order.
     */
    private fun pageLines(shelf: AskShelf, refs: List<LineRef>): List<AskAiPageLines> =
        refs.groupBy { it.pageId }.map { (pageId, lines) ->
            val page = shelf.page(pageId)?.second
            val order = page?.lines?.associate { it.ref to it.order } ?: emptyMap()
            AskAiPageLines(
                pageId = pageId,
                revision = page?.revision,
                lineKeys = lines.sortedBy { order[it] ?: Int.MAX_VALUE }.map { it.lineKey },
            )
        }

    /**
     * The anchor side's chapter topics — the first focus page with any, else the chapter of the
     * topic the user opened from, else the first main passage's page.
     */
    private fun anchorTopics(
        shelf: AskShelf,
        focus: List<LineRef>,
        topicId: String?,
        book: String,
        main: List<Built>,
    ): Set<String> {
        focus.firstNotNullOfOrNull { shelf.chapterTopics(it.pageId).takeIf { t -> t.isNotEmpty() } }
            ?.let { return it }
        // The opened topic's chapter is looked up within the origin book's paper.
        topicId?.let { shelf.chapterOf(it, shelf.paperOfBook(book)) }?.let { return setOf(it) }
        main.firstOrNull()?.let { shelf.chapterTopics(it.page.stub.pageId) }?.let { return it }
        return emptySet()
    }

    /**
     * Cuts [lines] down to at most [cap] displayed chars while keeping the line at [start]:
     * first from the end, then from the front. Null when [start] is missing, or when a cap
     * under 1,500 still can't be met.
     */
    internal fun fit(lines: List<Line>, start: Int, cap: Int): List<Line>? {
        // A negative start means the anchor was filtered out of the window.
        if (start < 0) return null
        var end = lines.size
        // The end never drops below the start line, so the start line stays in. Example with
        // 600-char lines, start 1 and cap 1,500: four lines join to 2,403 chars, three to 1,802,
        // two to 1,201, so end stops at 2 and from stays 0.
        while (textLength(lines.subList(0, end)) > cap && end - 1 > start) end--
        var from = 0
        while (textLength(lines.subList(from, end)) > cap && from < start) from++
        val out = lines.subList(from, end).toList()
        // A cap of 1,500 or more returns the cut lines even when the start line alone is still too
        // long; Built.chars then counts that passage as 1,500.
        return if (textLength(out) <= cap || cap >= 1500) out else null
    }

    private fun textLength(lines: List<Line>): Int = passageText(lines).length

    /**
     * Each passage's source anchor is parsed back into a line ref; anchors that do not parse are
     * dropped.
     */
    fun carriedLines(g: AskAiGrounding?): List<LineRef> {
        if (g == null) return emptyList()
        return g.request.passages.mapNotNull { p -> g.sources[p.id]?.anchor?.let { LineRef.parse(it) } }
    }

    fun carriedLines(r: StoredReply?): List<LineRef> =
        r?.carried?.mapNotNull { LineRef.parse(it) }.orEmpty()

    /**
     * The lines that continue the last carried line: the first non-heading line after its
     * window on the same page, and the first non-heading line of the book's next page.
     */
    fun nextLines(papers: List<LoadedPaper>, carried: List<LineRef>): List<LineRef> {
        val last = carried.lastOrNull() ?: return emptyList()
        val (lp, page) = AskShelf(papers).page(last.pageId) ?: return emptyList()
        val ordered = page.lines.sortedBy { it.order }
        val at = ordered.indexOfFirst { it.ref == last }
        val out = ArrayList<LineRef>()
        if (at >= 0) {
            // Skips the last line and the LINES_AFTER lines a span would already include, then
            // takes the first line whose unit does not start with heading.
            ordered.drop(at + LINES_AFTER + 1).firstOrNull { !it.unit.startsWith("heading") }?.let { out += it.ref }
        }
        val stub = page.stub
        // The next page is the stub with the smallest higher sequence for the same book and
        // edition within this paper; at the book's end it is null.
        val nextStub = lp.paper.stubs.values
            .filter { it.bookId == stub.bookId && it.editionId == stub.editionId && it.sequence > stub.sequence }
            .minByOrNull { it.sequence }
        val nextPage = nextStub?.let { lp.paper.lines.page(it.pageId) }
        nextPage?.lines?.sortedBy { it.order }?.firstOrNull { !it.unit.startsWith("heading") }?.let { out += it.ref }
        // At most two refs come back: the same-page line first, then the next page's line.
        return out.take(2)
    }

    /** One passage: lines of one page with their wire-safe text. */
    private class Built(
        val lp: LoadedPaper,
        val page: Page,
        val lines: List<Line>,
        val start: LineRef,
        val bookId: String,
    ) {
        /**
         * Text is computed once at construction; chars caps it at 1,500, so one oversized line
         * counts 1,500 toward the budgets.
         */
        val text: String = AskAiLogic.wireSafe(passageText(lines))
        val chars: Int get() = minOf(text.length, 1500)
    }

    /** Cuts line windows around anchors and keeps lines from repeating within one request. */
    private class Builder(val shelf: AskShelf, val skip: Set<LineRef>) {
        /**
         * Lines already taken by this request's passages; span and exact both refuse them.
         */
        val covered = HashSet<LineRef>()

        fun span(start: LineRef, before: Int, after: Int, cap: Int): Built? {
            // An anchor that is covered or skipped yields no passage, not a shifted window.
            if (start in covered || start in skip) return null
            val (lp, page) = shelf.page(start.pageId) ?: return null
            val ord = page.lines.sortedBy { it.order }
            val center = ord.indexOfFirst { it.ref == start }.takeIf { it >= 0 } ?: return null
            // The window is cut before covered and skipped lines are filtered out, so it can hold
            // fewer than before + 1 + after lines.
            val window = ord.subList(maxOf(0, center - before), minOf(ord.size, center + after + 1))
                .filter { it.ref !in covered && it.ref !in skip }
            // The start's index is found again after filtering, and fit receives the caller's cap.
            val trimmed = fit(window, window.indexOfFirst { it.ref == start }, cap) ?: return null
            if (passageText(trimmed).isBlank()) return null
            return Built(lp, page, trimmed, start, page.stub.bookId)
        }

        /** Exact mode: the selected lines grouped by page, in runs of at most 16 lines / 1,500 chars. */
        fun exact(refs: List<LineRef>): List<Built> {
            val out = mutableListOf<Built>()
            var picked = 0
            // Pages follow the order in which they first appear, but within a page lines follow
            // page order, not selection order.
            for ((pageId, group) in refs.filter { it !in skip && it !in covered }.groupBy { it.pageId }) {
                val (lp, page) = shelf.page(pageId) ?: continue
                val want = group.toSet()
                val runs = mutableListOf<MutableList<Line>>()
                for (line in page.lines.sortedBy { it.order }.filter { it.ref in want }) {
                    val run = runs.lastOrNull()
                    // A line joins the current run while the run is under MAX_LINES_PER_PASSAGE
                    // lines and the joined text stays within 1,500 chars. Otherwise it starts a
                    // new run, so selected lines with gaps between them can share a run.
                    if (run != null && run.size < AskAiLogic.MAX_LINES_PER_PASSAGE && textLength(run + line) <= 1_500) run += line
                    else runs += mutableListOf(line)
                }
                for (run in runs) {
                    // Once MAX_PASSAGES is reached, the rest are skipped, though later pages are
                    // still looped over.
                    if (out.size >= AskAiLogic.MAX_PASSAGES || passageText(run).isBlank()) continue
                    val built = Built(lp, page, run, run.first().ref, page.stub.bookId)
                    // break leaves only this page's runs; a later page's smaller run can still fit
                    // the total.
                    if (picked + built.chars > AskAiLogic.MAX_TOTAL) break
                    out += take(built)
                    picked += built.chars
                }
            }
            return out
        }

        /**
         * Lines count as covered only after take; span and the Built constructor do not mark them.
         */
        fun take(built: Built): Built = built.also { covered += built.lines.map { l -> l.ref } }
    }

    // ── stored entry ──────────────────────────────────────────────────────────────────────────

    /** Model citations → the stored cites (first three distinct pages), the cited book count and the carried lines. */
    fun stored(
        reply: AskAiReply.Answered,
        g: AskAiGrounding,
    ): Triple<List<StoredCite>, Int, List<String>> {
        // Citations naming unknown ids, or ids without a source anchor, are dropped; among
        // citations to the same book and page, the first is kept.
        val byId = g.request.passages.associateBy { it.id }
        val books = g.request.passages.map { it.bookId }.distinct().size
        val cited = reply.citations
            .mapNotNull { byId[it]?.takeIf { _ -> g.sources[it]?.anchor != null } }
            .distinctBy { it.bookId to it.pageId }
        val cites = cited.take(3).map {
            // The labels name the book only when the request held passages from more than one
            // book; getValue and !! rely on the filter above.
            StoredCite(it.id, g.sources.getValue(it.id).anchor!!, citeLabel(it, books > 1), it.bookId)
        }
        // The used count covers every cited book, not only the three stored.
        val used = cited.map { it.bookId }.distinct().size
        return Triple(cites, used, carriedLines(g).map { it.value })
    }

    /**
     * The page number is shown in bnDigits. The book name is prefixed only on a multi-book request
     * with a book label, and a missing page gives the fallback text.
     */
    fun citeLabel(p: AskAiPassage, multi: Boolean): String {
        val page = p.page?.let(::bnDigits)
        return if (multi && p.book != null) "${p.book} · ${if (page != null) "পৃ. $page" else "বইয়ে দেখো"}"
        else if (page != null) "পৃষ্ঠা $page" else "বইয়ে দেখো"
    }

    /** The ledger card for a saved AI reply. */
    fun card(reply: StoredReply, label: String, drawKey: String? = null): CardAsk {
        // faq replies are marked verified; all others are marked ai.
        val origin = when {
            reply.faq -> "verified"
            else -> "ai"
        }
        // Each anchor carries the stored cite id behind CITE_PREFIX, which lineOf(StoredReply)
        // resolves.
        val cites = reply.cites.take(3).map { CardCite("$CITE_PREFIX${it.id}", it.label) }
        // The drawing section is built only when both drawKey and a stored drawing exist.
        return CardAsk("AI উত্তর", label, AskAiText.blocks(reply.answer), null, origin, cites,
            drawKey?.let { reply.drawing?.let { d -> cardDrawing(d, it) } })
    }

    /** The stored drawing → the saved card's drawing section, with the drawing page copy. */
    fun cardDrawing(d: AskDrawing, key: String): CardDrawing =
        CardDrawing(
            d.sceneJson,
            d.avoidJson,
            d.locked,
            d.paragraphs,
            key,
            d.start,
            AskDrawCopy.page().toString(),
        )

    /** The line anchor behind a saved reply's cite anchor. */
    fun lineOf(reply: StoredReply?, citeAnchor: String): String? {
        // Anchors without the prefix, or a null reply, give null; otherwise the cite with the
        // matching id supplies the anchor.
        if (!citeAnchor.startsWith(CITE_PREFIX) || reply == null) return null
        return reply.cites?.firstOrNull { it.id == citeAnchor.removePrefix(CITE_PREFIX) }?.anchor
    }

    /** The lines of question contexts in [exclude] (ids with an optional "cq:" prefix and "#" suffix). */
    fun excludedLines(papers: List<LoadedPaper>, exclude: Set<String>): Set<LineRef> {
        if (exclude.isEmpty()) return emptySet()
        // Example: cq:abc#2 and abc both reduce to abc.
        val ids = exclude.map { it.removePrefix("cq:").substringBefore('#') }.toSet()
        val out = HashSet<LineRef>()
        for (lp in papers) {
            // For each matching occurrence, the stimulus, stem, option lines, part lines with
            // their answers and solutions, solution, answer and key line are all collected.
            for (occurrence in lp.paper.bank.occurrences.values) {
                if (occurrence.canonicalQuestionId !in ids) continue
                out += occurrence.stimulus
                out += occurrence.stem
                out += occurrence.options.flatMap { it.lines }
                out += occurrence.parts.flatMap { it.lines + it.answer + it.solution }
                out += occurrence.solution
                out += occurrence.answer
                occurrence.keyLine?.let { out += it }
            }
        }
        return out
    }

    /**
     * Lines are joined with newlines after SearchKey.nfcPlain and the result is trimmed; this
     * length is what fit and the budgets measure.
     */
    fun passageText(lines: List<Line>): String =
        lines.joinToString("\n") { SearchKey.nfcPlain(it.runs) }.trim()

    /** The subject/paper name plus the topic's chapter and deepest non-chapter node, at most 200 chars. */
    fun scope(lp: LoadedPaper?, topicId: String?): String? {
        val topicMap = lp?.paper?.topicMap ?: return null
        // The paper name is used alone when it already contains the subject name; otherwise the
        // subject comes first, then the paper.
        val parts = mutableListOf(
            if (topicMap.paperName.contains(topicMap.subjectName)) topicMap.paperName
            else listOf(topicMap.subjectName, topicMap.paperName).joinToString(" ")
        )
        // Walks parent links up from the topic, at most 8 nodes, then reverses so the path runs
        // root first.
        val path = generateSequence(topicId?.let { topicMap.node(it) }) { n -> n.parentId?.let { topicMap.node(it) } }
            .take(8).toList().reversed()
        // The chapter part is the first chapter node from the root; the topic part is the deepest
        // non-chapter node, which may sit above the chapter.
        path.firstOrNull { it.level == TopicLevel.CHAPTER }?.let { parts += "অধ্যায়: ${it.titleBn}" }
        path.lastOrNull { it.level != TopicLevel.CHAPTER }?.let { parts += "টপিক: ${it.titleBn}" }
        // Blank parts are dropped, and the text is cleaned and cut to MAX_SCOPE; an empty result
        // gives null.
        return AskLogic.clean(parts.filter { it.isNotBlank() }.joinToString(" · ")).take(AskAiLogic.MAX_SCOPE).trim().ifEmpty { null }
    }

    /** The ledger card for a fresh AI reply. */
    fun card(reply: AskAiReply.Answered, g: AskAiGrounding): CardAsk {
        // Citations are filtered and deduplicated the same way as in stored, so the fresh card and
        // the stored row show the same cites.
        val byId = g.request.passages.associateBy { it.id }
        val books = g.request.passages.map { it.bookId }.distinct().size
        val cited = reply.citations
            .mapNotNull { byId[it]?.takeIf { _ -> g.sources[it]?.anchor != null } }
            .distinctBy { it.bookId to it.pageId }
        val cites = cited.take(3).map { CardCite("$CITE_PREFIX${it.id}", citeLabel(it, books > 1)) }
        // The origin line says where the answer's text came from.
        val usedBooks = cited.map { it.bookId }.distinct().size
        // reply.origin picks the label first; otherwise more than one cited book uses
        // BookAskAiCopy's multi-book label.
        val label = when {
            reply.origin == "book_and_general" -> "AI · বইয়ের লাইন আর বাইরের ব্যাখ্যা · ছাপা লেখা নয়"
            reply.origin == "general" -> "AI · বইয়ের বাইরের ব্যাখ্যা · ছাপা লেখা নয়"
            usedBooks > 1 -> BookAskAiCopy.sourceMulti(usedBooks)
            else -> "AI · বইয়ের লাইন পড়ে লেখা · ছাপা লেখা নয়"
        }
        return CardAsk("AI উত্তর", label, AskAiText.blocks(reply.answer), null, "ai", cites)
    }

    /**
     * Maps each failure kind to its user-facing line; the when covers every kind listed.
     */
    fun failureLine(kind: AskAiFailure): String = when (kind) {
        AskAiFailure.Offline -> "ইন্টারনেট নেই"
        AskAiFailure.Timeout -> "উত্তর আসতে বেশি সময় লাগছে · আবার চেষ্টা করো"
        AskAiFailure.BookOff -> "এই বইয়ের লেখা AI-তে পাঠানো বন্ধ আছে"
        AskAiFailure.NothingAllowed -> "এই প্রশ্নের জন্য পাঠানোর মতো বইয়ের লাইন নেই · লাইন বেছে নিয়ে জিজ্ঞেস করো"
        AskAiFailure.Stale -> "বইটা হালনাগাদ করো, তারপর আবার জিজ্ঞেস করো"
        AskAiFailure.Provider -> "AI উত্তর আনা গেল না"
    }

    /** The line anchor behind a fresh reply's cite anchor. */
    fun lineOf(g: AskAiGrounding?, citeAnchor: String): String? {
        // Fresh replies resolve the id through the grounding's sources instead of through stored
        // cites.
        if (!citeAnchor.startsWith(CITE_PREFIX) || g == null) return null
        return g.sources[citeAnchor.removePrefix(CITE_PREFIX)]?.anchor
    }
}

package com.ixdevia.student.spike.reader

import com.ixdevia.student.spike.learn.book.BookEngine
import com.ixdevia.student.spike.learn.bookdata.ChapterKey
import com.ixdevia.student.spike.learn.bookdata.ChapterPinStatus
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.bookdata.MyBook
import com.ixdevia.student.spike.learn.bookdata.PageStub
import com.ixdevia.student.spike.learn.bookdata.TopicLevel
import com.ixdevia.student.spike.learn.bookdata.TopicMap
import com.ixdevia.student.spike.learn.course.ReadingPlaces
import com.ixdevia.student.spike.learn.engine.Derived
import com.ixdevia.student.spike.learn.index.IndexSection
import com.ixdevia.student.spike.learn.index.ReadTarget
import com.ixdevia.student.spike.learn.text.bnDigits

import org.json.JSONArray
import org.json.JSONObject

object ReaderTopics {

    private const val LINE_SPAN = 1_000_000L
    private const val REFERENCE_ONLY = "reference-only"

    /** A page's stub, from the paper's stubs or else from its loaded page. */
    private fun stubOf(lp: LoadedPaper, pageId: String): PageStub? =
        lp.paper.stubs[pageId] ?: lp.paper.lines.page(pageId)?.stub

    /** The paper whose book holds this stub — a drifted paper can't speak for another's map. */
    private fun paperOf(papers: List<LoadedPaper>, pageId: String): LoadedPaper? =
        papers.firstOrNull { it.paper.stubs.containsKey(pageId) || it.paper.lines.page(pageId) != null }

    /**
     * The learnable topic a page belongs to, walked up from its section's
     * subtopic to the topic-level ancestor.
     *
     * The section whose page range carries the page decides the scope. A page
     * no section covers takes the placed fill over the covered spans, which
     * may be nothing.
     */
    fun topicOfPage(lp: LoadedPaper, pageId: String): String? {
        val stub = stubOf(lp, pageId) ?: return null
        val key = ChapterKey(stub.bookId, stub.editionId, stub.bookChapterId)
        // Covered spans, by the LEARNER's reading order — the printed page is labelling.
        val covered = lp.index.sections
            .filter { it.chapter == key }
            .mapNotNull { s ->
                val from = stubOf(lp, s.from.pageId) ?: return@mapNotNull null
                val to = stubOf(lp, s.to.pageId) ?: return@mapNotNull null
                // A section whose endpoints sit in another chapter is dropped, so the sequences
                // compared below all belong to one chapter.
                if (from.bookChapterId != key.bookChapterId || to.bookChapterId != key.bookChapterId) null
                else (from.sequence to to.sequence) to s.subtopicId
            }
        covered.firstOrNull { (range, _) ->
            range.first <= stub.sequence && stub.sequence <= range.second
        }?.let { return topicOf(lp.paper.topicMap, it.second) }
        // The returned index points into covered, so the list handed to the fill must keep
        // covered's order.
        ReadingPlaces.fillInt(covered.map { it.first }, stub.sequence)?.let {
            return topicOf(lp.paper.topicMap, covered[it].second)
        }
        return null   // before anything this book indexes
    }

    /**
     * The subtopic whose scope holds [ref] in reading order — the finer
     * answer [topicOfPage] can't give on a page that straddles two topics.
     * Falls back to the page when the line or every section is unplaced.
     */
    fun topicOfLine(lp: LoadedPaper, ref: LineRef): String? {
        val pageStub = stubOf(lp, ref.pageId) ?: return null
        val order = lp.paper.lines.line(ref)?.order
            ?: return topicOfPage(lp, ref.pageId)
        val key = ChapterKey(pageStub.bookId, pageStub.editionId, pageStub.bookChapterId)
        // A LEARNING position — sequence orders the book, the board's lines sit inside it.
        val here = pageStub.sequence * LINE_SPAN + order
        // Covered spans first: the section that spans [ref] decides. Gaps
        // between coverage take the placed fill over the covered spans.
        val covered = lp.index.sections
            .filter { it.chapter == key }
            .mapNotNull { s ->
                val from = linePosition(lp, key, s.from) ?: return@mapNotNull null
                val to = linePosition(lp, key, s.to) ?: return@mapNotNull null
                (from to to) to s.subtopicId
            }
        covered.firstOrNull { (range, _) -> range.first <= here && here <= range.second }
            ?.let { return topicOf(lp.paper.topicMap, it.second) }
        // Once any section is placed, gaps are settled by the fill over those spans alone. A null
        // fill returns null here and never reaches the page-level answer.
        if (covered.isNotEmpty())
            return ReadingPlaces.fill(covered.map { it.first }, here)
                ?.let { topicOf(lp.paper.topicMap, covered[it].second) }
        // Not covered — page-level coverage.
        return topicOfPage(lp, ref.pageId)
    }

    /** A line's position in the chapter's reading order, or null outside the chapter. */
    private fun linePosition(paper: LoadedPaper, key: ChapterKey, ref: LineRef): Long? {
        // A section endpoint off this chapter, or on an unplaced line, drops the whole section
        // from the covered spans.
        val stub = stubOf(paper, ref.pageId)?.takeIf { it.bookChapterId == key.bookChapterId } ?: return null
        return paper.paper.lines.line(ref)?.let { stub.sequence * LINE_SPAN + it.order }
    }

    /** The heading of a stub's chapter: its chapter node, else its printed title, else the book's title. */
    private fun printedPlace(lp: LoadedPaper, stub: PageStub): String? {
        val chapter = lp.paper.books[stub.bookId]?.editions
            ?.firstOrNull { it.editionId == stub.editionId }?.chapters
            ?.firstOrNull { it.bookChapterId == stub.bookChapterId }
        // The first aligned chapter-level node names the chapter: number and title.
        chapter?.alignment?.firstNotNullOfOrNull { id ->
            lp.paper.topicMap.node(id)?.takeIf { it.level == TopicLevel.CHAPTER }
        }?.let {
            // A blank chapter title leaves just the chapter number in Bangla digits.
            return listOfNotNull(bnDigits(it.order.toString()), it.titleBn.trim().ifEmpty { null }).joinToString(" ")
        }
        // The book's title can itself be null, so a page may get no heading at all.
        return chapter?.printedTitle?.takeIf { it.isNotBlank() } ?: lp.paper.books[stub.bookId]?.title
    }

    // ── naming ───────────────────────────────────────────────────────────────

    /**
     * The topic-level ancestor of a subtopic; an inactive or unknown id is
     * resolved through the map first.
     */
    fun topicOf(map: TopicMap, subtopicId: String): String? {
        // Only the first resolved id is followed. An id that resolves to nothing names no topic.
        val anchor = if (map.node(subtopicId)?.active == true) subtopicId
            else map.resolve(subtopicId).firstOrNull() ?: return null
        var node = map.node(anchor)
        // The seen set stops the walk on a parent cycle, which yields null instead of looping.
        val seen = HashSet<String>()
        while (node != null && seen.add(node.topicId)) {
            if (node.level == TopicLevel.TOPIC) return node.topicId
            node = node.parentId?.let(map::node)
        }
        return null   // no topic-level node up the chain
    }

    /** The course's number: `১.১`. */
    fun number(map: TopicMap, topicId: String): String? {
        val t = map.node(topicId)?.takeIf { it.level == TopicLevel.TOPIC } ?: return null
        // A number needs the topic to sit directly under a chapter-level node. Otherwise there is
        // no number, and the label is the name alone.
        val chapter = t.parentId?.let(map::node)?.takeIf { it.level == TopicLevel.CHAPTER } ?: return null
        return bnDigits(chapter.order.toString()) + "." + bnDigits(t.order.toString())
    }

    fun label(map: TopicMap, topicId: String): String? {
        val name = map.node(topicId)?.titleBn?.trim().orEmpty()
        // Both parts missing gives null rather than an empty string, so title falls through to the
        // chapter heading.
        return listOf(number(map, topicId), name.ifEmpty { null }).filterNotNull().joinToString(" ").ifEmpty { null }
    }

    /**
     * The title a door names. [top] is the topmost visible line when the
     * printed page rides the paper: the sub-topic right there, not the whole
     * chapter.
     */
    fun title(papers: List<LoadedPaper>, pageId: String, top: LineRef? = null): String? {
        // The first paper that holds the page speaks for it, even if a later paper holds it too.
        val lp = paperOf(papers, pageId) ?: return null
        topicIn(lp, pageId, top)?.let { topic ->
            label(lp.paper.topicMap, topic)?.let { return it }
        }
        // No labelled topic names the page: the chapter's own heading.
        stubOf(lp, pageId)?.let { return printedPlace(lp, it) }
        return null
    }

    /**
     * The paper and topic at a page. [pageId] is the CONTENT page; [top] the
     * topmost visible line when that page carries the printed one.
     */
    fun topicAt(papers: List<LoadedPaper>, pageId: String, top: LineRef? = null): Pair<LoadedPaper, String>? {
        val lp = paperOf(papers, pageId) ?: return null
        return topicIn(lp, pageId, top)?.let { lp to it }
    }

    /**
     * A topic of [lp]'s own map only — never another paper's namesake. The
     * line-precise answer leads when [top] sits on the page; the page
     * answer covers the rest.
     */
    private fun topicIn(lp: LoadedPaper, pageId: String, top: LineRef?): String? {
        // A top line on a different page says nothing about this page and is ignored.
        if (top != null && top.pageId == pageId) {
            topicOfLine(lp, top)?.let { return it }
        }
        return topicOfPage(lp, pageId)
    }

    // ── the end of a topic ───────────────────────────────────────────────────

    /** Why a topic has nothing more to do — ordered by what the learner can do. */
    fun endKind(count: Int, reason: String?, printed: Boolean): TopicEndKind = when {
        // Order matters: any qualifying key means CHECK, even when a held reason came back.
        // PRINTED is reached only when there is neither.
        count > 0 -> TopicEndKind.CHECK
        // Only an exact match of this string marks the topic as held.
        reason == "\u098f\u0987 \u0985\u0982\u09b6\u09c7\u09b0 \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8\u0997\u09c1\u09b2\u09cb \u09ac\u09cb\u09b0\u09cd\u09a1\u09c7\u09b0 \u099c\u09a8\u09cd\u09af \u09b0\u09be\u0996\u09be \u0986\u099b\u09c7" -> TopicEndKind.HELD
        printed -> TopicEndKind.PRINTED
        else -> TopicEndKind.SOON
    }

    /**
     * Does the topic already carry printed questions — PRINTED over SOON.
     * The indexed pool answers first; the shelf's own questions for the
     * span's anchors are checked too.
     */
    fun printedQuestions(span: TopicSpan, shelf: BookShelf): Boolean {
        val pooled = span.paper.index.board(span.topicId)?.cells.orEmpty()
        // A non-empty pool in any board cell settles it without asking the shelf.
        if (pooled.any { it.pool.isNotEmpty() }) return true
        return shelf.questionsFor(span.anchors).isNotEmpty()
    }

    /** One read-only quick-check draw over the span's anchors; null without an engine. */
    internal fun end(engine: BookEngine?, d: Derived, span: TopicSpan, shelf: BookShelf, myBooks: List<MyBook>): TopicEnd? {
        if (engine == null) return null
        val draw: (List<String>) -> Pair<List<String>, String?> = { anchors ->
            engine.quickCheckKeys(d, anchors, emptySet(), null)
        }
        return end(draw, span, shelf, myBooks)
    }

    /**
     * Testable core of [end]: [quick] is the one read-only take — span anchors
     * in, (qualifying keys, held reason) out.
     */
    fun end(quick: (List<String>) -> Pair<List<String>, String?>, span: TopicSpan, shelf: BookShelf, myBooks: List<MyBook>): TopicEnd? {
        // A failed draw ends nothing.
        val (keys, reason) = runCatching { quick(span.anchors.map { it.value }) }.getOrNull() ?: return null
        // Printed questions are looked up only when the draw found no keys. A failure in that
        // lookup counts as not printed.
        val kind = endKind(keys.size, reason, printed = keys.isEmpty() && runCatching { printedQuestions(span, shelf) }.getOrDefault(false))
        // A topic still holding a check names no next topic.
        val next = if (kind == TopicEndKind.CHECK) null
            else runCatching { nextTopic(span.paper, span.topicId, span.chapter.bookId, myBooks) }.getOrNull()
        return TopicEnd(span, TopicEndDoc(span.topicId, span.end.lineKey, span.title, keys.size, next?.label, kind), next)
    }

    /** The topics a chapter's sections carry, one span per topic, in reading order of their ends. */
    fun spans(shelf: BookShelf, chapter: ChapterKey): List<TopicSpan> {
        val out = ArrayList<TopicSpan>()
        for (lp in shelf.papers) {
            val status = lp.pins[chapter]
            // A chapter with no pin entry is kept. Only a pin present and not OK skips the paper.
            if (status != null && status != ChapterPinStatus.OK) continue
            val map = lp.paper.topicMap
            val byTopic = LinkedHashMap<String, MutableList<IndexSection>>()
            for (s in lp.index.sections) {
                if (s.chapter != chapter) continue
                val topic = topicOf(map, s.subtopicId) ?: continue
                byTopic.getOrPut(topic) { ArrayList() }.add(s)
            }
            for ((topic, sections) in byTopic) {
                // An earlier paper already spoke for this topic.
                if (out.any { it.topicId == topic && it.chapter == chapter }) continue
                // Unplaced endpoints rank at MIN_VALUE, so they win only when no endpoint of the
                // topic is placed.
                val end = sections.map { it.to }.maxWithOrNull(
                    compareBy(
                        { shelf.shelfPage(it.pageId)?.stub?.sequence ?: Int.MIN_VALUE },
                        { shelf.line(it)?.order ?: Int.MIN_VALUE },
                    ),
                ) ?: continue
                // Overlapping sections can share anchors, and distinct keeps each anchor once.
                val anchors = sections.flatMap { shelf.sectionRefs(it) }.distinct()
                val title = map.node(topic)?.titleBn?.trim().orEmpty()
                out.add(TopicSpan(lp, topic, title, chapter, sections, end, anchors))
            }
        }
        // Spans whose end cannot be placed sort last.
        return out.sortedWith(
            compareBy(
                { shelf.shelfPage(it.end.pageId)?.stub?.sequence ?: Int.MAX_VALUE },
                { shelf.line(it.end)?.order ?: Int.MAX_VALUE },
            ),
        )
    }

    // ── the next topic ───────────────────────────────────────────────────────

    /** The topic after [topicId] in the map's chapter-by-chapter order. */
    fun next(map: TopicMap, topicId: String): String? {
        // Only topic-level children of each top-level node count, so a topic nested deeper, or not
        // found, has no next.
        val order = map.children(null)
            .flatMap { chapter -> map.children(chapter.topicId).filter { it.level == TopicLevel.TOPIC } }
            .map { it.topicId }
        val at = order.indexOf(topicId)
        return if (at >= 0) order.getOrNull(at + 1) else null
    }

    /**
     * The topic the course carries the learner into: the next learnable topic
     * that actually HAS a reading place.
     */
    fun nextTopic(lp: LoadedPaper, topicId: String, bookId: String?, myBooks: List<MyBook>): NextTopic? {
        val map = lp.paper.topicMap
        val seen = HashSet<String>()
        var id = topicId
        // Topics without a reading place are stepped over. The seen set ends the walk if next ever
        // revisits an id.
        while (seen.add(id)) {
            id = next(map, id) ?: return null
            val target = readTarget(lp, id, bookId, myBooks) ?: continue
            // With no label, the raw topic id names the next topic.
            return NextTopic(id, label(map, id) ?: id, target.firstLineRef)
        }
        return null   // a cycle gives up rather than spins
    }

    /**
     * The learner's first reading place for a topic: the teaching book first,
     * then the learner's own books, the curriculum, rank, and the kept or
     * current edition — never reference-only text, never a held chapter.
     */
    fun readTarget(lp: LoadedPaper, topicId: String, bookId: String?, myBooks: List<MyBook>): ReadTarget? =
        lp.index.board(topicId)?.read
            ?.filter { stubOf(lp, it.firstLineRef.pageId)?.let { s ->
                lp.paper.books[s.bookId]?.rights?.textDisplay.let { t -> t != null && t != REFERENCE_ONLY } &&
                    lp.pins[ChapterKey(s.bookId, s.editionId, s.bookChapterId)] == ChapterPinStatus.OK
            } ?: false }
            ?.sortedWith(
                compareBy(
                    { if (it.bookId == bookId) 0 else 1 },
                    { if (readTargetMine(myBooks, lp, it.bookId) != null) 0 else 1 },
                    { if (lp.paper.books[it.bookId]?.role == "nctb") 0 else 1 },
                    { lp.paper.books[it.bookId]?.rank ?: Int.MAX_VALUE },
                    { it.bookId },
                    // within a book, the edition the learner kept (current otherwise)
                    { if (readTargetMine(myBooks, lp, it.bookId)?.editionId?.let { ed -> it.editionId != ed } ?: false) 1 else 0 },
                    { if (lp.paper.books[it.bookId]?.editions?.firstOrNull { e -> e.current }?.editionId == it.editionId) 0 else 1 },
                ),
            )?.firstOrNull()

    /** The learner's own copy of a book, for this paper or for any paper. */
    private fun readTargetMine(myBooks: List<MyBook>, lp: LoadedPaper, bookId: String): MyBook? =
        myBooks.firstOrNull { it.bookId == bookId && (it.paperId == lp.paper.paperId || it.paperId.isEmpty()) }

    /**
     * Whether some subtopic of [topicId] carries printed questions in a book
     * other than [bookId].
     */
    fun printedElsewhere(papers: List<LoadedPaper>, topicId: String, bookId: String?): Boolean {
        // The first paper whose map knows the topic is the only one consulted.
        val home = papers.firstOrNull { it.paper.topicMap.node(topicId) != null } ?: return false
        return home.paper.topicMap.subtopicsOf(topicId).any { s ->
            // Elsewhere must mean a DIFFERENT book: another edition of the open
            // book teaching the topic is the same print, not a counter to show.
            val page = home.paper.topicIndex[s.topicId] ?: return@any false
            // With a null bookId, any book teaching a subtopic with questions counts as elsewhere.
            page.sections.any { section -> section.second.isNotEmpty() } &&
                page.books.any { it.bookId != bookId }
        }
    }

    /** The bank preset for one topic, as JSON. */
    fun bankPreset(topicId: String): String =
        JSONObject().put("topic", JSONArray(listOf(topicId))).toString()
}

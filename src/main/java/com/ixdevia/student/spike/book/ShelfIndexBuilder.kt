package com.ixdevia.student.spike.book

import com.ixdevia.student.spike.learn.bookdata.ChapterKey
import com.ixdevia.student.spike.learn.bookdata.ChapterPinStatus
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.bookdata.MyBook
import com.ixdevia.student.spike.learn.bookdata.PageStub
import com.ixdevia.student.spike.learn.bookdata.TopicLevel
import com.ixdevia.student.spike.learn.bookdata.TopicMap
import com.ixdevia.student.spike.learn.course.ReadingPlaces
import com.ixdevia.student.spike.learn.index.ReadTarget

/**
 * Builds the whole-shelf [ShelfIndex] from the loaded papers.
 *
 * Every page that reaches the index passes [okPage]: its chapter is pinned OK and its book is not
 * `reference-only`, so a book with no such page cannot appear.
 */
object ShelfIndexBuilder {

    private const val REFERENCE_ONLY = "reference-only"

    /**
     * The paper's stub table wins. A page known only from its loaded lines still yields the stub
     * those lines carry.
     */
    private fun stubOf(lp: LoadedPaper, pageId: String): PageStub? =
        lp.paper.stubs[pageId] ?: lp.paper.lines.page(pageId)?.stub

    private fun keyOf(s: PageStub): ChapterKey = ChapterKey(s.bookId, s.editionId, s.bookChapterId)

    /** Whether the chapter is pinned OK on the phone. */
    private fun pinOk(lp: LoadedPaper, key: ChapterKey): Boolean =
        lp.pins[key] == ChapterPinStatus.OK

    /**
     * A book missing from the paper, or with no text-display right recorded, counts as unreadable.
     * Only the exact value "reference-only" blocks a book that does record one.
     */
    private fun readable(lp: LoadedPaper, bookId: String): Boolean =
        lp.paper.books[bookId]?.rights?.textDisplay?.let { it != REFERENCE_ONLY } ?: false

    private fun okPage(lp: LoadedPaper, pageId: String): PageStub? {
        val s = stubOf(lp, pageId) ?: return null
        if (!readable(lp, s.bookId) || !pinOk(lp, keyOf(s))) return null
        return s
    }

    /** The device's own copy of the book: same book, and the same paper or no paper recorded. */
    private fun mine(lp: LoadedPaper, myBooks: List<MyBook>, bookId: String): MyBook? =
        myBooks.firstOrNull { it.bookId == bookId && (it.paperId == lp.paper.paperId || it.paperId.isEmpty()) }

    /** Owned books first, then NCTB, then catalog rank, then book id. */
    private fun bookOrder(lp: LoadedPaper, myBooks: List<MyBook>): Comparator<String> =
        compareBy(
            { if (mine(lp, myBooks, it) != null) 0 else 1 },
            { if (lp.paper.books[it]?.role == "nctb") 0 else 1 },
            { lp.paper.books[it]?.rank ?: Int.MAX_VALUE },
            { it },
        )

    /**
     * Where to read a topic in one book: the topic board's read targets plus the index sections
     * filed under the topic or its subtopics, kept only when their first page is readable and
     * pinned. Rank: the device's own edition, then the book's current edition, then the rest.
     */
    fun readTargetIn(
        lp: LoadedPaper,
        topicId: String,
        bookId: String,
        myBooks: List<MyBook>,
    ): ReadTarget? {
        val ownedEdition = mine(lp, myBooks, bookId)?.editionId
        val currentEdition = lp.paper.books[bookId]?.editions?.firstOrNull { it.current }?.editionId
        val primary = lp.index.board(topicId)?.read.orEmpty()
        // A topic's pages live in sections filed under that topic or any of its subtopics.
        val subIds = subtopicIds(lp.paper.topicMap, topicId)
        // A section counts only when its first page is readable, pinned, and lies in the section's
        // own chapter key. A first page from another edition or chapter drops the section.
        val fromSections = lp.index.sections
            .filter { section ->
                subIds.contains(section.subtopicId) && section.chapter.bookId == bookId &&
                    okPage(lp, section.from.pageId)?.let { keyOf(it) == section.chapter } == true
            }
            .map { ReadTarget(bookId = it.chapter.bookId, editionId = it.chapter.editionId, firstLineRef = it.from) }
        // Board targets may name other books, so they are filtered to this book here. Section
        // targets already are.
        return (primary + fromSections)
            .filter { it.bookId == bookId }
            .filter { okPage(lp, it.firstLineRef.pageId) != null }
            .sortedBy {
                // sortedBy is stable, so within one rank the board's targets stay ahead of section
                // targets, in their own order. When the owned and current editions are the same,
                // rank 0 applies.
                when (it.editionId) {
                    ownedEdition -> 0
                    currentEdition -> 1
                    else -> 2
                }
            }
            .firstOrNull()
    }

    private fun homeReadIn(
        lp: LoadedPaper,
        subtopicId: String,
        bookId: String,
        myBooks: List<MyBook>,
    ): HomeRead? {
        // The subtopic id is passed as the topic. okPage is repeated only to fetch the stub's
        // printed label.
        val t = readTargetIn(lp, subtopicId, bookId, myBooks) ?: return null
        val stub = okPage(lp, t.firstLineRef.pageId) ?: return null
        return HomeRead(t.firstLineRef.value, t.bookId, t.editionId, stub.printedLabel)
    }

    /**
     * The books on this phone with at least one chapter pinned OK and readable, each once,
     * ordered by [bookOrder].
     */
    fun booksOnPhone(lp: LoadedPaper, myBooks: List<MyBook>): List<String> {
        val ok = LinkedHashMap<ChapterKey, ChapterPinStatus>()
        lp.pins.forEach { (k, s) ->
            if (s == ChapterPinStatus.OK && readable(lp, k.bookId)) ok[k] = s
        }
        // distinct runs before sorting, so a book with several pinned chapters appears once.
        return ok.keys.map { it.bookId }.distinct().sortedWith(bookOrder(lp, myBooks))
    }

    /**
     * One chapter row per root node of the topic map and one topic row per TOPIC-level child.
     * The chapter row opens at its first topic with a read place; when none has one, [whole]
     * supplies the chapter's start instead.
     */
    private fun rows(
        lp: LoadedPaper,
        read: (String) -> HomeRead?,
        whole: (String) -> Triple<HomeRead, String, String>? = { null },
    ): Pair<List<ChapterRowData>, List<TopicRowData>> {
        val map = lp.paper.topicMap
        val paperId = lp.paper.paperId
        val chapters = ArrayList<ChapterRowData>()
        val topics = ArrayList<TopicRowData>()
        for (chapter in map.children(null)) {
            // Only TOPIC-level children become rows, and only they are counted in the chapter's
            // topic total.
            val subtopics = map.children(chapter.topicId).filter { it.level == TopicLevel.TOPIC }
            val topicRows = subtopics.map { sub ->
                val r = read(sub.topicId)
                val ids = subtopicIds(map, sub.topicId)
                // When no section endpoint is readable, both span ends fall back to the read's own
                // page label.
                val stated = r?.let { span(lp, ids, it.bookId, it.editionId) }
                TopicRowData(
                    paperId = paperId,
                    chapterId = chapter.topicId,
                    topicId = sub.topicId,
                    chapterOrder = chapter.order,
                    order = sub.order,
                    titleBn = sub.titleBn,
                    titleEn = sub.titleEn,
                    read = r,
                    first = stated?.first ?: r?.pageLabel,
                    last = stated?.second ?: r?.pageLabel,
                    pages = r?.let { topicPages(lp, ids, it.bookId, it.editionId) } ?: emptyList(),
                )
            }
            topics += topicRows
            // The chapter opens at the first topic, in map order, that has a read place. The
            // chapter span is taken in that read's book and edition.
            val opening = topicRows.firstNotNullOfOrNull { it.read }
            // The chapter row spans every topic of the chapter in the opening read's edition.
            val chapterSpan = opening?.let { r ->
                span(lp, subtopics.flatMap { subtopicIds(map, it.topicId) }.toSet(), r.bookId, r.editionId)
            }
            // whole is consulted only when no topic in the chapter has a read place. With the
            // default it yields null, and the row then has no opening and no labels.
            val start = if (opening == null) whole(chapter.topicId) else null
            // The trailing true is passed only for the whole-chapter start.
            chapters += if (start != null) {
                ChapterRowData(
                    paperId,
                    chapter.topicId,
                    chapter.order,
                    chapter.titleBn,
                    subtopics.size,
                    start.first,
                    start.second,
                    start.third,
                    true,
                )
            } else {
                ChapterRowData(
                    paperId,
                    chapter.topicId,
                    chapter.order,
                    chapter.titleBn,
                    subtopics.size,
                    opening,
                    chapterSpan?.first ?: opening?.pageLabel,
                    chapterSpan?.second ?: opening?.pageLabel,
                )
            }
        }
        return chapters to topics
    }

    /** The chapter ids of one edition, in the order the edition lists them. */
    private fun chapterOrder(lp: LoadedPaper, bookId: String, editionId: String): List<String> =
        lp.paper.books[bookId]?.editions?.firstOrNull { it.editionId == editionId }
            ?.chapters.orEmpty().map { it.bookChapterId }

    /**
     * Chapters the edition does not list sort after every listed one. For the order [c1, c2], c2
     * ranks 1 and an unlisted c9 ranks Int.MAX_VALUE.
     */
    private fun rank(order: List<String>, bookChapterId: String): Int =
        order.indexOf(bookChapterId).let { if (it < 0) Int.MAX_VALUE else it }

    /**
     * First/last readable page label the given sections cover in an edition, in chapter order then
     * page sequence. `null` when no endpoint page is readable and pinned.
     */
    fun span(lp: LoadedPaper, subtopicIds: Set<String>, bookId: String, editionId: String): Pair<String, String>? {
        // Both endpoints of every matching section are collected, and each is kept only if
        // readable and pinned. A span can therefore rest on one end of a section. For sections on
        // c2 page 3 and c1 page 10 with order [c1, c2], the span runs from c1 page 10's label to
        // c2 page 3's.
        val here = lp.index.sections
            .filter { subtopicIds.contains(it.subtopicId) && it.chapter.bookId == bookId && it.chapter.editionId == editionId }
            .flatMap { listOfNotNull(okPage(lp, it.from.pageId), okPage(lp, it.to.pageId)) }
        if (here.isEmpty()) return null
        val order = chapterOrder(lp, bookId, editionId)
        val sorted = here.sortedWith(compareBy({ rank(order, it.bookChapterId) }, { it.sequence }))
        return sorted.first().printedLabel to sorted.last().printedLabel
    }

    /**
     * Every pinned page between each matching section's endpoints, when both endpoints sit in the
     * same chapter, in chapter order then page sequence.
     */
    fun topicPages(lp: LoadedPaper, subtopicIds: Set<String>, bookId: String, editionId: String): List<String> {
        val order = chapterOrder(lp, bookId, editionId)
        // The set absorbs pages that several overlapping sections cover.
        val kept = linkedSetOf<PageStub>()
        lp.index.sections
            .filter { subtopicIds.contains(it.subtopicId) && it.chapter.bookId == bookId && it.chapter.editionId == editionId }
            .forEach { section ->
                val from = stubOf(lp, section.from.pageId) ?: return@forEach
                val to = stubOf(lp, section.to.pageId) ?: return@forEach
                // A section whose endpoints lie in different chapters adds no pages.
                if (from.bookChapterId != to.bookChapterId) return@forEach
                // Pages in between need only a pinned chapter. When to precedes from in sequence,
                // the range is empty and nothing is added.
                kept += lp.paper.stubs.values.filter {
                    it.bookId == bookId && it.editionId == editionId &&
                        it.bookChapterId == from.bookChapterId &&
                        it.sequence in from.sequence..to.sequence && pinOk(lp, keyOf(it))
                }
            }
        return kept.sortedWith(compareBy({ rank(order, it.bookChapterId) }, { it.sequence })).map { it.pageId }
    }

    /** The topic and chapter a page was filed under, or `null` for an unknown page. */
    fun placeOf(lp: LoadedPaper, pageId: String): Place? =
        stubOf(lp, pageId)?.let { Places(lp).of(it) }

    /**
     * A title for the page: its topic's title, else its chapter node's title, else the edition's
     * printed chapter title, else the book title.
     */
    private fun placeTitle(lp: LoadedPaper, stub: PageStub, place: Place?): String? {
        // The topic title is returned as stored. Only the chapter-node and printed titles must be
        // non-blank.
        place?.topicId?.let { lp.paper.topicMap.node(it)?.titleBn }?.let { return it }
        return place?.chapterId?.let { lp.paper.topicMap.node(it) }?.titleBn?.trim()?.takeIf { it.isNotEmpty() }
            ?: lp.paper.books[stub.bookId]?.editions?.firstOrNull { it.editionId == stub.editionId }
                ?.chapters?.firstOrNull { it.bookChapterId == stub.bookChapterId }
                ?.printedTitle?.takeIf { it.isNotBlank() }
            ?: lp.paper.books[stub.bookId]?.title
    }

    fun placeTitle(lp: LoadedPaper, pageId: String): String? {
        val stub = stubOf(lp, pageId) ?: return null
        return placeTitle(lp, stub, Places(lp).of(stub))
    }

    /** The lowest-ordered line of a loaded page. */
    private fun firstLine(lp: LoadedPaper, pageId: String): LineRef? =
        lp.paper.lines.page(pageId)?.lines?.minByOrNull { it.order }?.ref

    /**
     * The first line of a page, or failing that the first line of a later page of the same
     * chapter, in the first paper that knows the page.
     */
    fun pageLine(papers: List<LoadedPaper>, pageId: String): LineRef? {
        // Only the first paper that knows the page is searched. Later papers are not tried, even
        // when this one yields no line.
        val lp = papers.firstOrNull { it.paper.stubs.containsKey(pageId) || it.paper.lines.page(pageId) != null }
            ?: return null
        firstLine(lp, pageId)?.let { return it }
        val stub = stubOf(lp, pageId) ?: return null
        // The fallback walks later stubs of the same chapter key in ascending sequence. It returns
        // the first one that has loaded lines.
        return lp.paper.stubs.values
            .filter { keyOf(it) == keyOf(stub) && it.sequence > stub.sequence }
            .sortedBy { it.sequence }
            .firstNotNullOfOrNull { firstLine(lp, it.pageId) }
    }

    /** The topic's own id plus the ids of its subtopics. */
    private fun subtopicIds(map: TopicMap, subtopicId: String): Set<String> =
        map.subtopicsOf(subtopicId).map { it.topicId }.toSet() + subtopicId

    /**
     * Where a whole chapter starts in one book: the first pinned book chapter whose alignment
     * reaches the chapter topic, editions ranked own → current → rest. Returns the opening read
     * and the first/last printed labels of that book chapter.
     */
    fun chapterStart(
        lp: LoadedPaper,
        chapterTopicId: String,
        bookId: String,
        myBooks: List<MyBook>,
    ): Triple<HomeRead, String, String>? {
        // okPage is not used below, so readability is checked once up front.
        if (!readable(lp, bookId)) return null
        val book = lp.paper.books[bookId] ?: return null
        val wanted = mine(lp, myBooks, bookId)?.editionId
        val map = lp.paper.topicMap

        // The CHAPTER-level ancestor of an aligned id, following renames; cycle-guarded.
        fun chapterOf(id: String): String? {
            // An unknown id is followed through its first resolution only.
            var node = map.node(id) ?: map.resolve(id).firstOrNull()?.let { map.node(it) }
            val seen = HashSet<String>()
            // add returns false on a revisited node, so a parent cycle ends the walk with null.
            while (node != null && seen.add(node.topicId)) {
                if (node.level == TopicLevel.CHAPTER) return node.topicId
                node = node.parentId?.let { map.node(it) }
            }
            return null
        }

        // sortedBy is stable. Editions of equal rank keep the book's listing order.
        val editions = book.editions.sortedBy {
            when {
                it.editionId == wanted -> 0
                it.current -> 1
                else -> 2
            }
        }
        for (edition in editions) {
            for (chapter in edition.chapters) {
                if (chapter.alignment.none { chapterOf(it) == chapterTopicId }) continue
                val key = ChapterKey(bookId, edition.editionId, chapter.bookChapterId)
                if (!pinOk(lp, key)) continue
                // Labels cover every stub of the chapter, but the start is the first page with
                // loaded lines. A chapter with none is skipped.
                val pages = lp.paper.stubs.values.filter { keyOf(it) == key }.sortedBy { it.sequence }
                val start = pages.firstNotNullOfOrNull { page -> firstLine(lp, page.pageId)?.let { page to it } }
                    ?: continue
                return Triple(
                    HomeRead(start.second.value, bookId, edition.editionId, start.first.printedLabel),
                    pages.first().printedLabel,
                    pages.last().printedLabel,
                )
            }
        }
        return null
    }

    /** The [ShelfIndex] for the given papers: per paper, one [BookIndex] per book on the phone. */
    fun build(
        papers: List<LoadedPaper>,
        myBooks: List<MyBook>,
    ): ShelfIndex = ShelfIndex(
        papers.map { lp ->
            val paperId = lp.paper.paperId
            // associateWith keeps the order of booksOnPhone, so each paper's books stay in
            // bookOrder.
            val onPhone = booksOnPhone(lp, myBooks).associateWith { bookId ->
                val (chapters, topics) = rows(
                    lp,
                    read = { homeReadIn(lp, it, bookId, myBooks) },
                    whole = { chapterStart(lp, it, bookId, myBooks) },
                )
                BookIndex(bookId, chapters, topics)
            }
            PaperIndex(paperId, onPhone)
        },
    )

    /**
     * Ranges are rebuilt for every Places instance. Each placeOf or placeTitle call builds one.
     */
    private class Places(private val lp: LoadedPaper) {
        private class Range(val key: ChapterKey, val from: Int, val to: Int, val subtopicId: String)

        /** Section page ranges; a section whose endpoints lie outside its own chapter is dropped. */
        private val ranges = lp.index.sections.mapNotNull { s ->
            val from = stubOf(lp, s.from.pageId) ?: return@mapNotNull null
            val to = stubOf(lp, s.to.pageId) ?: return@mapNotNull null
            /**
             * Both endpoints must sit in the section's own book chapter, or the range is dropped.
             */
            if (from.bookChapterId != s.chapter.bookChapterId || to.bookChapterId != s.chapter.bookChapterId)
                return@mapNotNull null
            Range(s.chapter, from.sequence, to.sequence, s.subtopicId)
        }

        private val map = lp.paper.topicMap

        fun of(stub: PageStub): Place {
            val key = keyOf(stub)
            // A range that contains the page, else the one ReadingPlaces fills the gap with.
            val hit = ranges.firstOrNull { it.key == key && stub.sequence in it.from..it.to }
                ?: run {
                    val spans = ranges.filter { it.key == key }.map { it.from to it.to }
                    // fillInt returns an index into spans. The re-filtered list has the same
                    // order, so that index picks the matching range.
                    ReadingPlaces.fillInt(spans, stub.sequence)?.let { ranges.filter { r -> r.key == key }[it] }
                }
            val subtopic = hit?.let { active(it.subtopicId) }
            // The ancestor search includes the node itself. With no TOPIC ancestor, topicId stays
            // null.
            val topicId = subtopic?.let { ancestor(it, TopicLevel.TOPIC) }
            // Without a section's chapter, fall back to the book chapter's alignment.
            val chapterId = subtopic?.let { ancestor(it, TopicLevel.CHAPTER) }
                ?: lp.paper.books[stub.bookId]?.editions?.firstOrNull { it.editionId == stub.editionId }
                    ?.chapters?.firstOrNull { it.bookChapterId == stub.bookChapterId }
                    ?.alignment?.firstNotNullOfOrNull { id -> active(id)?.let { ancestor(it, TopicLevel.CHAPTER) } }
            return Place(topicId, chapterId)
        }

        /** A page can be filed under a retired id — follow the rename. */
        private fun active(topicId: String): String? {
            val node = map.node(topicId)
            if (node != null && node.active) return topicId
            // An inactive id with no resolution keeps its own id. An id unknown to the map and to
            // resolve gives null.
            return map.resolve(topicId).firstOrNull() ?: map.node(topicId)?.topicId
        }

        /** The node itself or its nearest ancestor at the given level, cycle-guarded. */
        private fun ancestor(topicId: String, level: TopicLevel): String? {
            var node = map.node(topicId)
            val seen = mutableSetOf<String>()
            while (node != null && seen.add(node.topicId)) {
                if (node.level == level) return node.topicId
                node = node.parentId?.let(map::node)
            }
            return null
        }
    }
}

package com.ixdevia.student.spike.mission

import com.ixdevia.student.spike.learn.bookdata.ChapterKey
import com.ixdevia.student.spike.learn.bookdata.ChapterPinStatus
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.bookdata.PageStub
import com.ixdevia.student.spike.learn.course.CourseTopic
import com.ixdevia.student.spike.learn.engine.LearningEvent
import com.ixdevia.student.spike.learn.engine.PageEventV2
import com.ixdevia.student.spike.learn.index.IndexSection
import com.ixdevia.student.spike.learn.store.SavedAnchor

/** Map reading rules: a topic's pages per edition come from the page
 *  ranges of its index sections; a page counts as read once enough
 *  active time has been recorded on it. */
object MapReading {

    private fun stubOf(lp: LoadedPaper, pageId: String): PageStub? =
        lp.paper.stubs[pageId] ?: lp.paper.lines.stub(pageId)

    /** A topic's sections on a paper: own + transitive children, broken
     *  chapters skipped. */
    fun sections(lp: LoadedPaper, topicId: String): List<IndexSection> {
        val ids = lp.paper.topicMap.subtopicsOf(topicId)
            .map { it.topicId }.toSet() + topicId
        return lp.index.sections.filter { s ->
            s.subtopicId in ids &&
                lp.pins[s.chapter].let { it == null || it == ChapterPinStatus.OK }
        }
    }

    /** Ordered stubs of one section's from→to range; falls back to the
     *  first page when the range can't be resolved within one chapter. */
    fun sectionPages(
        lp: LoadedPaper,
        s: IndexSection,
        chapterPages: (ChapterKey) -> List<PageStub> = { this.chapterPages(lp, it) },
    ): List<PageStub> {
        val first = stubOf(lp, s.from.pageId) ?: return emptyList()
        val last = stubOf(lp, s.to.pageId) ?: return listOf(first)
        val chapter = ChapterKey(first.bookId, first.editionId, first.bookChapterId)
        // A range spanning two chapters has no single sequence order, so only its first page is
        // used.
        if (last.bookChapterId != first.bookChapterId) return listOf(first)
        return chapterPages(chapter)
            .filter { it.sequence in first.sequence..last.sequence }
            .ifEmpty { listOf(first) }
    }

    /** Ordered stubs of a whole chapter. */
    fun chapterPages(lp: LoadedPaper, key: ChapterKey): List<PageStub> =
        lp.paper.stubs.values
            .filter {
                it.bookId == key.bookId &&
                    it.editionId == key.editionId &&
                    it.bookChapterId == key.bookChapterId
            }
            .sortedWith(compareBy({ it.sequence }, { it.pageId }))

    /**
     * The topic's pages per edition: union over the page ranges of its
     * sections (including transitive subtopics).
     */
    fun topicPages(papers: List<LoadedPaper>, topicId: String): Map<MapEdition, Set<String>> {
        val out = linkedMapOf<MapEdition, MutableSet<String>>()
        for (lp in papers) {
            val chapters = HashMap<ChapterKey, List<PageStub>>()
            for (s in sections(lp, topicId)) {
                // The cache is kept per paper, so sections sharing a chapter filter its stubs only
                // once.
                for (stub in sectionPages(lp, s) { k ->
                    chapters.getOrPut(k) { chapterPages(lp, k) }
                }) {
                    out.getOrPut(MapEdition(stub.bookId, stub.editionId)) { linkedSetOf() }
                        .add(stub.pageId)
                }
            }
        }
        return out
    }

    /**
     * Percent of read pages in the best-read edition; null when there
     * are no pages.
     */
    fun topicPercent(
        pages: Map<MapEdition, Set<String>>,
        read: Set<String>,
    ): Int? {
        if (pages.isEmpty()) return null
        return pages.values
            .filter { it.isNotEmpty() }
            .maxOfOrNull { set -> set.count { it in read } * 100 / set.size }
    }

    /** Topic percent computed from the papers' pages for the topic. */
    fun topicPercent(
        papers: List<LoadedPaper>, topicId: String, read: Set<String>,
    ): Int? {
        return topicPercent(topicPages(papers, topicId), read)
    }

    /** Chapter % = integer mean of its topics' known percents; null when
     *  none is known. */
    fun chapterPercent(topicPercents: List<Int?>): Int? {
        val vals = topicPercents.filterNotNull()
        // Truncating mean, e.g. [100, 50, null, 33] gives 183 / 3 = 61.
        return if (vals.isEmpty()) null else vals.sum() / vals.size
    }

    /** Percent as shown: 100 once the read is done, otherwise capped at 99. */
    fun shownPercent(pagePercent: Int?, readDone: Boolean): Int? = when {
        pagePercent == null -> null
        // Done wins even at 0%. Otherwise 100 is shown as 99, so 100 appears only when done.
        readDone -> 100
        else -> pagePercent.coerceAtMost(99)
    }

    const val NOT_DONE_MAX = 99
    const val READ_MIN_ACTIVE_MS = 5_000L

    /** Printed label of the page, from the first paper that knows it. */
    fun pageLabel(papers: List<LoadedPaper>, pageId: String): String? =
        papers.firstNotNullOfOrNull { stubOf(it, pageId) }?.printedLabel

    fun firstLine(papers: List<LoadedPaper>, pageId: String): String? =
        papers.firstNotNullOfOrNull { it.paper.lines.page(pageId)?.lines?.firstOrNull()?.ref?.value }

    /**
     * What Continue opens: the resume anchor when its page is within the
     * topic's pages, else the first unread page of the first edition that
     * already has a read page, else the course's own read target.
     * [read] is the derived read-pages set. Null when there is none.
     */
    fun readTarget(
        papers: List<LoadedPaper>,
        topic: CourseTopic,
        pages: Map<MapEdition, Set<String>>,
        read: Set<String>,
        resume: SavedAnchor?,
    ): MapReadTarget? {
        // 1. Resume anchor, if its page is still within the topic's pages.
        if (resume != null &&
            pages[MapEdition(resume.bookId, resume.editionId)]?.contains(resume.pageId) == true
        ) {
            // A resume anchor without line refs falls back to the page's first line. If that page
            // has no lines either, step 1 is skipped.
            val ref = resume.lineRefs.firstOrNull()?.value ?: firstLine(papers, resume.pageId)
            if (ref != null) {
                return MapReadTarget(ref, resume.bookId, resume.editionId, resume.pageId, true)
            }
        }
        // 2. The course's edition first, then editions by read count; the
        // first one with any read page supplies its first unread page.
        val fromCourse = topic.read?.let { r ->
            pages.keys.firstOrNull {
                // A course target without an edition matches the first edition of its book in map
                // order.
                it.bookId == r.bookId && (r.editionId == null || it.editionId == r.editionId)
            }
        }
        val candidates = listOfNotNull(fromCourse) +
            pages.keys.sortedByDescending { e -> pages.getValue(e).count { it in read } }
        // Only one edition is ever searched: the first candidate with any read page. If no edition
        // has a read page, step 2 is skipped.
        for (e in candidates.firstOrNull { e -> pages.getValue(e).any { it in read } }.let {
            listOfNotNull(it)
        }) {
            for (pid in pages.getValue(e)) {
                if (pid !in read) {
                    // Unread pages with no lines are passed over, not returned.
                    val ref = firstLine(papers, pid) ?: continue
                    return MapReadTarget(ref, e.bookId, e.editionId, pid, true)
                }
            }
        }
        // 3. Fall back to the course's own read target.
        val r = topic.read ?: return null
        val ref = r.lineRef ?: return null
        // Unlike steps 1 and 2, this passes false, and the page id is taken from the line ref.
        return MapReadTarget(ref, r.bookId, r.editionId, LineRef(ref).pageId, false)
    }

    /**
     * Pages whose active time, summed over all page events, reaches
     * [READ_MIN_ACTIVE_MS].
     */
    fun readPages(events: List<LearningEvent>): Set<String> {
        val active = HashMap<String, Long>()
        for (e in events) {
            // Events with zero or negative active time add nothing.
            if (e is PageEventV2 && e.activeMs > 0) {
                active[e.pageId] = (active[e.pageId] ?: 0L) + e.activeMs
            }
        }
        // The bound is inclusive, e.g. 3_000 + 2_000 = 5_000 ms counts as read.
        return active.filterValues { it >= READ_MIN_ACTIVE_MS }.keys
    }

    /**
     * Line refs for a quick check: the first paper with sections for the
     * topic, in the preferred book if it has any there, limited to one
     * edition. Returns the chapter id and the refs, or null.
     */
    fun quickCheckAnchors(
        papers: List<LoadedPaper>,
        topicId: String,
        preferBookId: String? = null,
    ): Pair<String, List<String>>? {
        for (lp in papers) {
            val secs = sections(lp, topicId)
            if (secs.isEmpty()) continue
            // The preferred book is used only when this paper has a section in it.
            val bookId = preferBookId?.takeIf { b -> secs.any { it.chapter.bookId == b } }
                ?: secs.first().chapter.bookId
            val inBook = secs.filter { it.chapter.bookId == bookId }
            // Only the edition of the book's first section is used; sections in its other editions
            // are ignored.
            val editionId = inBook.first().chapter.editionId
            val chapters = HashMap<ChapterKey, List<PageStub>>()
            val refs = LinkedHashSet<String>()
            for (s in inBook.filter { it.chapter.editionId == editionId }) {
                refs.addAll(sectionRefs(lp, s) { k -> chapters.getOrPut(k) { chapterPages(lp, k) } })
            }
            if (refs.isNotEmpty()) {
                // Reports the chapter of the book's first section, even when refs come from
                // several chapters.
                return inBook.first().chapter.bookChapterId to refs.toList()
            }
        }
        return null
    }

    /** Line refs of one section's from→to range; the bare from/to refs
     *  when no lines are found. */
    fun sectionRefs(
        lp: LoadedPaper,
        s: IndexSection,
        chapterPages: (ChapterKey) -> List<PageStub> = { this.chapterPages(lp, it) },
    ): List<String> {
        val out = ArrayList<String>()
        for (stub in sectionPages(lp, s, chapterPages)) {
            val lines = lp.paper.lines.page(stub.pageId)?.lines ?: continue
            // Pages after the first are taken from their first line.
            var inRange = stub.pageId != s.from.pageId
            for (line in lines) {
                // On the from page, lines before the from ref are skipped.
                if (line.ref == s.from) inRange = true
                if (inRange) out.add(line.ref.value)
                if (line.ref == s.to) break
            }
        }
        // Distinct, so a section whose from and to are the same ref yields it once.
        return out.ifEmpty { listOf(s.from, s.to).map { it.value }.distinct() }
    }
}

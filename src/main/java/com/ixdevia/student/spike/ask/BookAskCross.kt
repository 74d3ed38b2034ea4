package com.ixdevia.student.spike.ask

import com.ixdevia.student.spike.learn.book.AskKind
import com.ixdevia.student.spike.learn.book.BookAskIndex
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.TopicLevel

/**
 * Cross-book retrieval: ranks lines on pages of the given books whose chapter
 * topics include an anchor topic, using [BookAskIndex.search] with a page
 * filter on the same index.
 */
object BookAskCross {
    const val PER_BOOK = 2
    const val MAX_CHARS = 3600
    const val MAX_PASSAGES = 4
    const val MAX_PASSAGE_CHARS = 900
    const val MAX_QUERY_FOCUS = 600
    const val LINES_BEFORE = 1
    const val LINES_AFTER = 4
    const val DEPTH = 80
    const val FLOOR = 0.35

    /** Score multipliers applied in [factor]. */
    const val SUBTOPIC_BONUS = 1.5
    const val OPTION_FACTOR = 0.6
    const val QUESTION_LINE_FACTOR = 0.7
    const val QUESTION_BANK_FACTOR = 0.8

    /**
     * Candidate passage pages: pages with lines in one of [books] whose
     * chapter topics include one of [anchors]. Empty when either set is empty.
     */
    fun candidatePages(
        shelf: AskShelf,
        books: Set<String>,
        anchors: Set<String>,
    ): Set<String> {
        if (books.isEmpty() || anchors.isEmpty()) return emptySet()
        val pages = mutableSetOf<String>()
        for (paper in shelf.papers) {
            for ((_, stub) in paper.paper.stubs) {
                // A page already accepted is not checked again for another stub.
                if (stub.bookId !in books || stub.pageId in pages) continue
                // Only pages that have lines in this paper count.
                if (paper.paper.lines.page(stub.pageId) == null) continue
                if (shelf.chapterTopics(stub.pageId).any { it in anchors }) pages += stub.pageId
            }
        }
        return pages
    }

    /**
     * The anchor topic: [topicId] if some paper's topic map knows it, else
     * the subtopic of the section holding the first focused line, else the
     * primary subtopic of an item holding that line, else the first chapter
     * topic of its page.
     */
    fun anchorTopic(shelf: AskShelf, topicId: String?, focus: List<LineRef>): String? {
        // An unknown topicId falls through to the focused-line lookups.
        if (topicId != null && shelf.papers.any { it.paper.topicMap.node(topicId) != null }) {
            return topicId
        }
        val ref = focus.firstOrNull() ?: return null
        for (paper in shelf.papers) {
            for (section in paper.index.sections) {
                // Sections from other books are not matched against the line.
                if (section.chapter.bookId != shelf.bookOf(ref)) continue
                if (ref in shelf.sectionLines(paper, section)) return section.subtopicId
            }
        }
        for (paper in shelf.papers) {
            paper.paper.items.values.firstOrNull { ref in it.lines && it.primarySubtopic != null }?.primarySubtopic
                ?.let { return it }
        }
        return shelf.chapterTopics(ref.pageId).firstOrNull()
    }

    /**
     * Lines under [topic] and its descendants: their section-mapped lines
     * plus the lines of items filed under them or sharing a concept key from
     * their topic index. Unknown and chapter-level topics add nothing.
     */
    fun subtopicLines(shelf: AskShelf, topic: String?): Set<LineRef> {
        if (topic == null) return emptySet()
        val result = hashSetOf<LineRef>()
        for (paper in shelf.papers) {
            val map = paper.paper.topicMap
            val node = map.node(topic)
            // A chapter-level topic would pull in whole chapters, so it is skipped.
            if (node == null || node.level == TopicLevel.CHAPTER) continue
            val topics = map.descendants(topic)
            for (section in paper.index.sections) {
                if (section.subtopicId in topics) result += shelf.sectionLines(paper, section)
            }
            val keys = topics
                .flatMap { paper.paper.topicIndex[it]?.sections.orEmpty() }
                .flatMap { it.second }
                .map { it.conceptKey }
                .toSet()
            for (item in paper.paper.items.values) {
                if (item.primarySubtopic in topics || item.conceptKey in keys) result += item.lines
            }
        }
        return result
    }

    fun factor(unit: String?, role: String?, inSubtopic: Boolean, questionLine: Boolean): Double {
        var f = if (inSubtopic) SUBTOPIC_BONUS else 1.0
        if (unit == "option" || unit == "table-cell") f *= OPTION_FACTOR
        if (questionLine) f *= QUESTION_LINE_FACTOR
        // Question-bank books rank below the others.
        if (role == "question-bank") f *= QUESTION_BANK_FACTOR
        return f
    }

    /**
     * The expanded question, the trimmed focus text (capped at
     * [MAX_QUERY_FOCUS] chars, dropped when empty) and the topic title,
     * joined by spaces.
     */
    fun query(question: String, focusText: String, topicTitle: String?): String =
        listOfNotNull(
            AskLogic.expand(question),
            focusText.trim().take(MAX_QUERY_FOCUS).takeIf { it.isNotEmpty() },
            topicTitle,
        ).joinToString(" ")

    data class Hit(val ref: LineRef, val bookId: String, val score: Double)

    /**
     * Ranked candidate lines: line hits on [candidatePages], scaled by
     * [factor], kept when at least [FLOOR] of the best score, best first.
     */
    fun rank(
        shelf: AskShelf,
        index: BookAskIndex,
        query: String,
        exclude: Set<String>,
        skip: Set<LineRef>,
        books: Set<String>,
        anchors: Set<String>,
        subtopic: Set<LineRef>,
        questionLines: Set<String>,
    ): List<Hit> {
        val pages = candidatePages(shelf, books, anchors)
        // With no candidate pages, no search is run.
        if (pages.isEmpty()) return emptyList()
        // The page filter is applied inside the search, so the DEPTH results are all lines on
        // candidate pages.
        val hits = index.search(query, exclude, DEPTH) { kind, _, pageId -> kind == AskKind.LINE && pageId in pages }
            .mapNotNull { scored ->
                val ref = LineRef.parse(scored.ref) ?: return@mapNotNull null
                if (ref in skip) return@mapNotNull null
                val role = shelf.paperOfBook(scored.bookId)?.paper?.books?.get(scored.bookId)?.role
                // Multipliers stack: an option line in the subtopic that is a question line in a
                // question-bank book scores 1.5 × 0.6 × 0.7 × 0.8 = 0.504 of its raw score.
                val factored = scored.score * factor(shelf.line(ref)?.unit, role, ref in subtopic, scored.ref in questionLines)
                Hit(ref, scored.bookId, factored)
            }
        // Returning here keeps maxOf from throwing on an empty list.
        if (hits.isEmpty()) return emptyList()
        // The floor is relative to the best hit, so the top hit always survives; with a best score
        // of 2.0, hits under 0.7 are dropped.
        val floor = hits.maxOf { it.score } * FLOOR
        // Ties are broken by line ref so equal scores keep a stable order.
        return hits.filter { it.score >= floor }.sortedWith(compareByDescending<Hit> { it.score }.thenBy { it.ref.value })
    }
}

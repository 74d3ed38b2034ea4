package com.ixdevia.student.spike.ask

import com.ixdevia.student.spike.learn.bookdata.Line
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.bookdata.Page
import com.ixdevia.student.spike.learn.bookdata.PageStub
import com.ixdevia.student.spike.learn.bookdata.TopicLevel
import com.ixdevia.student.spike.learn.index.IndexSection

/**
 * View over the shelf of loaded papers. Content lookups resolve through ALL papers, in list order.
 */
class AskShelf(val papers: List<LoadedPaper>) {

    /**
     * If several papers hold the ref, the first in list order wins.
     */
    fun line(ref: LineRef): Line? = papers.firstNotNullOfOrNull { it.paper.lines.line(ref) }

    /** The paper holding [pageId], parsed page included. */
    fun page(pageId: String): Pair<LoadedPaper, Page>? =
        papers.firstNotNullOfOrNull { p -> p.paper.lines.page(pageId)?.let { p to it } }

    /** The paper holding the stub for [pageId] (falls back to the parsed page's stub). */
    fun stub(pageId: String): Pair<LoadedPaper, PageStub>? =
        papers.firstNotNullOfOrNull { p ->
            (p.paper.stubs[pageId] ?: p.paper.lines.page(pageId)?.stub)?.let { p to it }
        }

    /** bookId of the page that holds [ref] (its stub.bookId). */
    fun bookOf(ref: LineRef): String? = stub(ref.pageId)?.second?.bookId?.takeIf { it.isNotEmpty() }

    /** The first paper whose books include [bookId]. */
    fun paperOfBook(bookId: String): LoadedPaper? = papers.firstOrNull { bookId in it.paper.books }

    fun hasBook(bookId: String): Boolean = paperOfBook(bookId) != null

    /** Shelf book list, in paper order. */
    fun books(): List<String> = papers.flatMap { it.paper.books.keys }.distinct()

    /**
     * Alignment topics of the book chapter that holds [pageId] (the page's stub selects the edition
     * and book-chapter; all editions are used when none matches).
     */
    fun chapterTopics(pageId: String): Set<String> {
        val (paper, stub) = stub(pageId) ?: return emptySet()
        val book = paper.paper.books[stub.bookId] ?: return emptySet()
        // An unmatched editionId searches every edition for the chapter.
        val ed = book.editions.filter { it.editionId == stub.editionId }.ifEmpty { book.editions }
        return ed.flatMap { e ->
            e.chapters.filter { it.bookChapterId == stub.bookChapterId }.flatMap { it.alignment }
        }.toSet()
    }

    /** Enclosing CHAPTER of a topic (parent-walk, at most 8 steps); null if none or not found. */
    fun chapterOf(topicId: String, lp: LoadedPaper?): String? {
        for (p in lp?.let { listOf(it) } ?: papers) {
            val tm = p.paper.topicMap
            var n = tm.node(topicId) ?: continue
            var depth = 0
            // Post-increment allows at most 8 parent steps, so a parentId cycle cannot loop
            // forever.
            while (n.level != TopicLevel.CHAPTER && depth++ < 8) {
                n = tm.node(n.parentId ?: break) ?: break
            }
            // A walk that ended short of a CHAPTER moves on to the next paper.
            if (n.level == TopicLevel.CHAPTER) return n.topicId
        }
        return null
    }

    /** titleBn of a topic from the first paper that has one; null if that title is blank. */
    fun topicTitle(topicId: String): String? = papers.firstNotNullOfOrNull { p ->
        p.paper.topicMap.node(topicId)?.titleBn
    }?.takeIf { it.isNotBlank() }

    /** Policy label, else a label derived from the book ([derivedLabel]). */
    fun label(bookId: String, policy: AskPolicy): String? = policy.label(bookId) ?: derivedLabel(bookId)

    /**
     * Label derived from the book. Precedence: last word of the first non-empty author name ▸ the
     * title with the paper-name prefix (and surrounding parentheses) stripped ▸ the full title.
     */
    fun derivedLabel(bookId: String): String? {
        val bp = paperOfBook(bookId) ?: return null
        // paperOfBook guarantees the key exists, so getValue cannot throw.
        val b = bp.paper.books.getValue(bookId)
        val tab = b.authorIds.firstNotNullOfOrNull { bp.paper.vocab.name("author", it)?.trim()?.takeIf(String::isNotEmpty) }
        // Last non-blank word of the trimmed name, e.g. "A B C" gives "C"; blank runs from double
        // spaces are skipped.
        val subject = tab?.split(' ')?.last { it.isNotBlank() } ?: run {
            val title = b.title.trim()
            val series = bp.paper.topicMap.paperName.trim()
            val rest = if (series.isNotEmpty() && title.startsWith(series))
                // E.g. paperName "Physics" and title "Physics (Part 1)" give "Part 1".
                title.removePrefix(series).trim().removePrefix("(").removeSuffix(")").trim() else ""
            if (rest.isNotEmpty()) rest else title
        }
        return AskPolicyJson.label(subject)
    }

    /**
     * Lines of an index section's [from, to] range, walking the chapter's pages in sequence order;
     * falls back to the two endpoints.
     */
    fun sectionLines(lp: LoadedPaper, s: IndexSection): List<LineRef> {
        val stubs = lp.paper.stubs.values
            .filter { it.bookId == s.chapter.bookId && it.editionId == s.chapter.editionId && it.bookChapterId == s.chapter.bookChapterId }
            .sortedWith(compareBy({ it.sequence }, { it.pageId }))
        val ids = stubs.map { it.pageId }
        val a = ids.indexOf(s.from.pageId)
        val b = ids.indexOf(s.to.pageId)
        // Endpoint fallback when the start page isn't in this chapter or the end precedes it;
        // distinct() leaves one ref when from equals to.
        if (a < 0 || b < a) return listOf(s.from, s.to).distinct()
        val out = mutableListOf<LineRef>()
        for (pid in ids.subList(a, b + 1)) {
            val pg = lp.paper.lines.page(pid) ?: continue
            // Pages after the first start collecting at once; on the first page, collection starts
            // at s.from's own line.
            var started = pid != s.from.pageId
            for (ln in (pg.lines ?: continue).sortedBy { it.order }) {
                if (ln.ref == s.from) started = true
                if (started) out += ln.ref
                // Only the inner loop stops; the page range already ends at the page of s.to.
                if (ln.ref == s.to) break
            }
        }
        // Also falls back when none of the range's pages are parsed or have lines.
        return out.ifEmpty { listOf(s.from, s.to).distinct() }
    }
}

package com.ixdevia.student.spike.resources

import com.ixdevia.student.spike.learn.bookdata.Line
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId

/**
 * Places resource anchors on chapter lines. A line span is accepted only when its length
 * and the digests of its first and last lines match the anchor's [LineAnchor.fingerprint];
 * otherwise the resource falls back to the topic end, marked [UNRESOLVED].
 */
object ResourceAnchors {
    /**
     * Resources with their placed anchors. Resources whose rights have expired at `nowMs`
     * are left out; chapter lines are looked up once per chapter for the whole pass.
     */
    fun views(set: ResourceSet, papers: List<LoadedPaper>, nowMs: Long = Long.MIN_VALUE): List<ResView> {
        // Shared by every anchor in this pass, so each chapter is assembled once. A null result is
        // rebuilt on the next lookup, because getOrPut treats a null value as absent.
        val cache: MutableMap<Triple<String, String, String>, List<Line>?> = HashMap()
        return set.resources
            .filter { !expired(set, it, nowMs) }
            .map { res -> ResView(res, res.anchors.map { anchor -> place(anchor, papers, cache) }) }
    }

    /** True once `nowMs` is past this resource's rights validUntil. Resources without
     *  rights, or with an unreadable validUntil, never expire client-side. */
    fun expired(set: ResourceSet, r: Res, nowMs: Long): Boolean {
        // Long.MIN_VALUE is the default from views and means no clock was given, so nothing
        // expires.
        if (nowMs == Long.MIN_VALUE) return false
        val rightsId = r.rightsId ?: return false
        val validUntil = set.rights[rightsId]?.validUntil ?: return false
        val untilMs = untilMs(validUntil) ?: return false
        // The comparison is strict: at exactly untilMs the rights are still valid.
        return nowMs > untilMs
    }

    /** A validUntil date string as UTC ms. Date-only ("2026-06-30") means end of that
     *  day in Asia/Dhaka; null when neither form parses. */
    fun untilMs(s: String): Long? {
        // A full timestamp with an offset is tried first. The return inside runCatching leaves
        // untilMs directly.
        runCatching { return OffsetDateTime.parse(s).toInstant().toEpochMilli() }
        return runCatching {
            // Date D becomes the start of D+1 in Asia/Dhaka minus 1 ms, which is the last
            // millisecond of D there.
            val endOfDay = LocalDate.parse(s).plusDays(1)
                .atStartOfDay(ZoneId.of("Asia/Dhaka"))
            endOfDay.toInstant().toEpochMilli() - 1
        }.getOrNull()
    }

    fun place(
        a: ResAnchor,
        papers: List<LoadedPaper>,
        cache: MutableMap<Triple<String, String, String>, List<Line>?> = HashMap(),
    ): ResSpot {
        // An anchor without a line span keeps its own position and carries no lines. It is not
        // marked unresolved.
        val lines = a.lines
            ?: return ResSpot(a, emptyList(), a.position)
        val unresolved = ResSpot(a, emptyList(), ResPosition.TOPIC_END, UNRESOLVED)
        val fingerprint = lines.fingerprint ?: return unresolved

        val key = Triple(lines.bookId, lines.editionId, lines.bookChapterId)
        val chapter = cache.getOrPut(key) { chapterLines(papers, lines) }
            ?: return unresolved

        // Both ends take the first matching ref and are searched independently, so a reversed span
        // (end < start) is rejected below.
        val start = chapter.indexOfFirst { it.ref == lines.from }
        val end = chapter.indexOfFirst { it.ref == lines.to }
        if (start < 0 || end < start) return unresolved
        val count = end - start + 1
        // The count must match exactly, so a span that gained or lost lines in between fails. For
        // example, indexes 3..7 give count 5.
        if (count != fingerprint.count || count > MAX_LINES) return unresolved
        if (Lt1.of(chapter[start].textKey) != fingerprint.first) return unresolved
        if (Lt1.of(chapter[end].textKey) != fingerprint.last) return unresolved
        // subList's end is exclusive, hence end + 1.
        return ResSpot(a, chapter.subList(start, end + 1).map { it.ref }, a.position)
    }

    /** All lines of one chapter, pages in stub sequence order and lines in order within
     *  each page, from the first paper that has the chapter; null when there are none. */
    fun chapterLines(papers: List<LoadedPaper>, la: LineAnchor): List<Line>? {
        for (paper in papers) {
            val book = paper.paper.books[la.bookId] ?: continue
            // The paper must list the edition under this book; matching stubs alone are not
            // enough.
            if (book.editions.none { it.editionId == la.editionId }) continue
            val stubs = paper.paper.stubs.values
                .filter {
                    it.bookId == la.bookId && it.editionId == la.editionId &&
                        it.bookChapterId == la.bookChapterId
                }
                .sortedBy { it.sequence }
            // Only a paper with no matching stubs falls through to the next paper. Once stubs
            // match, the result is returned, even if it is null.
            if (stubs.isEmpty()) continue
            return stubs
                .mapNotNull { paper.paper.lines.page(it.pageId) }
                .flatMap { page -> page.lines.sortedBy { it.order } }
                .takeIf { it.isNotEmpty() }
        }
        return null
    }

    /** Anchors spanning more lines than this resolve as unresolved. */
    const val MAX_LINES = 40

    const val UNRESOLVED = "RESOURCE_ANCHOR_UNRESOLVED"
}

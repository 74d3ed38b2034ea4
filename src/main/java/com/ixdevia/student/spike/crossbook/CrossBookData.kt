package com.ixdevia.student.spike.crossbook

import com.ixdevia.student.spike.learn.book.PrintedCopy
import com.ixdevia.student.spike.learn.bookdata.Book
import com.ixdevia.student.spike.learn.bookdata.Item
import com.ixdevia.student.spike.learn.bookdata.Line
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.bookdata.MyBook
import com.ixdevia.student.spike.learn.bookdata.Rights
import com.ixdevia.student.spike.learn.bookdata.Run
import com.ixdevia.student.spike.learn.bookdata.TopicLevel

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

import org.json.JSONArray
import org.json.JSONObject

/** Rights gates, book ordering and line payloads for the cross-book
 *  views. */
object CrossBookData {
    /**
     * Sentinel value checked in both crossBookDisplay and textDisplay. Either field set to it
     * blocks cross-book text.
     */
    const val REFERENCE_ONLY = "reference-only"

    /** Why an item's text can't be shown as selectable lines. */
    enum class Block {
        NONE,

        /** No book or rights known, text not requested, or rights forbid
         *  cross-book text display. */
        RIGHTS,

        /** rights.validUntil passed. */
        EXPIRED,

        /** Item exceeds rights.maxLinesPerItem. */
        TOO_LONG,

        /** The item has no lines, or a line didn't resolve. */
        NO_LINES,
    }

    fun crossBookText(r: Rights): Boolean =
        r.crossBookDisplay != REFERENCE_ONLY && r.textDisplay != REFERENCE_ONLY

    fun expired(r: Rights, now: Long): Boolean {
        // No validUntil means the rights never expire.
        val until = r.validUntil ?: return false
        // A full ISO instant is tried first. Otherwise the first 10 characters are read as a date,
        // valid through 23:59:59.999 UTC of that day. Anything else counts as expired.
        val ms = runCatching { Instant.parse(until).toEpochMilli() }.getOrNull() ?: runCatching {
            // Date-only → end of that day (UTC).
            LocalDate.parse(until.take(10)).plusDays(1).atStartOfDay(ZoneOffset.UTC)
                .toInstant().toEpochMilli() - 1
        }.getOrNull() ?: return true // unparseable → fail closed
        // Strictly greater, so the exact cutoff millisecond is still valid.
        return now > ms
    }

    /** Fail-closed gate for one item, in precedence
     *  rights > validUntil > maxLinesPerItem > lines-resolve. */
    fun block(lp: LoadedPaper, item: Item, now: Long, showText: Boolean = true): Block {
        // A missing book or missing rights is reported as RIGHTS, not as an error.
        val book = item.chapter.bookId.let { lp.paper.books[it] } ?: return Block.RIGHTS
        val rights = book.rights ?: return Block.RIGHTS
        // showText false is reported as RIGHTS and checked before expiry, so an expired item with
        // text off still yields RIGHTS.
        if (!showText || !crossBookText(rights)) return Block.RIGHTS
        if (expired(rights, now)) return Block.EXPIRED
        val cap = rights.maxLinesPerItem
        // The cap is checked before resolving lines, so an over-long item is TOO_LONG even if some
        // of its lines are missing.
        if (cap != null && item.lines.size > cap) return Block.TOO_LONG
        if (item.lines.isEmpty()) return Block.NO_LINES
        // Every line must resolve or the whole item is blocked, unlike linesJson, which skips
        // unresolved lines.
        for (ref in item.lines) {
            lp.paper.lines.line(ref) ?: return Block.NO_LINES
        }
        return Block.NONE
    }

    /** Alternates ordering: current edition (has a My Books entry) →
     *  NCTB → book rank → bookId. */
    fun bookOrder(lp: LoadedPaper, myBooks: List<MyBook>): Comparator<String> =
        compareBy(
            { if (mine(lp, myBooks, it, null)) 0 else 1 },
            { if (lp.paper.books[it]?.role == "nctb") 0 else 1 },
            { lp.paper.books[it]?.rank ?: Int.MAX_VALUE },
            { it },
        )

    fun mine(lp: LoadedPaper, myBooks: List<MyBook>, bookId: String, editionId: String?): Boolean =
        myBooks.any {
            // A null editionId on either side matches any edition of that book in this paper.
            it.paperId == lp.paper.paperId && it.bookId == bookId &&
                (it.editionId == null || editionId == null || it.editionId == editionId)
        }

    fun bookTitle(lp: LoadedPaper, bookId: String): String =
        lp.paper.books[bookId]?.title ?: bookId

    fun book(lp: LoadedPaper, bookId: String): Book? = lp.paper.books[bookId]

    /** Printed page label at a line, or empty when none is known. */
    fun page(lp: LoadedPaper, ref: LineRef?): String {
        // An item with no lines passes null here and gets an empty label.
        if (ref == null) return ""
        val pageId = ref.pageId
        // Lookup order is the loaded page's stub, then the line store's stub, then the paper-level
        // stubs.
        lp.paper.lines.page(pageId)?.stub?.printedLabel?.let { return it }
        lp.paper.lines.stub(pageId)?.printedLabel?.let { return it }
        return lp.paper.stubs[pageId]?.printedLabel.orEmpty()
    }

    /** The item a line belongs to. */
    fun itemOfLine(lp: LoadedPaper, ref: LineRef): Item? =
        lp.paper.items.values.firstOrNull { it.lines.contains(ref) }

    /** Topic id for a topic-map node: a topic itself, a subtopic's
     *  parent; chapters carry no topic. */
    fun topicOf(lp: LoadedPaper, nodeId: String?): String? {
        if (nodeId == null) return null
        val node = lp.paper.topicMap.node(nodeId) ?: return null
        return when (node.level) {
            TopicLevel.TOPIC -> node.topicId
            TopicLevel.SUBTOPIC -> node.parentId
            TopicLevel.CHAPTER -> null
        }
    }

    /**
     * Kinds missing from KIND_LABELS get a generic fallback label.
     */
    fun kindLabel(kind: String): String = PrintedCopy.KIND_LABELS[kind] ?: "অন্যান্য"

    // -- line payloads ----

    fun runJson(r: Run): JSONObject = when (r) {
        is Run.Text -> JSONObject().put("type", "text").put("text", r.text).apply {
            // Style flags are written only when true, so a missing key means false.
            if (r.bold) put("b", true)
            if (r.italic) put("i", true)
            if (r.underline) put("u", true)
        }
        is Run.Math -> JSONObject().put("type", "math").put("latex", r.latex).apply {
            if (r.display) put("display", true)
        }
        Run.Break -> JSONObject().put("type", "break")
    }

    fun lineJson(l: Line): JSONObject = JSONObject()
        .put("ref", l.ref.value)
        .put("unit", l.unit)
        .put("runs", JSONArray().apply { l.runs.forEach { put(runJson(it)) } })

    /** Lines in the given order; refs that don't resolve are skipped. */
    fun linesJson(lp: LoadedPaper, refs: List<LineRef>): JSONArray =
        JSONArray().apply {
            // The result can be shorter than refs, and positions don't line up with refs.
            refs.forEach { ref -> lp.paper.lines.line(ref)?.let { put(lineJson(it)) } }
        }
}

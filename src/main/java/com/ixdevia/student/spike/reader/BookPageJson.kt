/*
 * Turns reader page documents into the JSON string the book reader page renders, either for one
 * page or for a chapter of several pages. page, chapter and scanChapter each start from the shared
 * header built by base, then fill in either a TEXT payload from blocks or a SCAN payload from
 * scan. blocks walks the page's block plan (or, without a usable plan, its lines one by one),
 * delegates line items to a per-call Emitter, and interleaves strips, chips, try-cards and
 * topic-end cards keyed by block or line key. Those card maps are drained as they are placed, and
 * whatever remains is appended after the last block. scan lays out line boxes and masks the
 * still-collapsed answer groups with column-merged rects.
 */
package com.ixdevia.student.spike.reader

import com.ixdevia.student.spike.learn.bookdata.Box
import com.ixdevia.student.spike.learn.bookdata.Line
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.Run
import com.ixdevia.student.spike.learn.text.bnDigits
import com.ixdevia.student.spike.resources.ChipDoc
import com.ixdevia.student.spike.resources.EndResDoc
import com.ixdevia.student.spike.resources.PageRes
import com.ixdevia.student.spike.resources.ResourcePlacement
import com.ixdevia.student.spike.resources.StripDoc

import java.util.Locale

import kotlin.math.max
import kotlin.math.min

import org.json.JSONArray
import org.json.JSONObject

/**
 * [PageDoc] → the reader's read-state JSON, rendered by the book reader page.
 *
 * TEXT mode carries `"blocks"`, SCAN mode carries `"scan"`; both carry the page header,
 * `"selection"`, `"highlight"` and `"focus"`. A `"revealAll"` object is added only when at
 * least two answer groups are collapsed.
 */
object BookPageJson {

    /**
     * Written as "v" in every header that base builds.
     */
    const val VERSION = 1

    /**
     * A scan's "src" is this prefix followed by the page id.
     */
    const val SCAN_PREFIX = "/book/scan/"

    /**
     * A figure's "src" is this prefix, then the page id, a slash and the figure key; it is set
     * only when the rights allow figures and an asset path exists.
     */
    const val FIGURE_PREFIX = "/book/figure/"

    /** Upper bound on the pages merged into one chapter document. */
    const val MAX_CHAPTER_PAGES = 99

    /**
     * Block plan kinds accepted as given; any other kind, or a missing one, becomes "paragraph".
     * Generated kinds such as "pagebreak", "revealall", "tryex", "endcard" and "heatkey" are never
     * taken from the plan.
     */
    private val KINDS = setOf("heading", "paragraph", "list", "math", "table", "figure", "note")

    // ─── Documents ───────────────────────────────────────────────────────────────────

    fun page(d: PageDoc): String {
        // The header's mode is the requested view's code; the branch below decides separately
        // whether a scan or blocks payload is actually written.
        val obj = base(d.look, d.view.code)
        obj.put("page", JSONObject().put("id", d.page.pageId).put("title", d.title))
        // Groups whose key is not in the revealed set are still collapsed; they are the groups
        // that get scan masks and count toward the reveal-all threshold.
        val revealable = d.groups.filter { it.key !in d.revealed }
        // putIfAbsent makes a line that appears in two groups belong to the one listed first in
        // d.groups.
        val groupOf = buildMap {
            for (g in d.groups) for (ref in g.refs) putIfAbsent(ref, g)
        }
        // A SCAN view falls back to text blocks when the scan is not allowed.
        if (d.view == ReaderView.SCAN && d.scanAllowed) {
            obj.put("scan", scan(d, revealable))
        } else {
            obj.put("blocks", blocks(d, groupOf))
        }
        obj.put("selection", JSONArray(d.selection.map { it.value }))
        obj.put("highlight", JSONArray(d.highlight.map { it.value }))
        // A missing focus is written as JSON null, so the "focus" key is always present.
        obj.put("focus", d.focus?.value ?: JSONObject.NULL)
        if (revealable.size >= 2) {
            obj.put(
                "revealAll",
                JSONObject().put("label", "\u098f\u0987 \u09aa\u09be\u09a4\u09be\u09b0 \u09b8\u09ac \u0989\u09a4\u09cd\u09a4\u09b0"),
            )
        }
        return obj.toString()
    }

    /**
     * Builds one long TEXT document from several pages, with a page break between them
     * and answer-group ids scoped per page. Returns the JSON and the map from scoped id
     * to the original group.
     */
    fun chapter(
        docs: List<PageDoc>,
        look: DocLook,
        id: String,
        title: String,
        selection: List<LineRef>,
        highlight: List<LineRef>,
        focus: LineRef?,
        topInset: Int = 0,
    ): Pair<String, Map<String, AnswerGroup>> {
        // A chapter is always TEXT mode; topInset is clamped, so 200 becomes 160 and -5 becomes 0.
        val obj = base(look, ReaderView.TEXT.code).put("chapter", true)
            .put("topInset", topInset.coerceIn(0, 160))
        obj.put("page", JSONObject().put("id", id).put("title", title))
        val blocks = JSONArray()
        val groups = HashMap<String, AnswerGroup>()
        // Pages beyond MAX_CHAPTER_PAGES are dropped. A group id that does not parse after
        // stripping "g" counts as local number 0.
        docs.take(MAX_CHAPTER_PAGES).forEachIndexed { pageIndex, doc ->
            val scoped = doc.copy(groups = doc.groups.map { g ->
                val local = g.id.removePrefix("g").toIntOrNull() ?: 0
                // Page index × 100 plus the page-local number, clamped to 0..99.
                val scopedId = "g${pageIndex * 100 + local.coerceIn(0, 99)}"
                // The returned map goes from the scoped id back to the unscoped group. For
                // example, group "g7" on page index 2 becomes "g207", and "g150" there is clamped
                // to 99 and becomes "g299".
                groups[scopedId] = g
                g.copy(id = scopedId)
            })
            // A page break goes before every page except the first; its label is the printed page
            // label in Bengali digits.
            if (pageIndex > 0) blocks.put(
                JSONObject().put("kind", "pagebreak").put("key", "pb-${scoped.page.pageId}")
                    .put("page", scoped.page.pageId)
                    .put("label", bnDigits(scoped.page.stub.printedLabel))
                    .put("speech", BookReaderCopy.pageBreak(scoped.page.stub.printedLabel))
            )
            // Each page gets its own line-to-group map built from the scoped groups, so the answer
            // chips inside carry the chapter-wide ids.
            val page = blocks(scoped, buildMap {
                for (g in scoped.groups) for (ref in g.refs) putIfAbsent(ref, g)
            })
            // The page's blocks are flattened into the single chapter array in page order.
            for (i in 0 until page.length()) blocks.put(page.get(i))
            // Per-page "reveal all" entry when at least two groups of this page are collapsed.
            if (scoped.groups.count { it.key !in scoped.revealed } >= 2) {
                blocks.put(
                    JSONObject().put("kind", "revealall").put("key", "ra-${scoped.page.pageId}")
                        .put("page", scoped.page.pageId)
                        .put("label", "\u098f\u0987 \u09aa\u09be\u09a4\u09be\u09b0 \u09b8\u09ac \u0989\u09a4\u09cd\u09a4\u09b0")
                )
            }
        }
        obj.put("blocks", blocks)
        obj.put("selection", JSONArray(selection.map { it.value }))
        obj.put("highlight", JSONArray(highlight.map { it.value }))
        obj.put("focus", focus?.value ?: JSONObject.NULL)
        // Returns the JSON and the scoped-id map, so a later reveal of a scoped id can be traced
        // back to its page's group.
        return obj.toString() to groups
    }

    /**
     * Builds one SCAN document from the pages whose scans may be shown (at most 12),
     * each with its own scan and answer-group ids scoped per page. Pages without an
     * allowed scan are left out.
     */
    fun scanChapter(
        docs: List<PageDoc>,
        look: DocLook,
        id: String,
        title: String,
        selection: List<LineRef>,
        highlight: List<LineRef>,
        focus: LineRef?,
        focusPage: String?,
        focusKey: Int,
        topInset: Int = 0,
    ): Pair<String, Map<String, AnswerGroup>> {
        // Unlike chapter, the per-page content goes into a "scans" array rather than "blocks", and
        // the selection, focus and focus-page fields sit on the top-level header.
        val obj = base(look, ReaderView.SCAN.code).put("chapter", true)
        obj.put("topInset", topInset.coerceIn(0, 160))
        obj.put("page", JSONObject().put("id", id).put("title", title))
        obj.put("selection", JSONArray(selection.map { it.value }))
            .put("highlight", JSONArray(highlight.map { it.value }))
            .put("focus", focus?.value ?: JSONObject.NULL)
            .put("focusPage", focusPage ?: JSONObject.NULL)
            .put("focusKey", focusKey)
        val scans = JSONArray()
        val groups = HashMap<String, AnswerGroup>()
        // A page is kept only if its scan is allowed, its rights permit scan display and it has a
        // scan; at most 12 kept pages remain. pageIndex counts kept pages, not input pages.
        docs.filter { it.scanAllowed && it.rights.scanDisplay && it.page.page?.scan != null }
            .take(12)
            .forEachIndexed { pageIndex, raw ->
            val doc = raw.copy(groups = raw.groups.mapIndexed { i, g ->
                val scoped = "g${pageIndex * 100 + i.coerceAtMost(99)}"
                groups[scoped] = g
                g.copy(id = scoped)
            })
            // Each entry carries its own page header, and its scan masks only the groups that are
            // still collapsed.
            val one = JSONObject()
                .put(
                    "page",
                    JSONObject()
                        .put("id", doc.page.pageId)
                        .put("label", BookReaderCopy.pageBreak(doc.page.stub.printedLabel))
                        .put("title", doc.title)
                )
                .put("scan", scan(doc, doc.groups.filter { it.key !in doc.revealed }))
            val revealable = doc.groups.count { it.key !in doc.revealed }
            // "revealAll" is always present on each entry; it is JSON null when fewer than two
            // groups are collapsed.
            one.put(
                "revealAll",
                if (revealable >= 2) JSONObject().put(
                    "label",
                    "\u098f\u0987 \u09aa\u09be\u09a4\u09be\u09b0 \u09b8\u09ac \u0989\u09a4\u09cd\u09a4\u09b0",
                )
                else JSONObject.NULL,
            )
            scans.put(one)
        }
        // Returns the JSON and the map from scoped group id to original group.
        return obj.put("scans", scans).toString() to groups
    }

    // ─── Shared header ───────────────────────────────────────────────────────────────

    private fun base(look: DocLook, mode: String): JSONObject =
        JSONObject()
            .put("v", VERSION)
            .put("mode", mode)
            .put("dark", look.dark)
            .put("scale", "%.2f".format(Locale.ROOT, look.scale.coerceIn(0.5f, 3f)).toDouble())
            .put("reduceMotion", look.reduceMotion)
            // The reader's text-size preference, clamped and rounded.
            .put(
                "textSize",
                "%.3f".format(Locale.ROOT, look.textSize.coerceIn(0.7f, 1.5f)).toDouble(),
            )

    // ─── Text mode ───────────────────────────────────────────────────────────────────

    private fun blocks(d: PageDoc, groupOf: Map<LineRef, AnswerGroup>): JSONArray {
        // Output array in render order: an optional heat key, then blocks with their strips and
        // cards, then leftover cards.
        val out = JSONArray()
        d.heatKey?.let { out.put(heatKey(it)) }
        val byKey = linkedMapOf<String, Line>()
        // A duplicate line key keeps the first line; insertion order is page order, which the
        // trailing "rest" paragraph relies on.
        for (l in d.lines) byKey.putIfAbsent(l.ref.lineKey, l)
        // One Emitter serves every items call in this page, so its lastGroup carries across blocks
        // and table cells. A collapsed group whose lines span two adjacent blocks gets only one
        // chip.
        val em = Emitter(d, groupOf)
        // Topic-end cards are keyed by the line they follow; the map is mutable because
        // sectionCards removes entries as it places them.
        val endAfter = d.ends.groupByTo(HashMap()) { it.afterKey }
        val consumed = HashSet<String>() // lines already placed in a block
        // Chips, try-cards and topic-end cards are removed once placed, so each appears once;
        // whatever is left is appended at the end.
        val exWords = d.examples.groupByTo(HashMap(), { it.first }, { it.second })
        val raw = d.res
        // Chips are keyed by block key. The copy lets sectionCards remove placed chips without
        // touching the page resources.
        val chipByKey = raw?.chips?.toMutableMap() ?: mutableMapOf()
        // Strips are split by their after flag and grouped by block key; unlike chips, they are
        // never removed once placed.
        val stripsBefore = raw?.strips.orEmpty().filter { !it.after }.groupBy { it.blockKey }
        val stripsAfter = raw?.strips.orEmpty().filter { it.after }.groupBy { it.blockKey }
        // An unparsable plan yields null through runCatching, and the per-line branch below is
        // used instead.
        val blocksArr = d.blocksJson?.let { runCatching { JSONArray(it) }.getOrNull() }
        if (blocksArr != null && blocksArr.length() > 0) {
            for (i in 0 until blocksArr.length()) {
                // Entries that are not objects are skipped; they neither emit a block nor consume
                // lines.
                val b = blocksArr.optJSONObject(i) ?: continue
                val kind = b.optString("kind").takeIf { it in KINDS } ?: "paragraph"
                // A block without a key gets "b" plus its index, e.g. "b3".
                val key = b.optString("blockKey").ifEmpty { "b$i" }
                val lineKeys = strings(b.optJSONArray("lineKeys"))
                stripsAt(stripsAfter, stripsBefore, out, key, after = false)
                val block = JSONObject().put("kind", kind).put("key", key)
                // "ex" is set only when every line of the block maps to the same example; see
                // exampleOf.
                exampleOf(d, lineKeys)?.let { block.put("ex", it) }
                if (kind == "table") {
                    // "grid" is an array of rows, each an array of line keys. Each cell holds the
                    // first item rendered for its key, or null when nothing was rendered.
                    val rowsArr = b.optJSONArray("grid")
                    val rows = JSONArray()
                    val rowLines = mutableListOf<String>()
                    if (rowsArr != null) {
                        for (r in 0 until rowsArr.length()) {
                            val cellKeys = strings(rowsArr.optJSONArray(r))
                            rowLines.addAll(cellKeys)
                            rows.put(JSONArray(cellKeys.map {
                                // Because lastGroup persists, a second adjacent cell in the same
                                // collapsed group renders nothing and so becomes null.
                                em.items(listOf(
                                    it
                                ), byKey).let { a -> if (a.length() == 0) JSONObject.NULL else a.get(0) }
                            }))
                        }
                    }
                    block.put("rows", rows)
                    consumed.addAll(rowLines)
                    consumed.addAll(lineKeys)
                    // Block lines that are not in the grid are emitted as plain items.
                    val hiddenLines = lineKeys.filter { it !in rowLines }
                    // Lines listed in the block but absent from the grid are rendered as plain
                    // items after the rows.
                    if (lineKeys.any { it !in rowLines }) block.put("items", em.items(hiddenLines, byKey))
                    out.put(block)
                    stripsAt(stripsAfter, stripsBefore, out, key, after = true)
                    // Cards anchored to any grid cell or block line are placed right after the
                    // table.
                    sectionCards(chipByKey, exWords, out, endAfter, raw, rowLines + lineKeys, key)
                } else {
                    if (kind == "figure") {
                        val fk = b.optString("figureKey")
                        // The figure is looked up by key among the page's figures; a missing
                        // figure falls to the placeholder branch.
                        val fig = d.page.page?.figures?.find { it.figureKey == fk }
                        val imageObj = JSONObject().put("alt", "\u09ac\u0987\u09df\u09c7\u09b0 \u099a\u09bf\u09a4\u09cd\u09b0")
                        // The rights check wins over the asset check, so an existing figure is
                        // still replaced by a placeholder when figures may not be shown.
                        when {
                            !d.rights.figureDisplay ->
                                imageObj.put("src", JSONObject.NULL)
                                    .put(
                                        "placeholder",
                                        "\u099b\u09ac\u09bf \u09a6\u09c7\u0996\u09be\u09a8\u09cb\u09b0 \u0985\u09a8\u09c1\u09ae\u09a4\u09bf \u09a8\u09c7\u0987",
                                    )

                            fig?.assetPath == null ->
                                imageObj.put("src", JSONObject.NULL)
                                    .put(
                                        "placeholder",
                                        "\u099b\u09ac\u09bf\u099f\u09be \u098f\u0996\u09be\u09a8\u09c7 \u09a8\u09c7\u0987",
                                    )

                            else ->
                                imageObj.put("src", "$FIGURE_PREFIX${d.page.pageId}/$fk")
                                    .put("placeholder", JSONObject.NULL)
                        }
                        block.put("figure", imageObj)
                    }
                    // Lines are marked consumed even if the block is later dropped, so they do not
                    // reappear in the "rest" paragraph.
                    consumed.addAll(lineKeys)
                    val items = em.items(lineKeys, byKey)
                    block.put("items", items)
                    // A block whose lines produced no items is dropped, unless it is a figure
                    // or had no lines at all.
                    if (kind == "figure" || lineKeys.isEmpty() || items.length() > 0) out.put(block)
                    // After-strips and cards are placed even when the block itself was dropped.
                    stripsAt(stripsAfter, stripsBefore, out, key, after = true)
                    sectionCards(chipByKey, exWords, out, endAfter, raw, lineKeys, key)
                }
            }
            // Lines no block claimed go into one trailing paragraph.
            val tail = byKey.keys.filter { it !in consumed }
            // The leftover paragraph uses the key "rest" for its strips and chip.
            if (tail.isNotEmpty()) {
                stripsAt(stripsAfter, stripsBefore, out, "rest", after = false)
                out.put(
                    JSONObject().put("kind", "paragraph").put("key", "rest")
                        .put("items", em.items(tail, byKey))
                )
                stripsAt(stripsAfter, stripsBefore, out, "rest", after = true)
                sectionCards(chipByKey, exWords, out, endAfter, raw, tail, "rest")
            }
        } else {
            // No block plan: one block per line, with a gap note wherever the line order skips.
            var prev: Line? = null
            for (l in d.lines) {
                if (d.blocksJson == null && prev != null && l.order > prev.order + 1) {
                    out.put(
                        JSONObject().put("kind", "paragraph").put("key", "gap-${l.ref.lineKey}")
                            .put(
                                "items",
                                JSONArray().put(
                                    JSONObject().put("t", "gap").put(
                                        "text",
                                        "\u2026(\u098f\u0987 \u09ac\u0987\u09df\u09c7\u09b0 \u09aa\u09c1\u09b0\u09cb \u09b2\u09c7\u0996\u09be \u09a6\u09c7\u0996\u09be\u09a8\u09cb\u09b0 \u0985\u09a8\u09c1\u09ae\u09a4\u09bf \u09a8\u09c7\u0987)",
                                    ),
                                ),
                            ),
                    )
                }
                // Each line forms its own block keyed "l-" plus the line key, and that key also
                // anchors its strips and chip.
                stripsAt(stripsAfter, stripsBefore, out, "l-${l.ref.lineKey}", after = false)
                out.put(
                    JSONObject().put(
                        "kind",
                        if (l.unit == "heading") "heading" else "paragraph",
                    ).put("key", "l-${l.ref.lineKey}")
                        .put("items", em.items(listOf(l.ref.lineKey), byKey)),
                )
                stripsAt(stripsAfter, stripsBefore, out, "l-${l.ref.lineKey}", after = true)
                sectionCards(chipByKey, exWords, out, endAfter, raw, listOf(l.ref.lineKey), "l-${l.ref.lineKey}")
                prev = l
            }
        }
        // Cards whose anchor line was never placed are appended at the end, in the iteration order
        // of the hash maps, which is unspecified.
        exWords.forEach { (_, words) -> words.forEach { out.put(tryCard(it)) } }
        endAfter.forEach { (_, ends) ->
            ends.forEach { end -> out.put(endCard(end, raw?.ends?.get(end.topicId))) }
        }
        return out
    }

    /**
     * Emits, after a block, its chip and the try-cards and topic-end cards anchored to
     * its lines. Each is removed from its map once emitted.
     */
    private fun sectionCards(
        chipByKey: MutableMap<String, ChipDoc>,
        exWords: MutableMap<String, MutableList<String>>,
        out: JSONArray,
        endAfter: MutableMap<String, MutableList<TopicEndDoc>>,
        raw: PageRes?,
        lineKeys: Collection<String>,
        key: String,
    ) {
        // A chip is looked up by block key; try-cards and end-cards are looked up by each line
        // key. Removing each one prevents a second emission from a later block.
        chipByKey.remove(key)?.let { out.put(ResourcePlacement.chipJson(it)) }
        lineKeys.forEach { k -> exWords.remove(k)?.forEach { out.put(tryCard(it)) } }
        lineKeys.forEach { k ->
            endAfter.remove(k)?.forEach { end -> out.put(endCard(end, raw?.ends?.get(end.topicId))) }
        }
    }

    /**
     * Emits the strips anchored before or after the given block key, depending on the after flag.
     */
    private fun stripsAt(
        afterStrips: Map<String, List<StripDoc>>,
        beforeStrips: Map<String, List<StripDoc>>,
        out: JSONArray,
        key: String,
        after: Boolean,
    ) {
        (if (after) afterStrips else beforeStrips)[key]?.forEach { out.put(ResourcePlacement.stripJson(it)) }
    }

    /**
     * Example: lines mapping to "q1" and "q1" give "q1"; "q1" and an unmapped line give null; no
     * lines give null.
     */
    private fun exampleOf(d: PageDoc, lineKeys: List<String>): String? {
        if (lineKeys.isEmpty()) return null
        return lineKeys.map { d.exampleLines[it] }.distinct().singleOrNull()
    }

    /** Card offering another exercise of the same kind as example [cq]. */
    private fun tryCard(cq: String): JSONObject =
        JSONObject().put("kind", "tryex").put("key", "tx-$cq").put("cq", cq)
            .put(
                "label",
                "\u098f\u0995\u0987 \u09b0\u0995\u09ae \u0986\u09b0\u09c7\u0995\u099f\u09be \u09a4\u09c1\u09ae\u09bf \u0995\u09b0\u09ac\u09c7 \u09a8\u09be\u0995\u09bf?",
            )

    /**
     * The heat key card always has key "hk"; only "full" comes from the data, and the other fields
     * are fixed labels.
     */
    fun heatKey(k: HeatKeyDoc): JSONObject =
        JSONObject().put("kind", "heatkey").put("key", "hk").put("full", k.full)
            .put(
                "title",
                "\u0985\u09a8\u09cd\u09af\u09b0\u09be \u0995\u09cb\u09a5\u09be\u09df \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u0995\u09b0\u09c7\u099b\u09c7",
            )
            .put(
                "dotted",
                "\u09ab\u09cb\u0981\u099f\u09be-\u09a6\u09be\u0997: \u0985\u09a8\u09cd\u09af\u09b0\u09be \u099c\u09bf\u099c\u09cd\u099e\u09c7\u09b8 \u0995\u09b0\u09c7\u099b\u09c7",
            )
            .put(
                "solid",
                "\u099f\u09be\u09a8\u09be \u09a6\u09be\u0997: \u09b8\u09ac\u099a\u09c7\u09df\u09c7 \u09ac\u09c7\u09b6\u09bf",
            )
            .put("mini", "\u09a6\u09be\u0997\u09c7\u09b0 \u09ae\u09be\u09a8\u09c7")

    /**
     * Topic close card: a check call-to-action when the topic has questions to check,
     * otherwise a note on why not, the question bank link and the next topic if any.
     */
    private fun endCard(e: TopicEndDoc, res: EndResDoc? = null): JSONObject {
        // The card is keyed by topic id, so one topic yields one key however many lines anchor it.
        val o = JSONObject().put("kind", "endcard").put("key", "te-${e.topicId}")
            .put("topicId", e.topicId).put("title", BookReaderCopy.topicRead(e.title))
        // Resource content is added only when the page resources have an end entry for this topic.
        if (res != null) o.put("res", ResourcePlacement.endJson(res))
        // A CHECK topic with zero questions falls through to the note branch and gets the note
        // shared with SOON.
        if (e.kind == TopicEndKind.CHECK && e.questions > 0) {
            o.put("eyebrow", "\u099f\u09aa\u09bf\u0995 \u09b6\u09c7\u09b7")
                .put("cta", BookReaderCopy.topicCheck(e.questions))
        } else {
            val note = when (e.kind) {
                TopicEndKind.HELD -> {
                    "\u098f\u0987 \u099f\u09aa\u09bf\u0995\u09c7\u09b0 \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8\u0997\u09c1\u09b2\u09cb \u098f\u0996\u09a8 \u09ac\u09cb\u09b0\u09cd\u09a1\u09c7\u09b0 \u099c\u09a8\u09cd\u09af \u09b0\u09be\u0996\u09be \u0986\u099b\u09c7"
                }

                TopicEndKind.PRINTED -> {
                    "\u098f\u0987 \u099f\u09aa\u09bf\u0995\u09c7\u09b0 \u099b\u09be\u09aa\u09be \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u09a6\u09c7\u0996\u09cb"
                }

                TopicEndKind.CHECK, TopicEndKind.SOON -> {
                    "\u0985\u09a8\u09c1\u09b6\u09c0\u09b2\u09a8\u09c7\u09b0 \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u09b6\u09bf\u0997\u0997\u09bf\u09b0\u0987 \u0986\u09b8\u099b\u09c7"
                }
            }
            o.put("note", note)
                .put("bank", "\u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u09ac\u09cd\u09af\u09be\u0982\u0995 \u203a")
            // The next-topic line appears only on note cards, never on the check call-to-action.
            e.next?.let { o.put("next", BookReaderCopy.nextTopic(it)) }
        }
        return o
    }

    // ─── Scan mode ───────────────────────────────────────────────────────────────────

    private fun scan(d: PageDoc, groups: List<AnswerGroup>): JSONObject {
        // Without a scan, the width and height are written as 0 while the src still points at the
        // page.
        val sc = d.page.page?.scan
        // Set when a collapsed group has a line without boxes, which the scan can't mask.
        var unmasked = false
        val scanObj = JSONObject()
            .put("src", "$SCAN_PREFIX${d.page.pageId}")
            .put("width", sc?.width ?: 0)
            .put("height", sc?.height ?: 0)
            .put("alt", BookReaderCopy.scanAlt(d.page.stub.printedLabel))
        val lines = JSONArray()
        // "order" is the line's index among all lines, including those without boxes, so orders
        // can skip; for example, lines with boxes, without boxes and with boxes give orders 0 and
        // 2.
        for ((ord, l) in d.lines.withIndex()) {
            if (l.boxes.isEmpty()) continue
            val e = JSONObject().put("ref", l.ref.value).put("order", ord)
                .put("boxes", boxes(l.boxes))
            d.res?.scanTabs?.get(l.ref.lineKey)?.let { e.put("tab", ResourcePlacement.tileJson(it)) }
            lines.put(e)
        }
        scanObj.put("lines", lines)
        // associateBy keeps the last line for a duplicate ref.
        val byRef = d.lines.associateBy { it.ref }
        val masks = JSONArray()
        for (g in groups) {
            val boxes = g.refs.flatMap { byRef[it]?.boxes.orEmpty() }
            // One boxless line in a group is enough to show the note, even if the group's other
            // lines are masked.
            if (g.refs.any { byRef[it]?.boxes.orEmpty().isEmpty() }) unmasked = true
            // A group with no boxes at all gets no mask.
            if (boxes.isEmpty()) continue
            // Masks are column rects rather than per-line boxes.
            val laid = columnBoxes(boxes)
            masks.put(
                JSONObject().put("group", g.id).put("label", chipLabel(g))
                    .put("speech", chipSpeech(g))
                    .put("boxes", boxes(laid)),
            )
        }
        scanObj.put("masks", masks)
        scanObj.put("groupLabel", "\u098f\u0987 \u0985\u0982\u09b6\u09c7\u09b0 \u0989\u09a4\u09cd\u09a4\u09b0 \u09a6\u09c7\u0996\u09cb")
            .put("groupSpeech", "\u098f\u0987 \u0985\u0982\u09b6\u09c7\u09b0 \u0989\u09a4\u09cd\u09a4\u09b0 \u09a6\u09c7\u0996\u09cb")
        // The note is JSON null unless some collapsed group could not be fully masked.
        scanObj.put(
            "note",
            if (unmasked) "\u098f\u0987 \u099b\u09ac\u09bf\u09a4\u09c7 \u0989\u09a4\u09cd\u09a4\u09b0 \u09a2\u09be\u0995\u09be \u09af\u09be\u09df \u09a8\u09be \u00b7 \u09ac\u09c7\u09b6\u09bf\u0995\u09cd\u09b7\u09a3 \u09a6\u09c7\u0996\u09b2\u09c7 \u098f\u0987 \u09aa\u09be\u09a4\u09be\u09b0 \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u09e7\u09ea \u09a6\u09bf\u09a8 \u09ac\u09cb\u09b0\u09cd\u09a1\u09c7 \u09a8\u09a4\u09c1\u09a8 \u09a5\u09be\u0995\u09ac\u09c7 \u09a8\u09be"
            else JSONObject.NULL,
        )
        return scanObj
    }

    // Example groups get a fixed label; numbered groups use the reveal copy for their number.
    private fun chipLabel(g: AnswerGroup): String =
        if (g.example) "\u09b8\u09ae\u09be\u09a7\u09be\u09a8 \u09a6\u09c7\u0996\u09cb" else BookReaderCopy.revealChip(g.number)

    /**
     * Spoken text follows the same rule as chipLabel: fixed text for example groups, or the reveal
     * copy for the group's number.
     */
    private fun chipSpeech(g: AnswerGroup): String =
        if (g.example) "\u09b8\u09ae\u09be\u09a7\u09be\u09a8 \u09a6\u09c7\u0996\u09cb" else BookReaderCopy.revealSpeech(g.number)

    /**
     * Merges boxes that overlap horizontally and touch or overlap vertically (within a
     * small tolerance) into one covering rect each, in top-down order.
     */
    fun mergeBoxes(input: List<Box>): List<Box> {
        // Single pass over boxes sorted by y, then x; each box joins the first output rect that
        // overlaps it in x and is within the gap tolerance, otherwise it starts a new rect.
        val out = mutableListOf<Box>()
        for (b in input.sortedWith(compareBy({ it.y }, { it.x }))) {
            val i = out.indexOfFirst { o ->
                val sameBand = b.x < o.x + o.w && o.x < b.x + b.w
                // The gap is negative when the boxes overlap vertically. Example: a rect from 0.10
                // to 0.12 and a box starting at 0.123 give a gap of 0.003, which is within 0.004,
                // so they merge.
                val gap = max(o.y, b.y) - min(o.y + o.h, b.y + b.h)
                sameBand && gap <= 0.004f
            }
            if (i < 0) out += b else {
                val o = out[i]
                val x = min(o.x, b.x)
                val y = min(o.y, b.y)
                // The merged rect is the union bounding box of the two.
                out[i] = Box(
                    x,
                    y,
                    max(o.x + o.w, b.x + b.w) - x,
                    max(o.y + o.h, b.y + b.h) - y,
                )
            }
        }
        return out
    }

    /**
     * Groups boxes into columns: boxes whose X extents overlap are merged into one
     * covering rect, repeatedly, until no column overlaps another. Returned top-down,
     * then left to right.
     */
    fun columnBoxes(input: List<Box>): List<Box> {
        // Boxes are visited left to right; each is unioned with any column it overlaps in x.
        val cols = mutableListOf<Box>()
        for (start in input.sortedWith(compareBy({ it.x }, { it.y }))) {
            // A merged column can widen into another one, so keep merging until it overlaps none.
            var b = start
            while (true) {
                // The overlap test is strict, so columns that only touch edges stay apart.
                // Example: a at x 0.1 w 0.3, c at 0.35 w 0.2 and b at 0.5 w 0.2: c joins a to span
                // 0.1 to 0.55, which then takes in b to span 0.1 to 0.7.
                val i = cols.indexOfFirst { c -> b.x < c.x + c.w && c.x < b.x + b.w }
                if (i < 0) {
                    cols += b
                    break
                }
                val c = cols.removeAt(i)
                val x0 = min(c.x, b.x)
                val y0 = min(c.y, b.y)
                b = Box(
                    x0,
                    y0,
                    max(c.x + c.w, b.x + b.w) - x0,
                    max(c.y + c.h, b.y + b.h) - y0,
                )
            }
        }
        // Final order is by top edge, then left edge.
        return cols.sortedWith(compareBy({ it.y }, { it.x }))
    }

    /**
     * Each box becomes an [x, y, w, h] array of rounded numbers.
     */
    private fun boxes(list: List<Box>): JSONArray =
        JSONArray(list.map { b -> JSONArray(listOf(r(b.x), r(b.y), r(b.w), r(b.h))) })

    /**
     * Rounds to five decimals, e.g. 0.1234567 becomes 0.12346.
     */
    private fun r(v: Float) = Math.round(v * 100000.0) / 100000.0

    // ─── Line runs ───────────────────────────────────────────────────────────────────

    fun lineJ(l: Line): JSONObject {
        // Serializes a line's runs in order; style flags are written only when true, so absent
        // means false.
        val o = JSONObject().put("ref", l.ref.value).put("unit", l.unit)
        val runs = JSONArray()
        for (run in l.runs) {
            val j = when (run) {
                is Run.Text -> JSONObject().put("type", "text").put("text", run.text).apply {
                    if (run.bold) put("b", true)
                    if (run.italic) put("i", true)
                    if (run.underline) put("u", true)
                }

                is Run.Math -> JSONObject().put("type", "math").put("latex", run.latex).apply {
                    if (run.display) put("display", true)
                }

                // A break run carries no text.
                Run.Break -> JSONObject().put("type", "break")
            }
            runs.put(j)
        }
        return o.put("runs", runs)
    }

    /**
     * A null array gives an empty list, and non-string entries are dropped.
     */
    private fun strings(a: JSONArray?): List<String> {
        if (a == null) return emptyList()
        val out = mutableListOf<String>()
        for (i in 0 until a.length()) (a.opt(i) as? String)?.let { out += it }
        return out
    }

    /**
     * Renders line keys into items for one page, tracking which collapsed group's chip was emitted
     * last.
     */
    private class Emitter(
        val d: PageDoc,
        val groupOf: Map<LineRef, AnswerGroup>,
    ) {
        /**
         * Id of the group whose chip was just emitted; it is reset by a visible line or a missing
         * line, so the next line of that group starts a new chip.
         */
        private var lastGroup: String? = null

        /**
         * Consecutive lines of one collapsed group become a single answer chip; a run of
         * missing lines becomes one gap note.
         */
        fun items(lineKeys: List<String>, byKey: Map<String, Line>): JSONArray {
            // Items are emitted in the order of the given keys.
            val items = JSONArray()
            var missingRun = false
            for (key in lineKeys) {
                val line = byKey[key]
                // A key with no line yields a single gap note for each consecutive run of missing
                // keys.
                if (line == null) {
                    if (!missingRun) {
                        items.put(
                            JSONObject().put("t", "gap").put(
                                "text",
                                "\u2026(\u098f\u0987 \u09ac\u0987\u09df\u09c7\u09b0 \u09aa\u09c1\u09b0\u09cb \u09b2\u09c7\u0996\u09be \u09a6\u09c7\u0996\u09be\u09a8\u09cb\u09b0 \u0985\u09a8\u09c1\u09ae\u09a4\u09bf \u09a8\u09c7\u0987)",
                            ),
                        )
                    }
                    missingRun = true
                    lastGroup = null
                    continue
                }
                missingRun = false
                val g = groupOf[line.ref]
                // A line of a collapsed group is hidden; only the first line of a consecutive run
                // of the same group emits its answer chip.
                if (g != null && g.key !in d.revealed) {
                    if (lastGroup != g.id) {
                        items.put(
                            JSONObject().put("t", "answer").put("group", g.id)
                                .put("label", chipLabel(g)).put("speech", chipSpeech(g)),
                        )
                    }
                    lastGroup = g.id
                    continue
                }
                lastGroup = null
                val o = lineJ(line).put("t", "line")
                // A line of a revealed group is shown, flagged "answer" so it can be styled as
                // one.
                if (g != null) o.put("answer", true)
                d.marks[key]?.let { o.put("mark", it) }
                // Only heat values 1 and 2 are written; any other value is left out.
                d.heat[key]?.takeIf { it == 1 || it == 2 }?.let { o.put("heat", it) }
                d.res?.tiles?.get(key)?.let { o.put("res", ResourcePlacement.tileJson(it)) }
                items.put(o)
            }
            return items
        }
    }
}

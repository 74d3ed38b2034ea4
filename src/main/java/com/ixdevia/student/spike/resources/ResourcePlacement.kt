/*
 * Turns resource views and a page's block layout into per-page render documents, groups resources
 * for a selected passage, a chapter summary and a topic sheet, and writes those documents out as
 * JSON. page() maps each line key to the block that holds it, then sends line-pinned spots either
 * into section chips or into per-line tiles, and margin spots into tiles. It also adds a strip for
 * each topic that opens on the page and end rows taken from endRows(). listed() is the topic
 * filter that page, endRows, chapter and groups all build on. The caller's face callback decides
 * how each view and spot is displayed, and the JSON functions serialise the docs these functions
 * return.
 */
package com.ixdevia.student.spike.resources

import com.ixdevia.student.spike.learn.bookdata.LineRef
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pure placement logic — no Android, no clock. Turns resource views + a page's
 * block layout into per-page render structures, and also groups resources for
 * a selected passage, a chapter summary and a topic sheet.
 */
object ResourcePlacement {

    /**
     * At most this many blocks per page get a chip; pinned resources of any later block fall back
     * to per-line tiles.
     */
    const val CHIPS_PER_PAGE = 2
    const val PASSAGE_ROWS = 2
    /**
     * endRows() keeps at most this many unfinished rows.
     */
    const val END_ROWS = 2

    /**
     * @param collapsed line keys grouped by collapsed section; a section folds to its first ref on this page.
     * @param topicStarts topic id → the line where the topic opens.
     * @param ends topic ids that get a topic-end resource list.
     */
    fun page(
        pageId: String,
        blocks: List<PageBlock>,
        collapsed: List<List<String>>,
        views: List<ResView>,
        mode: ResMarks,
        topicStarts: Map<String, LineRef>,
        ends: Set<String>,
        face: (ResView, ResSpot?) -> ResFace,
    ): PageRes {
        // An OFF mode or an empty view list gives no strips or end docs either, not just no chips.
        if (mode == ResMarks.OFF || views.isEmpty()) return PageRes.NONE

        val keyOf = HashMap<String, String>() // line key -> block key
        // putIfAbsent means a line key listed in several blocks belongs to the first such block in
        // page order.
        blocks.forEach { b -> b.lineKeys.forEach { keyOf.putIfAbsent(it, b.key) } }

        val chips = linkedMapOf<String, ChipDoc>()
        val tiles = linkedMapOf<String, TileDoc>()
        val reviewTiles = linkedMapOf<String, TileDoc>()

        // Chips, tiles and review tiles are built only in ALL mode; strips and end docs are built
        // in every mode except OFF.
        if (mode == ResMarks.ALL) {
            // The first ref of a collapsed section that lies on this page stands for the whole section.
            val trunc = HashMap<String, String>() // any ref line -> first ref on this page
            collapsed.forEach { refs ->
                refs.firstOrNull { keyOf.containsKey(it) }?.let { leader -> refs.forEach { trunc[it] = leader } }
            }
            val overIcons = mutableListOf<Pair<ResView, ResSpot>>()
            val perBlock = LinkedHashMap<String, MutableList<Pair<ResView, ResSpot>>>()
            views.forEach { v ->
                v.spots.forEach { spot ->
                    val to = spot.to ?: return@forEach
                    if (to.pageId != pageId) return@forEach
                    if (spot.position != ResPosition.AFTER_LINE && spot.position != ResPosition.MARGIN) return@forEach
                    if (!keyOf.containsKey(to.lineKey)) return@forEach
                    // Every kept spot goes into the review tiles under its own line, whatever chip
                    // or tile placement it gets below.
                    add(reviewTiles, to.lineKey, face(v, spot), "rt")
                    if (spot.position == ResPosition.MARGIN) overIcons += v to spot
                    else {
                        // After-line spots are grouped under the block of their section's leader,
                        // so a collapsed section's resources gather in one block.
                        val lead = trunc[to.lineKey] ?: to.lineKey
                        keyOf[lead]?.let { b -> perBlock.getOrPut(b) { mutableListOf() } += v to spot }
                    }
                }
            }
            var chipsUsed = 0
            // Walking blocks, not perBlock, gives chips to the first blocks in page order that
            // have pinned resources.
            blocks.forEach { b ->
                val list = perBlock[b.key] ?: return@forEach
                if (chipsUsed < CHIPS_PER_PAGE) {
                    // Chip shows every resource pinned to this section, in order, once per id.
                    chips[b.key] = ChipDoc(b.key, list.map { (v, s) -> face(v, s) }.distinctBy { it.id })
                    chipsUsed++
                } else list.forEach { (v, s) -> add(tiles, s.to!!.lineKey, face(v, s), "rm") }
            }
            // Margin faces are added after the overflow faces, so they come after those faces in a
            // shared line's tile.
            overIcons.forEach { (v, s) -> add(tiles, s.to!!.lineKey, face(v, s), "rm") }
        }

        val strip = mutableListOf<StripDoc>()
        topicStarts.forEach { (tid, start) ->
            if (start.pageId != pageId) return@forEach
            val bi = blocks.indexOfFirst { it.lineKeys.contains(start.lineKey) }
            if (bi < 0) return@forEach
            var b = bi
            // Moves forward through a run of heading blocks to its last heading. Example: headings
            // at 3, 4 and 5 and body text at 6, with the start in block 3, give b = 5.
            while (blocks[b].heading && b + 1 < blocks.size && blocks[b + 1].heading) b++
            val key = blocks[b].key
            val rv = listed(views, tid)
            if (rv.isNotEmpty()) {
                val faces = rv.map { face(it, null) }
                // If every face is done, the strip shows fixed text and no sub. If some are done,
                // it shows stripText plus a count sub. If none are done, the sub is null.
                val cleared = faces.count { it.done }
                val all = cleared == faces.size
                strip += StripDoc(
                    tid,
                    if (all) "\u098f\u0987 \u099f\u09aa\u09bf\u0995\u09c7\u09b0 \u09b8\u09ac \u09ad\u09bf\u09a1\u09bf\u0993 \u0993 \u0985\u09cd\u09af\u09be\u09a8\u09bf\u09ae\u09c7\u09b6\u09a8 \u09a6\u09c7\u0996\u09be \u09b9\u09df\u09c7\u099b\u09c7" else ResourceText.stripText(rv.map { it.res }),
                    if (all || cleared == 0) null else ResourceCopy.stripSubDone(ResourceText.n(cleared)),
                    key, blocks[b].heading, "\u098f\u0987 \u099f\u09aa\u09bf\u0995\u09c7\u09b0 \u09ad\u09bf\u09a1\u09bf\u0993 \u0993 \u0985\u09cd\u09af\u09be\u09a8\u09bf\u09ae\u09c7\u09b6\u09a8\u09c7\u09b0 \u09a4\u09be\u09b2\u09bf\u0995\u09be \u0996\u09cb\u09b2\u09cb",
                )
            }
        }

        val endDocs = linkedMapOf<String, EndResDoc>()
        // Topics with no listed resources get no end doc.
        ends.forEach { tid -> endRows(views, tid, face)?.let { endDocs[tid] = it } }

        // Review tiles are passed on only in ALL mode.
        return PageRes(chips, tiles, strip, endDocs, if (mode == ResMarks.ALL) reviewTiles else emptyMap())
    }

    /**
     * Keeps one face per id for each line; the prefix is set only when the tile is first created.
     */
    private fun add(map: MutableMap<String, TileDoc>, lineKey: String, f: ResFace, prefix: String) {
        val cur = map[lineKey]
        if (cur == null) map[lineKey] = TileDoc(lineKey, listOf(f), prefix)
        else if (cur.faces.none { it.id == f.id }) map[lineKey] = cur.copy(faces = cur.faces + f)
        else map[lineKey] = cur
    }

    /** Up to [END_ROWS] unfinished rows for the end marker — topic-end resources first,
     *  then the rest in listed order. Null when nothing is listed. */
    fun endRows(views: List<ResView>, topic: String, face: (ResView, ResSpot?) -> ResFace): EndResDoc? {
        val rv = listed(views, topic)
        if (rv.isEmpty()) return null
        // Views with a topic-end spot come first in listed order, followed by the rest in listed
        // order.
        val first = rv.filter { it.spotsIn(topic).any { s -> s.position == ResPosition.TOPIC_END } }
        val ordered = first + rv.filterNot { it in first }
        // Done faces are removed before take, so up to END_ROWS unfinished rows survive. Each
        // row's face uses the view's first spot in the topic, or null if it has none.
        val rows = ordered.map { face(it, it.spotsIn(topic).firstOrNull()) }.filterNot { it.done }.take(END_ROWS)
        // When everything is done, a doc with a fixed label and no rows is returned instead of
        // null.
        return if (rows.isEmpty()) EndResDoc("\u098f\u0987 \u099f\u09aa\u09bf\u0995\u09c7\u09b0 \u09b8\u09ac \u09ad\u09bf\u09a1\u09bf\u0993 \u0993 \u0985\u09cd\u09af\u09be\u09a8\u09bf\u09ae\u09c7\u09b6\u09a8 \u09a6\u09c7\u0996\u09be \u09b9\u09df\u09c7\u099b\u09c7", emptyList())
        else EndResDoc("\u09a6\u09c7\u0996\u09be \u09ac\u09be\u0995\u09bf", rows)
    }

    /** Resources a topic lists. */
    fun listed(views: List<ResView>, topic: String): List<ResView> = views.filter { topic in it.listedIn }

    /** For several topics (a chapter summary), dedup by resource in topic order. */
    fun chapter(views: List<ResView>, topics: List<String>): List<Pair<String, List<ResView>>> {
        val seen = HashSet<String>()
        // seen is shared across topics, so a resource listed in topics 1 and 2 appears only under
        // 1. A topic whose resources all appeared earlier is dropped.
        return topics.map { t -> t to listed(views, t).filter { seen.add(it.id) } }.filter { it.second.isNotEmpty() }
    }

    /** Resources with a spot on the selected lines or on the blocks those lines fall in. */
    fun passage(views: List<ResView>, selection: List<LineRef>, blocks: List<PageBlock>): List<ResView> {
        if (selection.isEmpty()) return emptyList()
        val sel = selection.toSet()
        val keyOf = HashMap<String, String>()
        blocks.forEach { b -> b.lineKeys.forEach { keyOf.putIfAbsent(it, b.key) } }
        // Selected lines that are in no block add no block to the match set.
        val selBlocks = selection.mapNotNull { keyOf[it.lineKey] }.toSet()
        // Block matching only counts refs on the first selected line's page, so a ref with the
        // same line key on another page does not match.
        val pageId = selection.first().pageId
        // A spot matches if any ref is a selected line or lies in a block holding a selected line;
        // a ref in no block gives a null key, which is never in selBlocks.
        return views.filter { v -> v.spots.any { s -> s.refs.any { it in sel } || s.refs.any { it.pageId == pageId && keyOf[it.lineKey] in selBlocks } } }
    }

    /**
     * Three-group order for the topic sheet: pinned to lines, then the rest
     * topic-wide, then topic-end.
     */
    fun groups(views: List<ResView>, topic: String): Triple<List<ResView>, List<ResView>, List<ResView>> {
        val rv = listed(views, topic)
        // Each view falls into exactly one group, and line pins take priority over topic-end
        // spots.
        val after = rv.filter { v -> v.spotsIn(topic).any { it.lines } }
        val bottom = rv.filter { v -> v !in after && v.spotsIn(topic).any { s -> s.position == ResPosition.TOPIC_END } }
        val wide = rv.filter { it !in after && it !in bottom }
        return Triple(after, wide, bottom)
    }

    // --- JSON views -------------------

    private val ICON_WORD = mapOf(
        "video" to "ভিডিও",
        "link" to "ভিডিও",
        "anim" to "অ্যানিমেশন",
        "sim" to "সিমুলেশন",
        "note" to "নোট",
        "fig" to "ছবি",
        "lock" to "ভিডিও",
    )

    fun chipJson(c: ChipDoc): JSONObject {
        val j = JSONObject().put("kind", "rchip").put("key", c.key)
        // A pick chip sums up all faces; its state stays "new" while any face is unfinished, and
        // its icon comes from the first face.
        if (c.pick) {
            val icons = c.faces
            j.put("pick", c.key).put("pickIds", JSONArray(icons.map { it.id }))
                .put("title", manyTitle(icons)).put("meta", "\u09ac\u09c7\u099b\u09c7 \u09a8\u09be\u0993")
                .put("icon", icons.first().icon)
                .put("state", if (icons.any { !it.done }) "new" else "done")
                .put("aria", ResourceCopy.markerAriaMany(ResourceText.n(icons.size)))
        } else {
            // A chip without pick shows only its first face.
            val f = c.faces.first()
            j.put("ids", JSONArray(listOf(f.id)))
                .put("title", f.title).put("meta", f.meta).put("icon", f.icon)
                .put("state", f.state).put("aria", f.aria)
            f.pct?.let { j.put("pct", it) }
        }
        return j
    }

    private fun manyTitle(fs: List<ResFace>): String {
        val n = ResourceText.n(fs.size)
        // Icons are deduplicated, mapped to words with a default, and deduplicated again because
        // several icons share a word.
        val words = fs.map { it.icon }.distinct().map { ICON_WORD[it] ?: "ভিডিও" }.distinct()
        // One word stands alone; three words become "a, b" followed by the fixed conjunction and
        // c.
        val list = if (words.size <= 1) words.joinToString("") else words.dropLast(1).joinToString(", ") + " ও " + words.last()
        return ResourceCopy.chipManyTitle(n, list)
    }

    fun tileJson(t: TileDoc): JSONObject {
        // n is the face count; done is true only when every face is done.
        val j = JSONObject().put("key", t.key).put("n", t.faces.size)
        val done = t.faces.all { it.done }
        // lock is set only when the tile holds a single locked face.
        val lock = t.faces.size == 1 && t.faces.first().locked
        val aria = if (t.pick) ResourceCopy.markerAriaMany(ResourceText.n(t.faces.size)) else t.faces.first().aria
        j.put("done", done).put("lock", lock).put("aria", aria).put("icon", t.faces.first().icon)
        if (t.pick) j.put("pick", t.key).put("pickIds", JSONArray(t.faces.map { it.id }))
        else j.put("ids", JSONArray(listOf(t.faces.first().id)))
        return j
    }

    /**
     * The key is "rs-" plus the topic id, and sub is written only when it is non-null.
     */
    fun stripJson(s: StripDoc): JSONObject = JSONObject()
        .put("kind", "rstrip").put("key", "rs-" + s.topicId).put("topicId", s.topicId)
        .put("text", s.text).put("aria", s.aria).apply { s.sub?.let { put("sub", it) } }

    /**
     * Rows are written in the order endRows() chose.
     */
    fun endJson(e: EndResDoc): JSONObject = JSONObject()
        .put("label", e.label)
        .put("rows", JSONArray(e.rows.map { r ->
            JSONObject().put("id", r.id).put("title", r.title).put("meta", r.meta)
                .put("icon", r.icon).put("state", r.state).put("aria", r.aria)
        }))
}

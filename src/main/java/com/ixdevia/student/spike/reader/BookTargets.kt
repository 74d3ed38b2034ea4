package com.ixdevia.student.spike.reader

import com.ixdevia.student.spike.learn.bookdata.LineRef
import org.json.JSONArray
import org.json.JSONObject

/**
 * The clickable ids a page's JSON carries, harvested from the page itself so
 * every namespace (line refs, groups, media, resources, routes) is covered.
 */
data class BookTargets(
    val lines: Set<String>,     // line refs that parse as a LineRef
    val groups: Set<String>,    // blank-group ids (g3)
    val media: Set<String>,     // media sources from figures and scans
    /** True when the page carries a top-level `revealAll` object. */
    val revealAll: Boolean = false,
    /** The `cq` ids of `tryex` blocks. */
    val tries: Set<String> = emptySet(),
    /** Pages of `revealall` blocks and of anchored scans that carry `revealAll`. */
    val revealPages: Set<String> = emptySet(),
    /** Endcard `topicId`s whose block carries a `cta`. */
    val checks: Set<String> = emptySet(),
    /** Endcard `topicId`s whose block carries a `bank`. */
    val banks: Set<String> = emptySet(),
    /** Endcard `topicId`s whose block carries a `next`. */
    val nexts: Set<String> = emptySet(),
    /** True when the page has a `heatkey` block. */
    val more: Boolean = false,
    /** Every resource id named by chips, line and scan tabs, and endcard rows. */
    val res: Set<String> = emptySet(),
    /** The valid resource ids listed under each well-formed `pick` key. */
    val resPicks: Map<String, List<String>> = emptyMap(),
    /** The `topicId`s of `rstrip` blocks. */
    val resTopics: Set<String> = emptySet(),
    /** Anchored scan page ids whose scan src is `/book/scan/<id>`. */
    val scanPages: Set<String> = emptySet(),
) {
    companion object {
        /**
         * Whole-string match of "res-" plus exactly ten lowercase letters or digits, e.g.
         * "res-a1b2c3d4e5".
         */
        private val RES_ID = Regex("res-[a-z0-9]{10}")

        /**
         * All optional fields keep their defaults, so revealAll and more are false.
         */
        val NONE = BookTargets(emptySet(), emptySet(), emptySet())

        /**
         * Only an "rc-", "rm-" or "rt-" prefix followed by 1 to 200 of these characters is
         * accepted.
         */
        private val PICK = Regex("r[cmt]-[A-Za-z0-9._~-]{1,200}")
        /**
         * Accepts "g0" through "g9999"; "g12345" and "G3" are rejected.
         */
        private val GROUP = Regex("g[0-9]{1,4}")
        /** The page id shape accepted for anchored scan pages. */
        private val PAGE_ID = Regex("[A-Za-z0-9._-]{1,200}")

        /**
         * The shape accepted for topic and page ids taken from blocks: no
         * whitespace, path specials, `%`, or nulls.
         */
        private val SECTION = Regex("[A-Za-z0-9._-]{1,120}")

        fun of(json: String): BookTargets =
            // An unparseable page yields NONE.
            try {
                of(JSONObject(json))
            } catch (e: Throwable) {
                NONE
            }

        private fun of(o: JSONObject): BookTargets {
            val lines = HashSet<String>()
            val groups = HashSet<String>()
            val media = HashSet<String>()
            val checks = HashSet<String>()
            val banks = HashSet<String>()
            val nexts = HashSet<String>()
            val tries = HashSet<String>()
            val revealPages = HashSet<String>()
            val scanPages = HashSet<String>()
            val res = HashSet<String>()
            val resPicks = HashMap<String, List<String>>()
            val resTopics = HashSet<String>()
            var more = false

            val blocks = o.optJSONArray("blocks")
            if (blocks != null) {
                for (i in 0 until blocks.length()) {
                    val b = blocks.optJSONObject(i) ?: continue
                    addItems(lines, groups, res, resPicks, b.optJSONArray("items"))
                    b.optJSONArray("rows")?.let { rows ->
                        for (r in 0 until rows.length()) addItems(lines, groups, res, resPicks, rows.optJSONArray(r))
                    }
                    // Record a well-formed endcard topicId for each button the
                    // block carries; a malformed topicId is skipped.
                    if (b.optString("kind") == "endcard") {
                        // A missing topicId reads as "", which fails SECTION, so no button is
                        // recorded.
                        val topic = b.optString("topicId").takeIf { it matches SECTION }
                        if (topic != null) {
                            if (b.has("cta")) checks += topic
                            if (b.has("bank")) banks += topic
                            if (b.has("next")) nexts += topic
                        }
                    }
                    // Index the cq id of a `tryex` block.
                    if (b.optString("kind") == "tryex") {
                        // A missing `cq` reads as "" and is dropped by SECTION's one-character
                        // minimum.
                        val cq = b.optString("cq")
                        if (cq matches SECTION) tries += cq
                    }
                    // Index the page of a `revealall` block.
                    if (b.optString("kind") == "revealall") {
                        val page = b.optString("page")
                        if (page matches SECTION) revealPages += page
                    }
                    // A `heatkey` block makes `more` real on this page.
                    if (b.optString("kind") == "heatkey") more = true
                    // Resource chips name their ids directly; an `rstrip` is
                    // keyed by its topicId.
                    if (b.optString("kind") == "rchip") addRes(res, resPicks, b)
                    if (b.optString("kind") == "rstrip") {
                        val topic = b.optString("topicId").takeIf { it matches SECTION }
                        if (topic != null) resTopics += topic
                    }
                    // Endcard resource rows name their ids directly.
                    if (b.optString("kind") == "endcard") {
                        b.optJSONObject("res")?.optJSONArray("rows")?.let { rows ->
                            for (r in 0 until rows.length()) {
                                val id = rows.optJSONObject(r)?.optString("id")
                                // `id` is null only for non-object rows; a row without an id gives
                                // "", which fails RES_ID.
                                if (id != null && RES_ID.matches(id)) res += id
                            }
                        }
                    }
                    // Figure src values are kept as given, with no shape check; a non-string src
                    // is skipped.
                    b.optJSONObject("figure")?.let { fig ->
                        (fig.opt("src") as? String)?.let { media += it }
                    }
                }
            }

            // The single top-level scan is harvested without the page-id and route checks, and it
            // never adds to scanPages.
            o.optJSONObject("scan")?.let { addScan(media, groups, lines, res, resPicks, it) }
            // The `scans` array holds one `{page, scan, revealAll}` object per
            // anchored scan page. An entry counts only when its page id is
            // well-formed and its scan src is that page's `/book/scan/` route.
            o.optJSONArray("scans")?.let { scans ->
                for (s in 0 until scans.length()) {
                    val item = scans.optJSONObject(s) ?: continue
                    // orEmpty turns a missing `page` object into "", which the PAGE_ID check then
                    // rejects.
                    val page = item.optJSONObject("page")?.optString("id").orEmpty()
                    val scan = item.optJSONObject("scan") ?: continue
                    val src = scan.optString("src")
                    // An entry is skipped unless its page id is well-formed and its scan src is
                    // exactly that page's route, so page "p12" needs src "/book/scan/p12". A
                    // missing page id becomes "" and fails PAGE_ID, which needs at least one
                    // character.
                    if (!(page matches PAGE_ID) || src != "/book/scan/$page") continue
                    scanPages += page
                    addScan(media, groups, lines, res, resPicks, scan)
                    // Reached only after the page passed the checks above, so only accepted scan
                    // pages are added to revealPages. Like the top-level flag, `revealAll` must be
                    // an object; a bare `true` does not count.
                    if (item.optJSONObject("revealAll") != null) revealPages += page
                }
            }

            // `revealAll` counts only as a JSON object; a boolean or string value yields false.
            return BookTargets(
                lines, groups, media, o.optJSONObject("revealAll") != null,
                tries, revealPages, checks, banks, nexts, more, res, resPicks,
                resTopics, scanPages,
            )
        }

        /** A chip producer's `{ids, pick, pickIds}`: the resource ids it names,
         *  and the valid ids listed under a well-formed `pick`. */
        private fun addRes(res: HashSet<String>, resPicks: HashMap<String, List<String>>, obj: JSONObject?) {
            if (obj == null) return
            obj.optJSONArray("ids")?.let { ids ->
                for (i in 0 until ids.length()) {
                    // Same rule as pickIds: only string entries that match RES_ID are kept.
                    val id = ids.opt(i) as? String ?: continue
                    if (id matches RES_ID) res += id
                }
            }
            // An empty or malformed `pick` is skipped.
            val pick = obj.optString("pick")
            if (pick matches PICK) {
                val pickIds = obj.optJSONArray("pickIds")
                val ids = ArrayList<String>()
                if (pickIds != null) {
                    for (i in 0 until pickIds.length()) {
                        // Non-string entries are skipped instead of coerced, so a numeric id never
                        // becomes a candidate.
                        val id = pickIds.opt(i) as? String ?: continue
                        if (id matches RES_ID) ids += id
                    }
                }
                // A repeated pick key replaces the earlier list. A well-formed pick with no
                // `pickIds` still records an empty list, and picked ids also count in `res`.
                resPicks[pick] = ids
                res += ids
            }
        }

        private fun addItems(
            lines: HashSet<String>,
            groups: HashSet<String>,
            res: HashSet<String>,
            resPicks: HashMap<String, List<String>>,
            items: JSONArray?,
        ) {
            if (items == null) return
            for (i in 0 until items.length()) {
                val it = items.optJSONObject(i) ?: continue
                // Item types other than "line" and "answer" are ignored.
                when (it.optString("t")) {
                    "line" -> {
                        // Keep only refs that `LineRef.parse` accepts.
                        val ref = it.optString("ref")
                        // The raw ref string is stored, not a parsed form.
                        if (LineRef.parse(ref) != null) lines += ref
                        // A line's `res` object names resources like a chip.
                        it.optJSONObject("res")?.let { rp -> addRes(res, resPicks, rp) }
                    }
                    "answer" -> {
                        val group = it.optString("group")
                        if (group matches GROUP) groups += group
                    }
                }
            }
        }

        /** Shared harvest for the single scan and each anchored scan: the scan
         *  src, line refs with their tabs, and mask groups. */
        private fun addScan(
            media: HashSet<String>,
            groups: HashSet<String>,
            lines: HashSet<String>,
            res: HashSet<String>,
            resPicks: HashMap<String, List<String>>,
            scan: JSONObject,
        ) {
            (scan.opt("src") as? String)?.let { media += it }
            scan.optJSONArray("lines")?.let { ls ->
                for (i in 0 until ls.length()) {
                    val l = ls.optJSONObject(i) ?: continue
                    val ref = l.optString("ref")
                    if (LineRef.parse(ref) != null) lines += ref
                    l.optJSONObject("tab")?.let { rp -> addRes(res, resPicks, rp) }
                }
            }
            scan.optJSONArray("masks")?.let { ms ->
                for (i in 0 until ms.length()) {
                    val m = ms.optJSONObject(i) ?: continue
                    val group = m.optString("group")
                    if (group matches GROUP) groups += group
                }
            }
        }
    }
}

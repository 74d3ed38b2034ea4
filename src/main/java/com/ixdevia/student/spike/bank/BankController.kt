package com.ixdevia.student.spike.bank

import com.ixdevia.student.spike.learn.qbank.QueryEngine
import com.ixdevia.student.spike.learn.qbank.QueryInput
import com.ixdevia.student.spike.learn.qbank.QueryResult

import org.json.JSONArray
import org.json.JSONObject

/**
 * One portable home for the browse-the-bank query behaviour. Every path goes through
 * `QueryEngine`, and every view reads one `filters` JSON blob with the query text beside it.
 */
class BankController(
    private val qe: QueryEngine,
    val goal: GoalPreset?,
    private val origins: List<String> = emptyList(),
) {
    companion object {
        /** Page size of the item list. */
        const val PAGE = 50

        /** Page size used while collecting keys. */
        const val LIMIT_MAX = 200

        /** Default cap for the collected keys. */
        const val MAX_KEYS = 400

        const val ANSWER = "answer"
        const val PRACTICE_MAX = 10
    }

    /** The dimensions this bank's engine can actually filter on. */
    val supported: Set<String> = qe.supportedDimensions()

    /** Can this build supply the Practice section's AI legs at all? */
    val hasAi: Boolean = origins.contains("ai-practice") && "origin" in supported

    /** The one page query, with this build's non-AI origin set folded in when none is given. */
    private fun run(input: QueryInput): QueryResult {
        // Without the AI leg every query passes through untouched; with it, a caller-chosen origin
        // always wins.
        if (!hasAi) return qe.run(input)
        val o = JSONObject(input.filtersJson)
        if (o.has("origin")) return qe.run(input)
        // Only when no origin is set: origins ["book", "ai-practice"] becomes origin ["book"], so
        // AI rows appear only when asked for.
        o.put("origin", JSONArray(origins.filter { it != "ai-practice" }))
        return qe.run(QueryInput(BankJson.ordered(o), input.text, input.groupBy, input.sort, input.cursor, input.limit))
    }

    // ── entry / start ────────────────────────────────────────────────────────

    /**
     * The query the Browse tab opens onto, in order:
     *  - an explicit preset wins outright;
     *  - a chapter passed in carries that chapter's `topic`;
     *  - the goal preset overlays its routing — unless it yields nothing, in which
     *    case the base stands (`fallsBack`).
     */
    fun start(presetJson: String?, chapterTopicId: String?): BankStart {
        if (presetJson != null) {
            // A preset may name dimensions this engine lacks, so it is trimmed to the supported
            // set.
            return BankStart(BankFilters.fromJson(presetJson).sanitize(supported), goalApplied = false, fallback = false)
        }
        val base = when {
            chapterTopicId != null && "topic" in supported ->
                BankFilters(topic = listOf(chapterTopicId))
            else -> BankFilters()
        }
        // Without a goal, no probe is run and the base is returned as is.
        val lead = goal ?: return BankStart(base, goalApplied = false, fallback = false)
        val candidate = lead.applyTo(base)
        // A one-row probe is enough to decide whether the goal's filters leave anything to show.
        return if (BankPresets.fallsBack(run(BankQuery(candidate).input(limit = 1)))) {
            BankStart(base, goalApplied = false, fallback = true)
        } else {
            BankStart(candidate, goalApplied = true, fallback = false)
        }
    }

    // ── paging ───────────────────────────────────────────────────────────────

    /** Page one of the item list. */
    fun first(q: BankQuery): BankPage {
        val r = run(q.input())
        return BankPage(result = r, items = r.items, cursor = r.cursor)
    }

    /**
     * The Nth page, 1-based, fetched at the `(page-1)*PAGE` offset rather than from the
     * echoed cursor.
     */
    fun page(q: BankQuery, number: Int): BankPage {
        val wanted = number.coerceAtLeast(1)
        if (wanted == 1) return first(q)
        // Long arithmetic keeps a huge page number from overflowing Int; page 3 starts at offset
        // 100.
        val offset = (wanted - 1).toLong() * PAGE
        val r = run(q.input(cursor = cursorAt(offset)))
        // Clamp a deep jump to the real count rather than landing on a blank page.
        if (r.error == null && r.items.isEmpty() && r.total > 0) {
            // Ceiling division: total 120 gives last page 3. Retrying at min(wanted - 1, last)
            // lowers the page on every empty result, so the recursion ends at page 1 at the
            // latest.
            val last = ((r.total + PAGE - 1) / PAGE).toInt()
            return page(q, minOf(wanted - 1, last))
        }
        return BankPage(result = r, items = r.items, cursor = r.cursor, number = wanted)
    }

    /**
     * Offset 0 maps to no cursor, which means the start. Larger offsets are capped at
     * Int.MAX_VALUE.
     */
    private fun cursorAt(offset: Long): String? =
        if (offset <= 0) null else "o:${offset.coerceAtMost(Int.MAX_VALUE.toLong())}"

    /**
     * A query's `freshKey`s in page order, up to `max` — the session-queue spine.
     */
    fun allKeys(q: BankQuery, max: Int = MAX_KEYS): List<String> {
        val keys = ArrayList<String>()
        var cursor: String? = null
        while (true) {
            val r = run(q.input(cursor = cursor, limit = LIMIT_MAX))
            for (item in r.items) {
                // Stops partway through a page so the list never exceeds max.
                if (keys.size >= max) break
                keys.add(item.q.freshKey)
            }
            cursor = r.cursor
            // A null cursor means the engine has no more pages.
            if (cursor == null || keys.size >= max) break
        }
        return keys
    }

    /**
     * The auto-gradable size of a predicate — what the Mock composer's count chip reads.
     * A build that knows the `answer` dimension pins it to `auto-gradable` + MCQ;
     * a bank without that dimension reports its whole MCQ supply instead.
     */
    fun mockSupply(f: BankFilters): Int {
        // A kind filter that excludes MCQ cannot yield mock items, so no query is run.
        if (f.kind.isNotEmpty() && "mcq" !in f.kind) return 0
        val pinned = if ("answer" in supported)
            f.extras + (ANSWER to "[\"auto-gradable\"]")
        else f.extras
        // Only kind and the answer pin decide what counts.
        val r = run(BankQuery(f.copy(kind = listOf("mcq"), extras = pinned)).input(limit = 1))
        return if (r.error == null) r.total else 0
    }

    // ── facet panel ──────────────────────────────────────────────────────────

    /**
     * A dimension's value → count map for one scope, read off a one-row query's facet tallies.
     */
    fun facets(f: BankFilters, dimension: String): Map<String, Int> {
        val r = run(BankQuery(f).input(limit = 1))
        if (r.error != null) return emptyMap()
        return r.facets.filter { it.dimension == dimension }.associate { it.value to it.count }
    }

    /**
     * Per-unit counts keyed `unit:<unit>`. Each unit gets its own one-row query, scoped to its
     * institution with the exam filter removed, instead of summing facet rows.
     */
    fun unitCounts(f: BankFilters, unitsOf: Map<String, List<String>>): Map<String, Int> {
        if ("unit" !in supported || "institution" !in supported) return emptyMap()
        val scoped = f.withoutExam()
        val out = LinkedHashMap<String, Int>()
        // LinkedHashMap keeps the units in the order unitsOf lists them. A unit listed under two
        // institutions keeps the later count.
        for ((inst, units) in unitsOf) for (u in units) {
            val r = run(BankQuery(scoped.copy(institution = listOf(inst), unit = listOf(u))).input(limit = 1))
            out["unit:$u"] = if (r.error != null) 0 else r.total
        }
        return out
    }

    /**
     * The exam-year options — document years among the other filters' rows, read off a
     * page's facet tally with `year` itself relaxed, then widened to the anchor year.
     */
    fun years(f: BankFilters): List<Int> {
        val r = run(BankQuery(f.withoutYears()).input(limit = 1))
        val doc = r.facets.filter { it.dimension == "year" }.mapNotNull { it.value.toIntOrNull() }.sorted()
        val anchor = r.anchorYear
        // When there are no document years, the options are the ten years ending at the anchor
        // year.
        if (doc.isEmpty()) return if (anchor != null) ((anchor - 9)..anchor).toList() else emptyList()
        // The range reaches back to the earliest document year and forward to the anchor.
        val hi = maxOf(doc.last(), anchor ?: doc.last())
        return (doc.first()..hi).toList()
    }
}

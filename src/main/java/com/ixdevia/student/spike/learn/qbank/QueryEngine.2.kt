package com.ixdevia.student.spike.learn.qbank

import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.PageStub
import com.ixdevia.student.spike.learn.bookdata.PaperData
import com.ixdevia.student.spike.learn.bookdata.SearchKey
import java.util.ArrayList
import java.util.Comparator
import java.util.HashSet
import java.util.LinkedHashSet
import org.json.JSONObject

class QueryEngine private constructor(
    private val paperData: PaperData, private val raw: RawPaper, private val model: Model,
    private val aliasIndex: AliasIndex, private val paperId: String?,
    private val displayOrder: Comparator<Occ>,
    private val defaultDisplay: java.util.HashMap<String, Display>,
    private val corpus: java.util.HashMap<String, Doc>,
    private val df: java.util.HashMap<String, Int>, private val corpusN: Int,
    private val avgdl: Double, private val allSources: List<Src>,
    /** Memoised value-set predicates keyed by dimension name. */
    private val valueSetCache: java.util.HashMap<String, (Any?) -> Boolean>,
    /** Memoised topic retirement-walk results. */
    private val topicResolveCache: java.util.HashMap<String, List<String>>
) {
    // The occurrence shown for a question, whether it is only a reference, and its page stub fields.
    private class Display(val occ: Occ, val referenceOnly: Boolean, val pageId: String?, val printedLabel: String?)

    private class Doc(val len: Int, val termFreqs: Map<String, Int>)

    // Normalised input fields after the filters collision + blank normalisation.
    private class Input(
        val filters: JSONObject, val text: String?, val groupBy: String?,
        val sort: String?, val cursor: String?, val limit: Int?
    )

    // Result of alias-rule resolution: resolved ids, an unknown-value flag and ambiguous alias hits.
    private class Resolved(val ids: List<String>, val unknown: Boolean, val ambiguous: List<AliasHit>)

    private fun installed(o: Occ): Boolean = o.installed

    // Page id and printed label of the occurrence's first non-empty text ref, else of its first ref.
    private fun stubOf(o: Occ): Pair<String?, String?> {
        // An empty first text ref falls back to the first plain ref.
        val ref = o.textRefs.firstOrNull()?.takeIf { it.isNotEmpty() } ?: o.refs.firstOrNull()
        // An empty ref yields no page id and no printed label.
        val pageId = ref?.takeIf { it.isNotEmpty() }?.let { pageOfRef(it) }
        val stub: PageStub? = pageId?.let { paperData.stubs[it] }
        return pageId to stub?.printedLabel
    }

    /**
     * Picks the first allowed occurrence in display order; if none is allowed, the first
     * occurrence is shown as reference-only. With `oLevel` the given occurrences are used,
     * otherwise all of the question's occurrences.
     */
    private fun display(c: Cq, occs: List<Occ>, oLevel: Boolean): Display {
        val list = if (oLevel) occs else c.occs
        val ordered = list.sortedWith(displayOrder)
        val installed = ordered.firstOrNull { allowed(it) }
        if (installed != null) { val (pid, label) = stubOf(installed); return Display(installed, false, pid, label) }
        // The list must not be empty, because ordered[0] throws on an empty list.
        val first = ordered[0]; val (pid, label) = stubOf(first); return Display(first, true, pid, label)
    }

    /** Cached default display over all of the question's occurrences. */
    private fun displayDefault(c: Cq): Display =
        defaultDisplay.getOrPut(c.id) { display(c, c.occs, false) }

    // BM25: tf·(k1+1)/(tf + k1·(1−b+b·len/avgdl)),
    // k1=1.20 b=0.75 IDF=ln(1+(N−df+0.5)/(df+0.5)), double sums; score=Math.round(s*1e9).
    private fun bm25(cqId: String, qTokens: List<String>): Long? {
        val doc = corpus[cqId] ?: return null
        val k1 = 1.20; val b = 0.75; var s = 0.0; var any = false
        for (t in qTokens) {
            // A token repeated in qTokens is scored once per repeat.
            val tf = doc.termFreqs[t] ?: 0; if (tf == 0) continue; any = true
            val d = df[t] ?: 0
            // StrictMath gives the same logarithm on every platform, so rounded scores stay
            // reproducible. With N = 10 and df = 2: ln(1 + 8.5/2.5) = ln(4.4) ≈ 1.48.
            val idf = StrictMath.log(1 + (corpusN - d + 0.5) / (d + 0.5))
            // b * doc.len is a Double before the division, so there is no integer division. A
            // document of average length has a norm of 1, giving tf·2.2/(tf + 1.2).
            s += idf * (tf * (k1 + 1)) / (tf + k1 * (1 - b + b * doc.len / avgdl))
        }
        // The sum is kept as a fixed-point Long, so scores compare and tie exactly: s =
        // 1.2345678912 becomes 1234567891. Null means no query token occurs in the document, which
        // is different from a zero score.
        return if (any) Math.round(s * 1e9) else null
    }

    private fun supportedDrop(out: LinkedHashSet<String>, dim: String, active: Boolean) {
        // The dimension is removed only while it is active.
        if (active) out.remove(dim)
    }

    // Dimension name -> cached predicate telling whether a value belongs to the dimension's
    // value set; an unknown dimension matches nothing.
    private fun valueSet(dim: String): (Any?) -> Boolean = valueSetCache.getOrPut(dim) {
        // Each value set is built once per dimension and then reused. The page and line predicates
        // look up live data on every call.
        when (dim) {
            "book" -> valueSetOf(model.books.keys)
            "bookChapter" -> valueSetOf(model.chapters.keys)
            "page" -> valueSetPred { v -> v is String && paperData.stubs.containsKey(v) }
            "line" -> valueSetPred { v -> v is String && paperData.lines.line(LineRef(v)) != null }
            "part" -> valueSetOf(PARTS.toSet())
            "level" -> valueSetOf(LEVELS.toSet())
            "origin" -> valueSetOf(model.originKinds.keys)
            "item" -> valueSetOf(model.items.keys)
            "outcome" -> valueSetOf(model.items.values
                .filter { QJson.v(it, "kind") == "learning-outcome" }
                .mapNotNull { QJson.str(it, "itemId") }.toSet())
            "kind" -> valueSetOf(KINDS.toSet())
            // Model formats, else the non-empty formats of all sources.
            "format" -> valueSetOf(if (model.formats.isNotEmpty()) model.formats
                                   else allSources.mapNotNull { src -> src.format?.takeIf { it.isNotEmpty() } }.toSet())
            "edition" -> valueSetOf(model.editions)
            "subtype" -> valueSetOf(model.subtypes)
            "answer" -> valueSetOf(ANSWER_STATES.toSet())
            "shift" -> valueSetOf(allSources.mapNotNull { src -> src.shift?.takeIf { it.isNotEmpty() } }.toSet())
            // paper: the engine's own paper id, if any.
            "paper" -> valueSetOf(if (!paperId.isNullOrEmpty()) setOf(paperId) else emptySet())
            "formula" -> valueSetOf(model.items.values.flatMap { f ->
                QJson.v(f, "formulaKey")?.takeIf { QJson.truthy(it) }?.let { key ->
                    listOf(QJson.jsString(key), QJson.jsString(QJson.v(f, "itemId"))) } ?: emptyList<String>() }.toSet())
            "institutionKind" -> valueSetOf(INSTITUTION_KINDS.toSet())
            "language" -> valueSetOf(LANGUAGES.toSet())
            "examPaper" -> valueSetOf((raw.examPapers ?: emptyList()).mapNotNull { QJson.str(it, "examPaperId") }.toSet())
            else -> valueSetPred { _ -> false } // an unknown dim matches nothing
        }
    }

    /**
     * Non-string values never match.
     */
    private fun valueSetOf(values: Set<String>): (Any?) -> Boolean = { v -> v is String && values.contains(v) }

    /**
     * Resolves each value: a known id and an alias that resolves to exactly one id are expanded
     * through `retire`; ambiguous aliases are collected; anything else flags the input as unknown.
     */
    private fun resolveIds(dim: String, values: List<Any?>, known: Set<String>, retire: (String) -> List<String>): Resolved {
        val ids = mutableListOf<String>()
        val ambiguous = mutableListOf<AliasHit>()
        var unknown = false
        for (v in values) {
            // A non-string or empty value flags the input as unknown, and the remaining values are
            // still resolved.
            if (v !is String || v.isEmpty()) { unknown = true; continue }
            // A known id takes precedence over any alias with the same spelling.
            if (v in known) ids.addAll(retire(v)) else {
                val hits = QFold.resolveAliasValue(aliasIndex, v, dim)
                when {
                    // A single alias hit is also expanded through retire, so it can yield several
                    // ids or none.
                    hits.size == 1 -> ids.addAll(retire(hits[0].id))
                    hits.size > 1 -> ambiguous.addAll(hits)
                    else -> unknown = true
                }
            }
        }
        // distinct keeps the first-seen order. Ambiguous hits are not deduplicated.
        return Resolved(ids.distinct(), unknown, ambiguous)
    }

    /** Retirement walk over vocabulary items: a retired item expands recursively to its
     *  replacedBy targets; one `seen` set per walk guards against cycles. */
    private fun vocabRetire(items: Map<String, JSONObject>): (String) -> List<String> =
        { id -> retireWalk(id, items, HashSet()) }

    private fun retireWalk(id: String, items: Map<String, JSONObject>, seen: HashSet<String>): List<String> {
        // The seen set is shared across sibling branches. A target reached by two paths appears
        // once, and a cycle ends in an empty result.
        if (!seen.add(id)) return emptyList()
        // A replacedBy target missing from items is dropped silently.
        val item = items[id] ?: return emptyList()
        // Any status other than "retired", including a missing one, counts as live.
        if (QJson.v(item, "status") != "retired") return listOf(id)
        val targets = QJson.arr(item, "replacedBy")
        val out = ArrayList<String>()
        for (t in targets) {
            if (t == null) continue
            out.addAll(retireWalk(QJson.jsString(t), items, seen))
        }
        return out
    }

    /** Memoised live topic ids that a topic id resolves to through retirement. */
    private fun topicResolve(id: String): List<String> =
        topicResolveCache.getOrPut(id) { topicResolveUncached(id) }

    // Retirement walk over the topic nodes; an absent id resolves to nothing, `seen` guards against cycles.
    private fun topicResolveUncached(id: String): List<String> {
        // Each uncached call starts a fresh seen set. The result is then memoised per id.
        val seen = HashSet<String>()
        fun walk(s: String): List<String> {
            if (!seen.add(s)) return emptyList()
            val node = model.nodes[s] ?: return emptyList()
            if (QJson.v(node, "status") != "retired") return listOf(s)
            val out = ArrayList<String>()
            for (r in QJson.arr(node, "replacedBy")) {
                if (r == null) continue
                out.addAll(walk(QJson.jsString(r)))
            }
            return out
        }
        return walk(id)
    }

    /** The id itself plus all of its descendants in the topic tree. */
    private fun descendants(id: String): Set<String> {
        // Insertion order puts the id first, followed by a depth-first pre-order of descendants. A
        // child reached twice is kept once.
        val out = LinkedHashSet<String>()
        out.add(id)
        fun walk(d: String) {
            for ((child, _) in model.children[d] ?: emptyList()) {
                out.add(child)
                walk(child)
            }
        }
        walk(id)
        return out
    }

    // ------------------------------------------------------- input normalisation

    private fun normaliseInput(input: QueryInput): Input {
        val filters = QJson.parseObject(input.filtersJson)
        var text = input.text
        // An explicit input.text wins over filters.text. A non-null filters.text is always
        // removed, so it is never treated as a filter.
        if (filters.has("text") && filters.opt("text") != JSONObject.NULL) {
            if (text == null) text = QJson.jsString(filters.opt("text"))
            filters.remove("text")
        }
        // An empty string also becomes null, because all() is true on an empty string.
        if (text != null && text.all { SearchKey.isJsSpace(it) }) text = null
        // Empty strings are treated the same as absent values.
        val groupBy = input.groupBy?.takeIf { it.isNotEmpty() }
        val sort = input.sort?.takeIf { it.isNotEmpty() }
        val cursor = input.cursor?.takeIf { it.isNotEmpty() }
        return Input(filters, text, groupBy, sort, cursor, input.limit)
    }

}

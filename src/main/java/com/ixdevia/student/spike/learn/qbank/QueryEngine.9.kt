package com.ixdevia.student.spike.learn.qbank

import com.ixdevia.student.spike.learn.bookdata.PaperData
import org.json.JSONObject

class QueryEngine(private val raw: RawPaper, private val policy: String, private val model: Model,
                  private val releaseAnchor: Int?) {

    companion object {
        val S_DIMS = listOf("paper", "section", "outcome")
        val O_DIMS = listOf("topic", "qualification")
        val P_DIMS = listOf("bookAuthor", "printedChapter", "printedPage")
        val C_DIMS = listOf("crossCutting")
        val ALL_DIMS = listOf("examPaper", "years", "lastYears", "lastYearsWindow", "minTimesAsked",
            "bookRef", "syllabus") + S_DIMS + O_DIMS + P_DIMS + C_DIMS
        internal val PARTS: List<String> = emptyList()

        /**
         * The annual release boundary of [paper]: the newest sortYear on a countable
         * source in the active corpus.
         */
        fun releaseAnchor(paper: PaperData, policy: String? = null): Int? {
            val raw = RawPaper.of(paper)
            // With no explicit policy, a raw on the "preview" channel uses "preview" and every
            // other channel uses "release".
            return anchorOf(modelFor(paper, raw, policy ?: if (raw.channel == "preview") "preview" else "release"))
        }

        // Models are cached per paper and policy only while the raw paper is the one
        // attached to the paper; typed or detached raws get a fresh Model each time.
        private val models: MutableMap<PaperData, MutableMap<String, Model>> = java.util.WeakHashMap()

        private fun modelFor(paper: PaperData, raw: RawPaper, policy: String): Model {
            // A typed raw, or one that is not the raw currently attached to the paper, gets an
            // uncached Model. This keeps the cache from serving a Model built from other data.
            if (raw.typed || RawPaper.attached(paper) !== raw) return Model(raw, paper, policy)
            // WeakHashMap is not thread-safe, so lookups and inserts share one lock. Entries go
            // away once the paper is no longer referenced.
            synchronized(models) {
                return models.getOrPut(paper) { HashMap() }.getOrPut(policy) { Model(raw, paper, policy) }
            }
        }

        private fun anchorOf(m: Model): Int? {
            var anchor: Int? = null
            for (q in m.active) for (oc in q.occs) for (s in oc.sources) {
                val sy = s.sortYear ?: continue
                // Only countable sources with a sortYear count. If none qualify, the anchor stays
                // null.
                if (s.countable && (anchor == null || sy > anchor)) anchor = sy
            }
            return anchor
        }

        // Sign of x - y; NaN differences count as equal.
        private fun dcmp(x: Double, y: Double): Int {
            val d = x - y
            // Infinite operands of the same sign subtract to NaN, so dcmp(inf, inf) is 0.
            return if (d.isNaN() || d == 0.0) 0 else if (d > 0.0) 1 else -1
        }

        // Element-wise comparison; a missing element counts as negative infinity.
        private fun cmpNumList(a: DoubleArray, b: DoubleArray): Int {
            val n = maxOf(a.size, b.size)
            for (i in 0 until n) {
                val av = if (i < a.size) a[i] else Double.NEGATIVE_INFINITY
                val bv = if (i < b.size) b[i] else Double.NEGATIVE_INFINITY
                // The first differing position decides. For example, [1.0] vs [1.0, 2.0] compares
                // -inf with 2.0 and gives -1. A NaN at a position always gives 1.
                if (av != bv || av.isNaN()) return if (av < bv) -1 else 1
            }
            return 0
        }

        /**
         * "p12#q3" gives "p12". A ref without '#' is returned whole.
         */
        internal fun pageOfRef(r: String): String = r.substringBefore('#')

        internal fun yearOf(v: Any?): Double? {
            // JSONObject.NULL is treated the same as a missing value.
            if (v == null || v == JSONObject.NULL) return null
            return when (v) {
                is Number -> v.toDouble()
                is JSONObject -> (QJson.v(v, "startYear") ?: QJson.v(v, "year"))?.let { QJson.jsNumber(it) }
                else -> QJson.jsNumber(v)
            }
        }

        internal fun validAt(x: JSONObject?, year: Int): Boolean {
            val from = yearOf(QJson.v(x, "validFrom"))
            val to = yearOf(QJson.v(x, "validTo"))
            // Both bounds are inclusive and a missing bound is open. validFrom 2019 with validTo
            // 2021 accepts 2019, 2020 and 2021.
            return (from == null || year >= from) && (to == null || year <= to)
        }
    }

    // ================================================================================
    // Types
    // ================================================================================

    private class Anchor(val year: Int?, val basis: String)
    private class Ctx(val filters: Filters, val window: Win?, val scopeOverlay: List<ScopeOverlay>?,
                      val hasS: Boolean, val hasO: Boolean, val partFilter: List<String>?, val anchor: Anchor) {
        var outcomeSet: Set<String>? = null
        var topicSet: Set<String>? = null
    }
    private class PUnit(val part: String?, val occs: List<Occ>)
    private class Row(val group: Cq, val part: String?, val occs: List<Occ>, val sources: List<Src>,
                      val pool: List<Src>, val st: AnswerState, val timesAll: Int, val timesIn: Int,
                      val newest: Int?, val display: Display, var matched: Boolean = true) {
        var flags: MutableSet<String>? = null
        var score: Long? = null
        var sortKey: Double? = null

        /**
         * score and sortKey carry over to the copy, but flags do not.
         */
        fun copy(matched: Boolean): Row {
            val row = Row(group, part, occs, sources, pool, st, timesAll, timesIn, newest, display, matched)
            row.score = score
            row.sortKey = sortKey
            return row
        }
    }
    private class Display(val occ: Occ, val referenceOnly: Boolean, val pageId: String?, val printedLabel: String?)
    private class AnswerState(val agreement: String?, val printed: Boolean, val solution: Boolean,
                              val keySupport: Int, val autoGradable: Boolean)
    private class Syllabus(val examId: Any?, val year: Double)
    private class Win(val from: Long, val to: Long)
    private class BookRefF(val bookId: String?, val authorId: String?, val out: Any?)
    private class Doc(val len: Int, val termFreqs: Map<String, Int>)
    private class Resolved(val ids: List<String>, val unknown: Boolean, val ambiguous: List<AliasHit>)

    // ================================================================================
    // Filters
    // ================================================================================

    private class Filters {
        val ids = LinkedHashMap<String, List<String>>()
        var minTimesAsked: Long? = null
        var lastYears: Long? = null
        var lastYearsWindow: Win? = null
        var syllabus: Syllabus? = null
        var years: Win? = null
        var bookRef: List<BookRefF>? = null

        /**
         * For id dimensions, a key that is present counts even when its list is empty.
         */
        fun has(d: String) = when (d) {
            "minTimesAsked" -> minTimesAsked != null; "lastYears" -> lastYears != null
            "lastYearsWindow" -> lastYearsWindow != null; "syllabus" -> syllabus != null
            "years" -> years != null; "bookRef" -> bookRef != null
            else -> ids.containsKey(d)
        }
        fun get(d: String): List<String>? = ids[d]
        fun copyWithoutWindow(): Filters {
            // All year windows are dropped here: examPaper, years, lastYears and lastYearsWindow.
            // The ids lists and bookRef are shared with the original, not copied.
            val n = Filters(); n.ids.putAll(ids); n.ids.remove("examPaper")
            n.bookRef = bookRef; n.minTimesAsked = minTimesAsked; n.syllabus = syllabus
            return n
        }
        fun toJson(): String {
            val o = LinkedHashMap<String, Any?>()
            // Keys are written in ALL_DIMS order, so equal filters serialize to the same string.
            for (d in ALL_DIMS) when (d) {
                "minTimesAsked" -> minTimesAsked?.let { o[d] = it }
                "lastYears" -> lastYears?.let { o[d] = it }
                "syllabus" -> syllabus?.let { s ->
                    val m = LinkedHashMap<String, Any?>()
                    s.examId?.let { m["examId"] = it }; m["year"] = s.year; o[d] = m
                }
                "years" -> years?.let { o[d] = LinkedHashMap<String, Any?>().apply { put("from", it.from); put("to", it.to) } }
                "bookRef" -> bookRef?.let { o[d] = it.map { bf -> bf.out } }
                else -> ids[d]?.let { o[d] = it }
            }
            // The when above has no lastYearsWindow branch, so this field is written here.
            lastYearsWindow?.let { o["lastYearsWindow"] = LinkedHashMap<String, Any?>().apply { put("from", it.from); put("to", it.to) } }
            return QJson.write(o)
        }
    }

    // ================================================================================
    // Input
    // ================================================================================

    private class Input(val filters: JSONObject, val text: String?, val groupBy: String?,
                        val sort: String?, val cursor: String?, val limit: Int?)

}

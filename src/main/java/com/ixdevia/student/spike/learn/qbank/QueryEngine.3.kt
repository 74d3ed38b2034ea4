package com.ixdevia.student.spike.learn.qbank

import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

class QueryEngine(report: AuditTrail<CorpusError>?, warnings: List<String>?, scopes: JSONArray?) {

    private val scopes: List<ScopeOverlay>
    private val m: Model
    private val aliasIndex: AliasIndex
    private val frequency: Boolean
    private val releaseAnchor: Int?
    private val supported: Set<String>

    private class Anchor(val year: Int?, val basis: String)    // 'calendar' | 'release'
    private class BookRefF(val bookId: String?, val authorId: String?, val out: Any?)
    private class Input(
        val filters: JSONObject,
        val text: String?,
        val groupBy: String?,
        val sort: String?,
        val cursor: String?,
        val limit: Int?,
    )
    private class Syl(val examId: Any?, val year: Double)
    private class Win(val from: Long, val to: Long)

    /**
     * Apply `input` to the corpus. Returns a success result, or a typed
     * failure object.
     */
    @Synchronized
    fun run(input: QueryInput): QueryResult {
        val q = normaliseInput(input)
        // Relevance is the default only when text is present, so the check below fails only an
        // explicit relevance sort without text.
        val sort = q.sort ?: if (q.text != null) "relevance" else "newest"

        // Unsupported-for-corpus filters / sort / groupBy (always the FIRST raised).
        for (name in q.filters.keys().asSequence().sortedWith { a, b -> QFold.cmp(a, b) }) {
            // Keys are checked in QFold.cmp order, so when several filters are unsupported the one
            // reported does not depend on the JSON key order.
            if (!ALWAYS_UNSUPPORTED.contains(name) && ALL_DIMS.contains(name) && supported.contains(name)) continue
            return runFail(sort, "UNSUPPORTED_FILTER", name)
        }
        if (!SORTS.contains(sort)) return runFail(sort, "UNSUPPORTED_FILTER", "sort:$sort")
        if (sort == "most-asked" && !frequency) return runFail(sort, "UNSUPPORTED_FILTER", "sort:most-asked")
        if (sort == "relevance" && q.text == null) return runFail(sort, "UNSUPPORTED_FILTER", "sort:relevance")
        if (q.groupBy != null && !GROUP_BY.contains(q.groupBy)) return runFail(sort, "UNSUPPORTED_FILTER", "groupBy:${q.groupBy}")

        val f = Filters()
        val qf = q.filters
        val unknown = Ref.BooleanRef()
        val alias = ArrayList<AliasHit>()

        runTakeIds(unknown, alias, f, qf, "institution", m.institutions)
        runTakeIds(unknown, alias, f, qf, "exam", m.exams)
        runTakeIds(unknown, alias, f, qf, "family", m.families)
        runTakeIds(unknown, alias, f, qf, "category", m.categories)
        runTakeIds(unknown, alias, f, qf, "author", m.authors)

        // unit: raw id (always mapped forward) or alias.
        val units = runList(qf, "unit")
        if (units != null) {
            val inst = f.get("institution")
            // Narrowing applies only when exactly one institution is selected; otherwise every
            // alias hit stands.
            val instUnits = if (inst != null && inst.size == 1) (aliasIndex.unitsOf[inst[0]] ?: emptyList()).toSet() else null
            val ids = ArrayList<String>()
            for (v in units) {
                if (v is String && m.units.containsKey(v)) {
                    ids.addAll(vocabRetire(m.units)(v)); continue
                }
                var hits = if (v is String) QFold.resolveAliasValue(aliasIndex, v, "unit") else emptyList()
                // prefer units of the single selected institution (prefer, never remove)
                if (hits.size > 1 && instUnits != null) {
                    val narrowed = hits.filter { hit -> instUnits.contains(hit.id) }
                    // A narrowing that keeps nothing is dropped, so a match is never lost here.
                    if (narrowed.isNotEmpty()) hits = narrowed
                }
                when {
                    hits.size == 1 -> ids.add(hits[0].id)
                    hits.size > 1 -> alias.addAll(hits)
                    else -> unknown.element = true
                }
            }
            f.ids["unit"] = ids.distinct()
        }

        // topic: node id (resolved via topicResolve) or alias.
        val topics = runList(qf, "topic")
        if (topics != null) {
            val ids = ArrayList<String>()
            for (v in topics) {
                if (v is String && m.nodes.containsKey(v)) {
                    val leaves = topicResolve(v)
                    ids.addAll(leaves)
                    // A topic node that resolves to no leaves cannot match anything, so the result
                    // is unknown.
                    if (leaves.isEmpty()) unknown.element = true
                    continue
                }
                val hits = if (v is String) QFold.resolveAliasValue(aliasIndex, v, "topic") else emptyList()
                when {
                    hits.size == 1 -> ids.add(hits[0].id)
                    hits.size > 1 -> alias.addAll(hits)
                    else -> unknown.element = true
                }
            }
            f.ids["topic"] = ids.distinct()
        }

        // String-set filters: values outside the dimension's set make the result unknown.
        for (dim in VALUE_SET_DIMS) {
            val vals = runList(qf, dim) ?: continue
            val ok = valueSet(dim)
            val kept = vals.filter { ok(it) }
            if (kept.size != vals.size) unknown.element = true
            f.ids[dim] = kept.map { it as String }.distinct()
        }

        // bookRef: book or author ids, or objects carrying them; unresolved refs make the result unknown.
        if (qf.has("bookRef")) {
            val refs = QJson.arr(qf.opt("bookRef")).map { v ->
                when (v) {
                    is String -> when {
                        m.books.containsKey(v) -> BookRefF(v, null, linkedMapOf("bookId" to v))
                        m.authors.containsKey(v) -> BookRefF(null, v, linkedMapOf("authorId" to v))
                        else -> null
                    }
                    null -> null
                    is JSONObject -> BookRefF(
                        QJson.v(v, "bookId")?.takeIf { QJson.truthy(it) }?.let { QJson.jsString(it) },
                        QJson.v(v, "authorId")?.takeIf { QJson.truthy(it) }?.let { QJson.jsString(it) },
                        v,
                    )
                    else -> if (QJson.truthy(v)) BookRefF(null, null, v) else null
                }
            }
            // A null ref, or an id absent from the model, makes the result unknown; only non-null
            // refs are kept.
            if (refs.any { b -> b == null || (b.bookId != null && !m.books.containsKey(b.bookId)) || (b.authorId != null && !m.authors.containsKey(b.authorId)) }) unknown.element = true
            f.bookRef = refs.filterNotNull()
        }

        // minTimesAsked: a non-negative integer.
        if (qf.has("minTimesAsked")) {
            val n = QJson.jsNumber(qf.opt("minTimesAsked"))
            // Fractions and negatives fail, e.g. 2.5 or -1; 0 is allowed.
            if (!isInteger(n) || n < 0.0) return runFail(sort, "INVALID_RANGE")
            f.minTimesAsked = n.toLong()
        }

        // syllabus: exam id and year.
        if (qf.has("syllabus")) {
            val raw = qf.opt("syllabus")
            // A falsy or non-object value becomes an empty object, so its missing examId marks the
            // result unknown.
            val o = (if (QJson.truthy(raw)) raw else null) as? JSONObject ?: JSONObject()
            val exId = QJson.v(o, "examId")
            if (!(exId is String && m.exams.containsKey(exId))) unknown.element = true
            f.syllabus = Syl(exId, QJson.jsNumber(if (o.has("year")) o.opt("year") else null))
        }

        // time window + anchor.
        var anchor = Anchor(releaseAnchor, "release")
        val calls = coveringCalendars(f)
        if (calls.isNotEmpty()) {
            val floors = calls.flatMap { cov -> cov.sittings.filter { s -> s.held && sittingInFilter(s, f) }.map { it.startYear } }
            // The calendar anchor is the later of the release anchor and the newest held sitting
            // matching the filters, e.g. release 2022 with sittings 2021 and 2023 gives 2023.
            anchor = Anchor(listOfNotNull(releaseAnchor, floors.maxOrNull()).maxOrNull(), "calendar")
        }
        var yearWindow: Win? = null
        if (qf.has("years")) {
            val raw = qf.opt("years")
            val yv = if (QJson.truthy(raw) && (raw is JSONObject || raw is JSONArray)) raw else null
            val isList = yv is JSONArray
            val yo = if (yv is JSONObject) yv else null
            val fromV = if (yo == null) (if (isList) null else raw) else (if (yo.has("from")) yo.opt("from") else null)
            // A scalar sets both ends; in an object a missing or null "to" falls back to "from",
            // so {from: 2020} means 2020..2020.
            val toV = if (yo == null) (if (isList) null else raw) else (if (yo.has("to") && yo.opt("to") != JSONObject.NULL) yo.opt("to") else fromV)
            val a = queryYear(fromV, anchor.year)
            val b = queryYear(toV, anchor.year)
            if (a == null || b == null) return runFail(sort, "INVALID_RANGE")
            // A reversed range such as 2024..2020 is rejected rather than swapped.
            if (a > b) return runFail(sort, "INVALID_RANGE")
            yearWindow = Win(a, b)
            f.years = yearWindow
        }
        if (qf.has("lastYears")) {
            val n = QJson.jsNumber(qf.opt("lastYears"))
            if (!isInteger(n) || n < 1.0) return runFail(sort, "INVALID_RANGE")
            f.lastYears = n.toLong()
            // With no anchor year no window is built; that case returns NOT_HELD further down.
            anchor.year?.let { base ->
                val cal = Win(base.toLong() - n.toLong() + 1, base.toLong())
                // With an explicit years range the two windows are intersected, keeping the later
                // start and the earlier end.
                yearWindow = yearWindow?.let { y -> Win(max(y.from, cal.from), min(y.to, cal.to)) } ?: cal
                f.lastYearsWindow = cal
            }
        }

        // Ambiguity is reported before unknown values, so an ambiguous alias wins even when other
        // values are unknown.
        if (alias.isNotEmpty()) {
            // The same alias target can be hit from several values; keep one per dimension and id.
            val uniq = alias.distinctBy { "${it.dimension}:${it.id}" }
            return runFail(sort, "AMBIGUOUS_ALIAS", aliases = uniq, filters = f, anchor = anchor)
        }
        if (unknown.element) return runEmpty(sort, "UNKNOWN_VALUE", filters = f, anchor = anchor)

        // syllabus resolution (after literal validation) — not_found → empty.
        var syllabusScopeRows: List<ScopeOverlay>? = null
        // Syllabus rows are looked up only after every literal value has passed, so a bad literal
        // never reports SYLLABUS_UNKNOWN.
        f.syllabus?.let { sp ->
            val rows = scopes.filter { s -> s.examId == sp.examId && s.examYear == sp.year }
            if (rows.isEmpty()) return runEmpty(sort, "SYLLABUS_UNKNOWN", filters = f, anchor = anchor)
            syllabusScopeRows = rows
        }
        if (qf.has("lastYears") && anchor.year == null) {
            return runEmpty(sort, "NOT_HELD", filters = f, anchor = anchor)
        }

        val ctx = Ctx(
            f = f,
            yearWindow = yearWindow,
            syllabusScopeRows = syllabusScopeRows,
            sHas = S_DIMS.any { f.has(it) },
            oHas = O_DIMS.any { f.has(it) },
            part = f.get("part"),
            anchor = anchor,
        )
        return execute(q, sort, ctx)
    }

}

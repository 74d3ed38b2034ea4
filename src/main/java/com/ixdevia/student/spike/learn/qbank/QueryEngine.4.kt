package com.ixdevia.student.spike.learn.qbank

import com.ixdevia.student.spike.learn.bookdata.SearchKey
import java.math.BigInteger
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

class QueryEngine private constructor(private val model: Model, private val policy: String) {

    companion object {
        private val S_DIMS = listOf(
            "institution", "institutionKind", "family", "category", "level", "unit", "shift", "format", "examPaper"
        )
    }

    // calender-to-exam
    private val calendars: List<CalendarCoverage> = model.calenders.mapNotNull { ce ->
        val c = ce as? JSONObject ?: return@mapNotNull null
        // A calendar with a non-null supersededBy is dropped; an explicit JSON null there counts
        // as not superseded.
        if (c["supersededBy"] != null && c["supersededBy"] != JSONObject.NULL) return@mapNotNull null
        val cov = c["coverage"] as? JSONObject
        // A calendar is kept only if misKeys, or ctsiKeys when misKeys is absent, is a non-empty
        // array.
        val misList = cov?.optJSONArray("misKeys") ?: cov?.optJSONArray("ctsiKeys") ?: JSONArray()
        if (misList.length() == 0) return@mapNotNull null
        val examSet = mutableSetOf<String>()
        val instSet = mutableSetOf<String>()
        for (mk in QJson.strings(cov, "misKeys")) model.misIndex[mk]?.let {
            examSet.add(it)
            // Coverage grows both ways: a misKeys hit adds the exam and that exam's institution.
            model.exams[it]?.let { ex -> instSet.add(QJson.str(ex, "institutionId")) }
        }
        for (tk in QJson.strings(cov, "ctsiKeys")) model.ctsiIndex[tk]?.let {
            instSet.add(it)
            // A ctsiKeys hit adds the institution and every exam in its bundledExamIds.
            model.institutions[it]?.let { inst -> inst.optJSONArray("bundledExamIds")?.let { arr -> for (ei in 0 until arr.length()) examSet.add(arr.getString(ei)) } }
        }
        CalendarCoverage(QJson.str(c, "id"), examSet, instSet)
    }

    // ---- per-invocation context ----
    private class Win(val from: Long, val to: Long)

    private class Anchor(val year: Int?, val basis: String)

    private class BookRefF(val bookId: String?, val authorId: String?, val out: Any?)

    // Outcome of resolveIds for one dimension
    private class Resolved(val ids: List<String>, val unknown: Boolean, val ambiguous: List<AliasHit>)

    private fun runFail(intent: String, summary: String, code: String? = null,
                        alternatives: List<AliasHit> = emptyList(), filters: Filters? = null,
                        anchor: Anchor? = null): QueryResult = result(
        filters = filters, failure = summary, code = code, alternatives = alternatives,
        intent = intent, anchor = anchor
    )

    private fun runEmpty(intent: String, summary: String, filters: Filters, anchor: Anchor?): QueryResult =
        result(filters = filters, emptyNote = summary, intent = intent, anchor = anchor)

    private fun runList(n: JSONObject, dim: String): List<Any?>? = if (n.has(dim)) QJson.arr(n.opt(dim)) else null

    private fun runTakeIds(engine: QueryEngine, rU: Ref.BooleanRef, rA: ArrayList<AliasHit>, f: Filters, n: JSONObject, dim: String, knownMap: Map<String, JSONObject>) {
        // A dimension missing from n leaves the filter as it was; a present one replaces its ids.
        val vs = runList(n, dim) ?: return
        val r = engine.resolveIds(dim, vs, knownMap.keys, retire = engine.vocabRetire(knownMap))
        // The unknown flag only ever goes from false to true, and ambiguous hits pile up across
        // dimensions.
        if (r.unknown) rU.element = true
        rA.addAll(r.ambiguous)
        f.ids[dim] = r.ids
    }

    private fun isInteger(x: Double) = !x.isNaN() && !x.isInfinite() && x == Math.floor(x)

    // Parses a year value; one- or two-digit years (and ones with a leading apostrophe) are pivoted on the anchor year.
    private fun queryYear(v: Any?, anchorYear: Int?): Long? {
        // Null, JSON null and the empty string all mean no year.
        if (v == null || v == JSONObject.NULL || v == "") return null
        var s = QFold.key1(QJson.jsString(v)).trim { SearchKey.isJsSpace(it) }
        val apostrophe = s.startsWith("'")
        if (apostrophe) s = s.substring(1)
        if (s.isEmpty()) return null
        // Signs, spaces inside and decimal points are refused, so "-5" gives null.
        if (s.any { it !in '0'..'9' }) return null
        // BigInteger takes any length of digits, so a huge year cannot throw.
        val n = BigInteger(s)
        // Years of one or two digits, such as "07" or "'07", are pivoted on the anchor year.
        if (s.length <= 2) {
            if (apostrophe) return QFold.pivotYear(n.toInt(), anchorYear)?.toLong()
            if (n < BigInteger.valueOf(100)) return QFold.pivotYear(n.toInt(), anchorYear)?.toLong()
        }
        // Values too big for a Long are clamped, so "99999999999999999999" becomes Long.MAX_VALUE.
        return if (n.bitLength() < 63) n.toLong() else Long.MAX_VALUE
    }

    private fun coveringCalendars(f: Filters): List<CalendarCoverage> {
        val ex = f.get("exam") ?: emptyList(); val ins = f.get("institution") ?: emptyList()
        if (ex.isEmpty() && ins.isEmpty()) return emptyList()
        return calendars.filter { c -> ex.any { it in c.examIds } || (ins.isNotEmpty() && ins.any { it in c.institutionIds }) }
    }

    private fun sittingInFilter(si: SittingRef, f: Filters): Boolean {
        f.get("exam")?.let { if (si.examId !in it) return false }
        f.get("institution")?.let { a ->
            val sInst = si.institutionId
            // A sitting's own institution wins. Without one, the exam's institutionIds decide, and
            // an unknown exam fails.
            if (sInst != null && sInst.isNotEmpty()) { if (sInst !in a) return false }
            else {
                val exr = model.exams[si.examId] ?: return false
                if (QJson.strings(exr, "institutionIds").none { it in a }) return false
            }
        }
        // A sitting with no unit passes any unit filter.
        f.get("unit")?.let { a -> val sUnit = si.unitId; if (sUnit != null && sUnit.isNotEmpty() && sUnit !in a) return false }
        return true
    }

    // ---------------------------------------------- source matching
    private fun matchSource(s: Src, ctx: Ctx): Boolean {
        val f = ctx.f; val win = ctx.window
        val preview = policy == "preview"
        // Outside preview, only confirmed sources can match.
        if (!(preview || s.confirmed)) return false
        val bref = f.bookRef
        if (bref != null) {
            if (s.kind != "book-reference" || s.bookRef == null) return false
            val rb = QJson.v(s.bookRef, "bookId"); val ra = QJson.v(s.bookRef, "authorId")
            // A null bookId or authorId in a filter entry matches anything. Book references match
            // only when no S_DIMS filter is set.
            return bref.any { (it.bookId == null || it.bookId == rb) && (it.authorId == null || it.authorId == ra) } &&
                S_DIMS.all { it == "bookRef" || !f.has(it) }
        }
        if (s.kind != "exam") return false
        if (s.status == "failed") return false
        val partial = s.status == "partial"
        // Partial sources can never meet a year, last-years or examPaper filter.
        if (partial && (f.years != null || f.lastYears != null || f.get("examPaper") != null)) return false

        // On a partial source, a field counts only when its basis lists that dimension.
        fun has(dim: String, v: Any?) = (v != null) && (!partial || s.basisHas(dim))
        f.get("institution")?.let { a ->
            if (!has("institutionId", s.institutionId) || s.institutionId !in a) return false
        }
        f.get("institutionKind")?.let { a ->
            val inst = if (has("institutionId", s.institutionId)) model.institutions[s.institutionId] else null
            if (inst == null || QJson.str(inst, "kind") !in a) return false
        }
        f.get("exam")?.let { a -> if (!has("examId", s.examId) || s.examId !in a) return false }
        f.get("family")?.let { a ->
            val ok = a.any { fid ->
                QJson.objects(model.families[fid], "members").any { m ->
                    val mEx = QJson.v(m, "examId"); val mInst = QJson.v(m, "institutionId")
                    val exHit = QJson.truthy(mEx) && has("examId", s.examId) && mEx == s.examId
                    val instHit = QJson.truthy(mInst) && has("institutionId", s.institutionId) && mInst == s.institutionId
                    if (exHit || instHit) {
                        val y = s.startYear
                        // A family member matches only if the source has a start year and the
                        // member is valid in that year.
                        y != null && Companion.validAt(m, y)
                    } else false
                }
            }
            if (!ok) return false
        }
        f.get("category")?.let { a ->
            fun catOk(ex: JSONObject?): Boolean = QJson.arr(ex, "categories").any { entryAny ->
                val e = entryAny as? JSONObject
                // An entry may be a bare id string. An object without a truthy categoryId falls
                // back to itself and then fails the String check.
                val catId: Any? = if (e != null) { val c = QJson.v(e, "categoryId"); if (c == null || !QJson.truthy(c)) entryAny else c } else entryAny
                val y = s.startYear
                catId is String && catId in a && !(
                    if (y == null) QJson.truthy(QJson.v(e, "validFrom")) || QJson.truthy(QJson.v(e, "validTo"))
                    else !Companion.validAt(e, y)
                )
            }
            val thr = has("institutionId", s.institutionId) && catOk(model.institutions[s.institutionId])
            val exr = has("examId", s.examId) && catOk(model.exams[s.examId])
            // The category can be met through either the institution or the exam.
            if (!(thr || exr)) return false
        }
        f.get("level")?.let { a -> if (!has("level", s.level) || s.level !in a) return false }
        f.get("unit")?.let { a -> if (!has("unitId", s.unitId) || s.unitId !in a) return false }
        f.get("shift")?.let { a -> if (!has("shift", s.shift) || s.shift !in a) return false }
        f.get("format")?.let { a -> if (!has("format", s.format) || s.format !in a) return false }
        if (win != null) { val y = s.startYear; if (y == null || y < win.from || y > win.to) return false }
        // If lastYears is set but no window was worked out, nothing matches.
        if (f.lastYears != null && win == null) return false
        f.get("examPaper")?.let { a -> if (s.examPaperId !in a) return false }
        return true
    }

    // ---------------------------------------------- occurrence matching
    private fun matchOcc(o: Occ, ctx: Ctx): Boolean {
        val f = ctx.f
        f.get("kind")?.let { if (o.kind !in it) return false }
        f.get("subtype")?.let { if (o.subtype !in it) return false }
        f.get("origin")?.let { if (o.originId !in it) return false }
        f.get("book")?.let { if (o.bookId !in it) return false }
        f.get("edition")?.let { if (o.editionId !in it) return false }
        f.get("bookChapter")?.let { if (o.bookChapterId !in it) return false }
        f.get("author")?.let { a ->
            val b = o.book ?: return false
            if (b.authorIds.none { it in a }) return false
        }
        f.get("language")?.let { a ->
            val b = o.book ?: return false
            val l = b.language
            if (l !is String || l !in a) return false
        }
        f.get("page")?.let { a -> if (o.stemPages.none { it in a }) return false }
        return true
    }

    // ---------------------------------------------- link inclusion
    private fun linkOk(l: Link): Boolean = policy == "preview" || l.statusAbsent || l.confirmed
}

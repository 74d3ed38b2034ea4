package com.ixdevia.student.spike.learn.qbank

import com.ixdevia.student.spike.learn.index.DisplayRef
import com.ixdevia.student.spike.learn.index.QKey
import org.json.JSONObject

class QueryEngine(
    private val policy: String,
    private val m: Model,
    private val frequency: Boolean,
) {

    private class Display(
        val occ: Occ,
        val referenceOnly: Boolean,
        val pageId: String?,
        val printedLabel: String?,
    )

    /** Sort key from the digits of the first source's question number; cached on the row. */
    private fun questionNo(r: Row): Double = r.sortKey ?: run {
        val src = r.sources.firstOrNull { QJson.truthy(it.questionRef) }
        val d = if (src == null) Double.POSITIVE_INFINITY else {
            val digits = QJson.jsString(QJson.v(src.questionRef as? JSONObject, "number"))
                .filter { it in '0'..'9' }
            // Only the digits count, so "12a" and "Q12" both give 12. BigDecimal parsing means a
            // long run of digits never overflows. A row with no numbered source, or one with no
            // digits, sorts last.
            if (digits.isEmpty()) Double.POSITIVE_INFINITY else digits.toBigDecimal().toDouble()
        }
        r.sortKey = d; d
    }

    /** Sort key from the earliest topic node the row belongs to; cached on the row. */
    private fun topicPos(r: Row): Double = r.sortKey ?: run {
        // The lowest node position among the row's topic nodes wins. A row with no ordered node
        // sorts last.
        val t = topicNodesFor(r.c, r.occs, r.part)
            .mapNotNull { m.nodeOrder[it] }.minOrNull()?.toDouble()
            ?: Double.POSITIVE_INFINITY
        r.sortKey = t; t
    }

    /** Question-number order when the filter narrows to one exam paper, else book order; ties go to [tieBreak]. */
    private fun defaultOrder(filters: Filters, tieBreak: Comparator<Row>): Comparator<Row> = Comparator { a, b ->
        val papers = filters.get("examPaper")
        // The paper-question order applies only when exactly one exam paper is filtered. Otherwise
        // rows fall back to book order.
        val i = if (papers != null && papers.size == 1) dcmp(questionNo(a), questionNo(b))
        else cmpNumList(a.d.occ.bookOrder, b.d.occ.bookOrder)
        if (i == 0) tieBreak.compare(a, b) else i
    }

    /** Topic order, then book order; remaining ties go to [tieBreak]. */
    private fun topicOrder(tieBreak: Comparator<Row>): Comparator<Row> = Comparator { a, b ->
        dcmp(topicPos(a), topicPos(b)).takeIf { it != 0 }
            ?: cmpNumList(a.d.occ.bookOrder, b.d.occ.bookOrder).takeIf { it != 0 }
            ?: tieBreak.compare(a, b)
    }

    private fun flagsOf(r: Row): Set<String> = r.flags ?: flagsUncached(r).also { r.flags = it }

    private fun flagsUncached(r: Row): Set<String> {
        // Flags are kept sorted by QFold.cmp, so callers see them in a stable order.
        val set = sortedSetOf<String>(Comparator { a, b -> QFold.cmp(a, b) })
        if (r.c.agreement == "conflict") set.add("conflict")
        if (r.c.occs.any { it.kind == "mcq" } && r.st.keySupport == 1) set.add("key-support-1")
        // Matched rows judge origin and review state by their matched occurrences only, and the
        // rest by every occurrence.
        val occs = if (r.matched) r.occs else r.c.occs
        if (occs.any { it.originId == "probable" }) set.add("origin-probable")
        if (r.c.isVariant) set.add("variant")
        // Rows without their own sources fall back to the countable sources of every occurrence.
        val sources = r.sources.ifEmpty { r.c.occs.flatMap { it.sources }.filter { it.countable } }
        if (sources.any { it.hasProfileBasis }) set.add("profile-derived")
        // The "unreviewed" flag is computed only under the "preview" policy. Links whose status is
        // absent never trigger it.
        if (policy == "preview") {
            val links = r.c.topicLinks + occs.flatMap { o -> o.topicLinks + o.parts.flatMap { it.links } }
            if (!r.c.confirmed || occs.any { !it.confirmed } ||
                links.any { !it.statusAbsent && !it.confirmed }
            ) set.add("unreviewed")
        }
        if (!r.st.printed) set.add("no-printed-answer")
        return set
    }

    private fun item(r: Row): QueryItem {
        val d = r.d
        return QueryItem(
            QKey(r.c.id, r.part),
            r.c.canonicalGroupId,
            r.sources.mapNotNull { it.id }.distinct().sortedWith { a, b -> QFold.cmp(a, b) },
            (if (r.matched) r.occs.map { it.id } else emptyList()).sortedWith { a, b -> QFold.cmp(a, b) },
            if (d.referenceOnly) null else DisplayRef(d.occ.bookId, d.occ.editionId ?: "", d.occ.id),
            if (d.referenceOnly) ReferenceRow(d.occ.bookId, d.pageId ?: "", d.printedLabel ?: "") else null,
            r.c.occs.size,
            r.c.occs.map { it.bookId }.toSet().size,
            if (frequency) r.timesIn else null,
            if (frequency) r.timesAll else null,
            flagsOf(r),
            r.matched,
            if (d.referenceOnly) null else ReferenceRow(d.occ.bookId, d.pageId ?: "", d.printedLabel ?: ""),
            r.score,
        )
    }

    private fun computeFacets(rows: List<Row>, groupBy: String?, hasS: Boolean): List<Facet> {
        val dims = if (groupBy != null) listOf(groupBy) else FACET_DIMS
        val out = ArrayList<Facet>()
        for (dim in dims) {
            val counts = HashMap<String, Int>()
            for (row in rows) {
                // Failed exam sources never count. With a search active, only the row's matched
                // sources are used.
                val exams = (if (hasS) row.sources else row.pool)
                    .filter { it.kind == "exam" && it.status != "failed" }
                val values: List<String?> = when (dim) {
                    "book" -> row.occs.map { it.bookId }
                    "exam" -> exams.map { it.examId }
                    "kind" -> row.occs.map { it.kind }
                    "year" -> exams.filter { it.status == "parsed" }.map { it.startYear?.toString() }
                    "institution" -> exams.map { it.institutionId }
                    else -> if (row.part != null) listOf(row.part) else row.occs.flatMap { it.partLabels }
                }
                // Each row counts at most once per value.
                for (v in values.filterNotNull().distinct()) counts[v] = (counts[v] ?: 0) + 1
            }
            // Values are emitted in QFold.cmp order within each dimension, and only values seen on
            // some row appear.
            for ((value, n) in counts.entries.sortedWith { a, b -> QFold.cmp(a.key, b.key) }) {
                out.add(Facet(dim, value, n))
            }
        }
        return out
    }
}

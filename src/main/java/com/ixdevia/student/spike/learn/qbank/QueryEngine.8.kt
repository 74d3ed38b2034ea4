package com.ixdevia.student.spike.learn.qbank

import com.ixdevia.student.spike.learn.bookdata.ChapterKey
import org.json.JSONObject

class QueryEngine(
    private val raw: RawPaper,
    private val model: Model,
    private val frequency: Boolean,
    private val releaseAnchor: Int?
) {
    private fun buildScope(
        ctx: Ctx,
        rows: List<Row>,
        unparsed: Int,
        excludedByRights: Int,
        notInstalled: Set<String>,
        unreviewed: Int
    ): QueryScope {
        val f = ctx.f

        // group the occurrences' chapters per book edition
        val groups = LinkedHashMap<String, Triple<String, String?, LinkedHashSet<String?>>>()
        for (row in rows) {
            for (occ in row.occs) {
                groups.getOrPut("${occ.bookId}|${occ.editionId}") {
                    Triple(occ.bookId, occ.editionId, LinkedHashSet())
                }.third.add(occ.bookChapterId)
            }
        }

        val books = ArrayList<ScopeBook>()
        // Groups are ordered by book, then edition, with a null edition sorted as an empty string,
        // so output order does not depend on row order.
        val sortedGroups = groups.values.sortedWith { a, b ->
            var cmp = QFold.cmp(a.first, b.first)
            if (cmp == 0) {
                cmp = QFold.cmp(a.second ?: "", b.second ?: "")
            }
            cmp
        }
        for ((bookId, editionId, chapterIds) in sortedGroups) {
            val chapters = chapterIds.filterNotNull()
                .filter { it.isNotEmpty() }
                .sortedWith { a, b -> QFold.cmp(a, b) }
            // One flag covers the whole edition: every chapter row is marked installed only when
            // all of that edition's chapters are in installedChapters.
            val installed = chapters.all { model.installedChapters.contains("$bookId/$editionId/$it") }
            // a book without chapter ids still shows up, as installed
            if (chapters.isEmpty()) {
                // The empty chapter id stands for the whole edition, and a missing edition becomes
                // an empty string.
                books.add(ScopeBook(ChapterKey(bookId, editionId ?: "", ""), true))
            }
            for (chapterId in chapters) {
                books.add(ScopeBook(ChapterKey(bookId, editionId ?: "", chapterId), installed))
            }
        }

        // This copy drops the date window, so the year list shows every year the other filters
        // reach, not just the selected range.
        val unwindowed = Ctx(
            f.copyWithoutWindow(), null, ctx.scopeOverlay, ctx.hasS, ctx.hasO,
            ctx.partFilter, ctx.anchor
        )
        // years the filtered sources cover, ignoring the date window
        val years: List<Int> =
            if (listOf("institution", "institutionKind", "exam", "family", "category", "unit", "level")
                    .any { f.has(it) }
            ) {
                // Years are listed only when some source filter is set; with none, the list stays
                // empty.
                model.active.flatMap { cq ->
                    cq.occs.flatMap { occ ->
                        occ.sources
                            .filter { it.countable && matchSource(it, unwindowed) }
                            .mapNotNull { it.startYear }
                    }
                }.distinct().sorted()
            } else {
                emptyList()
            }

        val papers: List<Pair<String, String>> = raw.examPapers?.filter { paper ->
            val tuple = QJson.obj(paper, "tuple") ?: JSONObject()
            val exams = f.get("exam")
            if (exams != null && !exams.contains(QJson.v(tuple, "examId"))) return@filter false
            val institutions = f.get("institution")
            if (institutions != null && !institutions.contains(QJson.v(tuple, "institutionId"))) return@filter false
            val units = f.get("unit")
            if (units != null && !units.contains(QJson.v(tuple, "unitId"))) return@filter false
            val startYear = QJson.obj(tuple, "session")?.let { QJson.int_(it, "startYear") }
            val window = ctx.window
            // With a window set, a paper with no session start year is dropped; both window bounds
            // are inclusive.
            !(window != null && (startYear == null || startYear < window.from || startYear > window.to))
        }?.map { paper ->
            val paperId = QJson.v(paper, "examPaperId")?.let { QJson.jsString(it) } ?: ""
            // A missing or falsy completeness value is reported as "unknown".
            val completeness = QJson.obj(paper, "completeness")?.let { c ->
                QJson.v(c, "value")?.takeIf { QJson.truthy(it) }?.let { QJson.jsString(it) }
            } ?: "unknown"
            paperId to completeness
        }?.sortedWith { a, b -> QFold.cmp(a.first, b.first) } ?: emptyList()

        val calendars = coveringCalendars(f)
        val missing = ArrayList<MissingSitting>()
        if (calendars.isNotEmpty()) {
            // Countable sources are collected once and reused for every sitting.
            val countable = model.active.flatMap { cq ->
                cq.occs.flatMap { occ -> occ.sources.filter { it.countable } }
            }
            for (calendar in calendars) {
                for (ref in calendar.sittings) {
                    val window = ctx.window
                    // Only held sittings that match the filters and fall inside the inclusive
                    // window are checked.
                    if (!ref.held || !sittingInFilter(ref, f) ||
                        (window != null && (ref.startYear < window.from || ref.startYear > window.to))
                    ) continue
                    // a held sitting is missing when no countable source comes from it
                    val found = countable.any { src ->
                        src.examId == ref.examId && src.startYear == ref.startYear &&
                            (ref.institutionId.isNullOrEmpty() || src.institutionId == ref.institutionId) &&
                            (ref.unitId.isNullOrEmpty() || src.unitId == ref.unitId)
                    }
                    if (found) continue
                    missing.add(
                        MissingSitting(
                            ref.examId,
                            ref.institutionId?.takeIf { it.isNotEmpty() },
                            ref.startYear,
                            ref.endYear,
                            ref.unitId?.takeIf { it.isNotEmpty() }
                        )
                    )
                }
            }
            // Sorted by exam, then institution (null as empty), then start year; sortWith is
            // stable, so ties keep the order they were found in.
            missing.sortWith { a, b ->
                QFold.cmp(a.examId, b.examId).takeIf { it != 0 }
                    ?: QFold.cmp(a.institutionId ?: "", b.institutionId ?: "").takeIf { it != 0 }
                    ?: a.startYear.compareTo(b.startYear)
            }
        }

        return QueryScope(
            books, papers, calendars.isNotEmpty(), missing,
            notInstalled.sortedWith { a, b -> QFold.cmp(a, b) },
            unparsed, unreviewed, excludedByRights, years
        )
    }

    private fun emptyScope(f: Filters?): QueryScope =
        QueryScope(
            emptyList(), emptyList(),
            f != null && coveringCalendars(f).isNotEmpty(), emptyList(),
            emptyList(), 0, 0, 0, emptyList()
        )

    private fun result(
        f: Filters? = null,
        scope: QueryScope? = null,
        reason: String? = null,
        error: String? = null,
        unsupported: String? = null,
        candidates: List<AliasHit> = emptyList(),
        total: Int = 0,
        facets: List<Facet> = emptyList(),
        items: List<QueryItem> = emptyList(),
        sort: String,
        cursor: String? = null,
        anchor: Anchor? = null
    ): QueryResult {
        // With no anchor given, the release year is used with basis "release".
        val usedAnchor = anchor ?: Anchor(releaseAnchor, "release")
        val filtersJson = f?.toJson() ?: "{}"
        val usedScope = scope ?: emptyScope(f)
        val aliasCandidates = candidates.map { AliasCandidate(it.dimension, it.id, it.label) }
        return QueryResult(
            filtersJson, usedScope, reason, error, aliasCandidates, total, facets, items, cursor,
            frequency, usedAnchor.year, usedAnchor.basis, sort, unsupported
        )
    }

    private class Anchor(val year: Int?, val basis: String)

    private class AnswerState(
        val agreement: String?,
        val printed: Boolean,
        val solution: Boolean,
        val keySupport: Int,
        val autoGradable: Boolean
    )

    private class BookRefF(val bookId: String?, val authorId: String?, val out: Any?)
}

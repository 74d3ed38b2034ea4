package com.ixdevia.student.spike.learn.qbank

import org.json.JSONObject

// This file is an excerpt of the QueryEngine class. It holds the part that maps questions and
// their occurrences to topic nodes and syllabus status, and that checks answer state and filters
// for each unit. Members used here but declared in other parts of the class:
//   private fun topicResolve(id: String): List<String>
//   private fun linkOk(l: Link): Boolean
//   private class Ctx
//   private class Filters
class QueryEngine(private val model: Model) {

    private fun linkNodes(links: List<Link>): List<String> =
        links.filter { linkOk(it) }
            .flatMap { l -> l.topicId?.let { topicResolve(it) } ?: emptyList() }
            .distinct()

    /** memoised per (question, part). */
    private val topicNodesCache = HashMap<String, List<String>>()

    private fun topicNodesFor(c: Cq, occs: List<Occ>, part: String?): List<String> {
        // Only calls over the question's full occurrence list are cached, so a filtered subset
        // never stores or reads a cached entry under the same key.
        if (occs.size == c.occs.size) {
            val key = c.id + "#" + (part ?: "")
            topicNodesCache[key]?.let { return it }
            return topicNodesUncached(c, occs, part).also { topicNodesCache[key] = it }
        }
        return topicNodesUncached(c, occs, part)
    }

    private fun topicNodesUncached(c: Cq, occs: List<Occ>, part: String?): List<String> {
        val allLinks = c.topicLinks + occs.flatMap { it.topicLinks }
        val partLinks = occs
            .flatMap { o -> o.parts.filter { part == null || it.label == part }.flatMap { it.links } }
        // With a part given, that part's own links take priority, and the question-wide links are
        // used only when the part has none.
        if (part != null) return linkNodes(partLinks.ifEmpty { allLinks })
        return linkNodes(allLinks + partLinks)
    }

    private fun syllabusStatus(nodeId0: String?, overlays: List<ScopeOverlay>): String? {
        var nodeId = nodeId0
        // Walks up the parentId chain, checking overlays in order at each level, so the nearest
        // ancestor wins and earlier overlays take priority at the same level.
        while (!nodeId.isNullOrEmpty()) {
            for (ov in overlays) {
                val status = ov.entries[nodeId]
                if (!status.isNullOrEmpty()) return status
            }
            nodeId = (model.nodes[nodeId] as? JSONObject)?.let { n ->
                QJson.v(n, "parentId")?.takeIf { QJson.truthy(it) }?.let { QJson.jsString(it) }
            }
        }
        // When no overlay has a status on the node or any ancestor, the first overlay's default
        // applies, so overlays must be non-empty here.
        return overlays[0].defaultStatus
    }

    private fun answeredItems(occs: List<Occ>, part: String?): List<String> = occs
        .flatMap { o ->
            o.answeredBy.filter {
                // An answer with no part label counts for every part.
                it.statusOk && (part == null || !QJson.truthy(it.part) || it.part == part)
            }.mapNotNull { it.itemId }
        }
        .distinct()

    /** per-question distinct counting-source tuples. */
    private val timesCache = HashMap<String, Int>()

    private fun timesAllOf(c: Cq): Int = timesCache.getOrPut(c.id) {
        // Repeated tuples count once; two occurrences citing the same countable tuple give 1.
        c.occs.flatMap { it.sources }.filter { it.countable }.map { it.tuple }.toSet().size
    }

    private class AnswerState(
        val agreement: String?,
        val printed: Boolean,
        val solution: Boolean,
        val keySupport: Int,
        val autoGradable: Boolean,
    )

    /** answer state memoised per question. */
    private val stCache = HashMap<String, AnswerState>()

    private fun answerState(c: Cq): AnswerState = stCache.getOrPut(c.id) {
        val printedAny = c.occs.any { it.printedAny }
        val solution = c.occs.any { it.hasSolution }
        /**
         * Ids missing from the model are dropped; if none resolve, occurrences with a printed
         * answer are used instead.
         */
        val occs = c.perOccurrence.mapNotNull { model.occurrences[it] }.ifEmpty {
            c.occs.filter { it.hasPrintedAnswer }
        }
        val keyPassed = occs.any { model.keyPassed(it.bookId, it.editionId, it.bookChapterId) }
        val isMcq = c.occs.any { it.kind == "mcq" }
        val agreement = c.agreement?.takeIf { QJson.truthy(it) }?.let { QJson.jsString(it) }
        AnswerState(
            agreement = agreement ?: if (!printedAny) "none" else null,
            printed = printedAny,
            solution = solution,
            keySupport = occs.size,
            autoGradable = isMcq && (agreement == "agree" || agreement == "single") && keyPassed,
        )
    }

    private class PUnit(val part: String?, val occs: List<Occ>)

    private fun unitsOf(occs: List<Occ>, partFilter: List<String>?): List<PUnit> =
        if (partFilter != null)
            /**
             * Output follows PARTS order, not filter order; labels outside a–f are ignored and
             * parts with no occurrences are dropped.
             */
            PARTS.filter { it in partFilter }
                .map { p -> PUnit(p, occs.filter { p in it.partLabels }) }
                .filter { it.occs.isNotEmpty() }
        else listOf(PUnit(null, occs))

    /** Whether a question unit passes every active filter of the context. */
    private fun passC(c: Cq, u: PUnit, ctx: Ctx, st: AnswerState): Boolean {
        val f = ctx.f
        ctx.topicSet?.let { ts -> if (!topicNodesFor(c, u.occs, u.part).any { it in ts }) return false }
        ctx.scopeOverlay?.let { ov ->
            val any = topicNodesFor(c, u.occs, u.part).any {
                syllabusStatus(it, ov) == "included" || syllabusStatus(it, ov) == "short-only"
            }
            if (!any) return false
        }
        ctx.outcomeSet?.let { os -> if (!topicNodesFor(c, u.occs, u.part).any { it in os }) return false }
        if (f["item"] != null || f["formula"] != null || f["line"] != null) {
            val items = answeredItems(u.occs, u.part)
            f["item"]?.let { vals -> if (!items.any { it in vals }) return false }
            f["formula"]?.let { fk ->
                // items without a model entry are skipped
                val any = items.any { id ->
                    val item = model.items[id] ?: return@any false
                    // A missing formulaKey becomes a placeholder, so such an item normally matches
                    // only by its id.
                    val key = QJson.v(item, "formulaKey")?.let { QJson.jsString(it) } ?: "\u0000undefined"
                    key in fk || id in fk
                }
                if (!any) return false
            }
            f["line"]?.let { ln ->
                if (!items.any { id ->
                        QJson.arr(model.items[id], "lines").any { it is String && it in ln }
                    }) return false
            }
        }
        // Answer values combine with OR; unknown values never match.
        f["answer"]?.let { vals ->
            val ok = vals.any { v ->
                when (v) {
                    "conflict", "agree", "single" -> st.agreement == v
                    "auto-gradable" -> st.autoGradable
                    "has-solution" -> st.solution
                    "has-printed" -> st.printed
                    else -> false
                }
            }
            if (!ok) return false
        }
        return true
    }

    companion object {
        private val PARTS = listOf("a", "b", "c", "d", "e", "f")
    }
}

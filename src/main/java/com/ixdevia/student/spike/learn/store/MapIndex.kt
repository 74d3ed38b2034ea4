package com.ixdevia.student.spike.learn.store

import com.ixdevia.student.spike.learn.bookdata.LineRef
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.floor

/**
 * Index over anchor, edition, canonical and revision maps, used to fold saved
 * references forward.
 */
class MapIndex private constructor(
    private val pageRevisionMaps: Map<String, List<PageMap>>,
    private val editionMaps: List<EditionMap>,
    private val canonicalEntries: Map<String, CanonicalEntry>,
    private val canonicalGroups: Map<String, CanonicalEntry>,
    private val revisionEntriesById: Map<String, List<RevisionEntry>>,
) {
    /** Normalized map entry read from JSON. */
    class Entry(val outcome: String?, val to: List<String>)

    /** Normalized anchor-map step for one page id. */
    class PageMap(
        val fromRevision: Int,
        val toRevision: Int,
        val entries: Map<String, Entry>,
    )

    /** Normalized edition-wide remap for one source-edition -> target-edition step. */
    class EditionMap(
        val fromEditionId: String,
        val toEditionId: String,
        val lines: Map<String, Entry>,
    )

    /**
     * One normalized canonical/group remap entry. [keyOccurrenceIds] is parallel
     * to [to] for split mappings.
     */
    class CanonicalEntry(val kind: String?, val to: List<String>, val keyOccurrenceIds: List<String>)

    /**
     * One revision-map row. toId may be null, and outcome decides how revisedWalk treats the row.
     */
    class RevisionEntry(val toId: String?, val outcome: String?)

    /** Latest `toRevision` across the page's anchor-map chain, or null for no chain. */
    fun latestRevision(pageId: String): Int? =
        pageRevisionMaps[pageId]?.maxOfOrNull { it.toRevision }

    /** Whether any normalized anchor-map entries exist for the supplied page id. */
    fun hasLineMap(pageId: String): Boolean = !pageRevisionMaps[pageId].isNullOrEmpty()

    /** Whether any normalized edition-map entry targets the supplied edition id. */
    fun hasEditionMap(toEditionId: String): Boolean = editionMaps.any { it.toEditionId == toEditionId }

    /**
     * Walk [refs] forward through the page's anchor-map chain from [fromRevision].
     * At each step, multiple map rows may share a `fromRevision`; one step takes
     * the row with the greatest `toRevision`. Returns null when no row leaves the
     * current revision, or a ref is absent, has an unknown outcome or no target.
     */
    fun walkRevisions(
        pageId: String,
        refs: List<String>,
        fromRevision: Int,
    ): Walk? {
        val chain = pageRevisionMaps[pageId] ?: emptyList()
        val latest = latestRevision(pageId)
        var currentRefs = refs.toList()
        val kinds = mutableSetOf<String>()
        var removed = false
        var step = 0
        var currentRevision = fromRevision
        // A null latest (no chain), or a fromRevision already at or above latest, runs no step and
        // returns the refs unchanged with steps 0.
        while (latest != null && currentRevision < latest) {
            // Requiring toRevision above the current revision makes every step strictly increase,
            // so the loop always ends at or past latest.
            val candidates = chain.filter { it.fromRevision == currentRevision && it.toRevision > currentRevision }
            if (candidates.isEmpty()) return null
            // Ties on toRevision keep the earlier row. Example: rows 1→2, 1→3 and 3→5 with
            // fromRevision 1 take 1→3 then 3→5, ending at revision 5 after 2 steps; the 1→2 row is
            // never used.
            val map = candidates.reduce { acc, next -> if (next.toRevision > acc.toRevision) next else acc }
            val nextRefs = mutableListOf<String>()
            for (ref in currentRefs) {
                // Every live ref must be listed in every step it passes through; one missing ref
                // fails the whole walk.
                val entry = map.entries[ref] ?: return null
                if (entry.outcome !in ANCHOR_OUTCOMES) return null
                if (entry.outcome == "removed") {
                    removed = true
                    continue
                }
                if (entry.to.isEmpty()) return null
                kinds.add(entry.outcome!!)
                // `changed`/`split` keep their `to` fan-out; other outcomes take
                // only the primary `to` (dedup preserves encounter order).
                val targets = if (entry.outcome == "changed" || entry.outcome == "split") entry.to else listOf(entry.to[0])
                for (target in targets) if (target !in nextRefs) nextRefs.add(target)
            }
            // When every ref was removed, later steps iterate an empty list and still advance the
            // revision, so the walk ends at latest with no refs.
            currentRefs = nextRefs
            currentRevision = map.toRevision
            step++
        }
        return Walk(refs = currentRefs, kinds = kinds, removed = removed, revision = currentRevision, steps = step)
    }

    /**
     * Walk [refs] across every edition-map step into [toEditionId]. One step
     * takes only the primary `to` target; multiple refs mapping to one target
     * collapse (order-preserving dedup). Returns null when a required edition-map
     * step is absent, or after 16 steps without reaching the target.
     */
    fun walkEdition(
        refs: List<String>,
        toEditionId: String,
    ): Walk? {
        var currentRefs = refs.toList()
        val kinds = mutableSetOf<String>()
        var removed = false
        var guard = 0
        var fromEditions = emptySet<String>()
        // Caps chained edition hops at 16 rounds, which also stops map cycles that never reach the
        // target.
        while (guard < 16) {
            guard++
            if (currentRefs.isEmpty()) {
                // Also returns at once when called with no refs, or once every ref was removed in
                // an earlier round.
                return Walk(refs = currentRefs, kinds = kinds, removed = removed, revision = null, steps = 0)
            }
            val nextRefs = mutableListOf<String>()
            val reachedEditions = mutableSetOf<String>()
            var reachedTarget = true
            for (ref in currentRefs) {
                // The first edition map in build order that lists the ref is used, preferring one
                // whose fromEditionId was reached in the previous round.
                val map = editionMaps.firstOrNull { it.lines.containsKey(ref) && it.fromEditionId in fromEditions }
                    ?: editionMaps.firstOrNull { it.lines.containsKey(ref) } ?: return null
                reachedEditions.add(map.toEditionId)
                val entry = map.lines.getValue(ref)
                if (entry.outcome !in EDITION_OUTCOMES) return null
                // A ref's map counts as reaching the target only when its toEditionId matches.
                // This check runs before the removed branch, so a removed ref still decides
                // whether the walk stops. One ref on a non-target map forces another round for all
                // refs.
                if (map.toEditionId != toEditionId) {
                    reachedTarget = false
                }
                if (entry.outcome == "removed") {
                    removed = true
                    continue
                }
                if (entry.to.isEmpty()) return null
                kinds.add(entry.outcome!!)
                if (entry.to[0] !in nextRefs) nextRefs.add(entry.to[0])
            }
            if (reachedTarget) {
                return Walk(refs = nextRefs, kinds = kinds, removed = removed, revision = null, steps = 0)
            }
            currentRefs = nextRefs
            fromEditions = reachedEditions
        }
        return null
    }

    /**
     * Resolve one saved anchor 1-1 against both maps. Returns `ok`/`changed`/
     * `moved`/`merged`/`split`/`removed`, or `unresolved` when a ref is off-page
     * or cannot be followed through the needed map chain.
     */
    fun resolveAnchor(
        a: SavedAnchor,
        toEditionId: String?,
    ): AnchorMigration {
        val lineRefs = a.lineRefs.map { it.value }
        // Fail closed: every referenced ref must still belong to the recorded
        // page before any revision walk.
        if (lineRefs.any { it.substringBefore('#') != a.pageId }) {
            return unresolved(null)
        }
        val editionChanged = toEditionId != null && toEditionId != a.editionId
        if (lineRefs.isEmpty()) {
            if (editionChanged) return unresolved("edition-map")
            val latest = latestRevision(a.pageId)
            // The stored revision is never lowered, even if the chain ends below it.
            val pageRevision = if (latest != null && latest > a.pageRevision) latest else a.pageRevision
            return AnchorMigration(
                "ok",
                emptyList(),
                if (pageRevision > a.pageRevision) "anchor-map" else null,
                pageRevision,
                a.editionId,
            )
        }
        val revisionWalk = walkRevisions(a.pageId, lineRefs, a.pageRevision)
            ?: return unresolved("anchor-map")
        if (!editionChanged) {
            return AnchorMigration(
                revisionWalk.status(),
                revisionWalk.refs.map { LineRef(it) },
                if (revisionWalk.steps > 0) "anchor-map" else null,
                revisionWalk.revision,
                a.editionId,
            )
        }
        // Non-null here because editionChanged required it.
        val editionWalk = walkEdition(revisionWalk.refs, toEditionId!!)
            ?: return unresolved("edition-map")
        val kinds = revisionWalk.kinds + editionWalk.kinds
        // Kinds and removal from both walks combine. A split from the revision walk still shows
        // even when the edition step maps every id as `same`.
        val status = statusOf(kinds, revisionWalk.removed || editionWalk.removed, editionWalk.refs)
        // The result carries the target edition and a null page revision; the revision reached by
        // the anchor walk is not kept.
        return AnchorMigration(
            status,
            editionWalk.refs.map { LineRef(it) },
            "edition-map",
            null,
            toEditionId,
        )
    }

    /**
     * Fold one canonical id through canonical mappings. Unmapped ids return
     * as-is; merged entries follow their first target; split entries follow the
     * target whose keyOccurrenceIds position matches [keyOccurrenceId]. Other
     * kinds, unmatched splits, empty merges and cycles return null.
     */
    fun canonical(
        id: String,
        keyOccurrenceId: String?,
    ): String? {
        var currentId = id
        val visited = mutableSetOf<String>()
        // add returns false on a revisit, which ends the loop and returns null for a cycle.
        while (visited.add(currentId)) {
            // An id with no entry ends the fold, including a merge or split target.
            val entry = canonicalEntries[currentId] ?: return currentId
            when (entry.kind) {
                "merged" -> currentId = entry.to.getOrNull(0) ?: return null
                "split" -> {
                    // A null keyOccurrenceId, or one not listed, gives -1. indexOf picks the first
                    // matching position. Example: keyOccurrenceIds [k1, k2] and to [a, b] with k2
                    // continue at b.
                    val matchIndex = keyOccurrenceId?.let { entry.keyOccurrenceIds.indexOf(it) } ?: -1
                    if (matchIndex < 0 || matchIndex >= entry.to.size) return null
                    currentId = entry.to[matchIndex]
                }
                else -> return null
            }
        }
        // Reached only when an id repeats, meaning a cycle.
        return null
    }

    /**
     * Fold an id over the group graph, following `to` pointers across kinds.
     * A `retired` entry surfaces no ids. Unmapped ids pass through; visited ids
     * prevent cycles.
     */
    fun group(id: String): List<String> {
        val lineRefs = mutableSetOf<String>()
        groupWalk(id, lineRefs, emptySet())
        return lineRefs.toList()
    }

    /**
     * Follow revision-map rows of [kind] from [id]. Unrecorded ids pass through;
     * a `kept` row without a different `toId` surfaces the id itself; `removed`
     * rows surface nothing.
     */
    fun revised(
        kind: String,
        id: String,
    ): List<String> {
        val lineRefs = mutableSetOf<String>()
        revisedWalk(kind, id, lineRefs, emptySet())
        return lineRefs.toList()
    }

    private fun groupWalk(
        id: String,
        lineRefs: MutableSet<String>,
        visited: Set<String>,
    ) {
        if (id in visited) return
        val entry = canonicalGroups[id]
        if (entry == null) {
            lineRefs.add(id)
            return
        }
        // `retired` surfaces no rows; any other kind keeps walking its `to`.
        if (entry.kind == "retired") return
        // visited grows per path, not globally. A node reached by two paths is walked twice, with
        // the lineRefs set absorbing duplicates, while a cycle stops at its repeat.
        val nextVisited = visited + id
        // An entry with an empty `to` surfaces nothing.
        for (to in entry.to) groupWalk(to, lineRefs, nextVisited)
    }

    private fun revisedWalk(
        kind: String,
        id: String,
        lineRefs: MutableSet<String>,
        visited: Set<String>,
    ) {
        if (id in visited) return
        // Must match the NUL-joined kind and id key that build writes.
        val entries = revisionEntriesById["$kind\u0000$id"]
        if (entries == null) {
            lineRefs.add(id)
            return
        }
        // Several rows for one id fan out, and each contributes its own results.
        val nextVisited = visited + id
        for (entry in entries) {
            when (entry.outcome) {
                "kept" ->
                    if (entry.toId != null && entry.toId != id) {
                        revisedWalk(kind, entry.toId, lineRefs, nextVisited)
                    } else {
                        lineRefs.add(id)
                    }
                "removed" -> Unit
                else -> entry.toId?.let { revisedWalk(kind, it, lineRefs, nextVisited) }
            }
        }
    }

    companion object {
        private val ANCHOR_OUTCOMES = setOf("same", "moved", "changed", "split", "merged", "removed")
        private val EDITION_OUTCOMES = setOf("same", "changed", "moved", "removed")
        private val RANK = mapOf("same" to 0, "moved" to 1, "changed" to 2, "merged" to 3, "split" to 4)
        private val STATUS_OF =
            mapOf(
                "same" to "ok",
                "moved" to "moved",
                "changed" to "changed",
                "merged" to "merged",
                "split" to "split",
            )

        /**
         * Fold one outcome kind-set plus removal state into a single status.
         * Empty surviving refs collapse to `removed`/`ok` directly; otherwise take
         * the highest-ranked kind (unknown kinds rank 0), promote to at least
         * `changed` when a removal occurred, and map it to its status.
         */
        fun statusOf(
            kinds: Set<String>,
            removed: Boolean,
            refs: List<String>,
        ): String {
            // With no surviving refs, kinds are ignored entirely.
            if (refs.isEmpty()) return if (removed) "removed" else "ok"
            var rank = "same"
            for (kind in kinds) {
                // The comparison is strict, so unknown kinds (rank 0) never replace the starting
                // `same`. rank therefore stays a RANK key, and the getValue calls cannot throw.
                if ((RANK[kind] ?: 0) > RANK.getValue(rank)) rank = kind
            }
            // Example: kinds {moved} with a removal give `changed`, while {split} with a removal
            // stays `split`.
            if (removed && RANK.getValue(rank) < RANK.getValue("changed")) rank = "changed"
            return STATUS_OF.getValue(rank)
        }

        /**
         * Build an index from `(_, kind, payload)` triples. Unknown kinds are
         * ignored.
         */
        fun build(maps: List<Triple<String, String, JSONObject>>): MapIndex {
            val pageMapsByPageId = linkedMapOf<String, MutableList<PageMap>>()
            val editionMaps = mutableListOf<EditionMap>()
            val canonicalEntries = linkedMapOf<String, CanonicalEntry>()
            val canonicalGroups = linkedMapOf<String, CanonicalEntry>()
            val revisionEntriesById = linkedMapOf<String, MutableList<RevisionEntry>>()
            val seenRevisionEntryKeys = hashSetOf<String>()

            // Input order matters: the first-insertion rules below and the edition-map lookup
            // order both follow it.
            for ((_, kind, payload) in maps) {
                when (kind) {
                    "anchor-map" -> {
                        for ((pageId, carrier) in pageAnchorMaps(payload)) {
                            // Rows whose revisions are missing or not whole numbers are skipped
                            // instead of failing the build.
                            val fromRevision = wholeInt(carrier.opt("fromRevision")) ?: continue
                            val toRevision = wholeInt(carrier.opt("toRevision")) ?: continue
                            pageMapsByPageId.getOrPut(pageId) { mutableListOf() }.add(
                                PageMap(
                                    fromRevision = fromRevision,
                                    toRevision = toRevision,
                                    entries = buildEntries(carrier.optJSONArray("entries")),
                                ),
                            )
                        }
                    }

                    "edition-map" ->
                        for (carrier in findArrays(payload, ::isEditionMap)) {
                            // getString cannot fail here because isEditionMap already required
                            // both ids to be strings.
                            editionMaps.add(
                                EditionMap(
                                    fromEditionId = carrier.getString("fromEditionId"),
                                    toEditionId = carrier.getString("toEditionId"),
                                    lines = buildEntries(carrier.optJSONArray("lines")),
                                ),
                            )
                        }

                    // First insertion wins: a later map cannot shadow an earlier
                    // canonical or group edge for the same source id.
                    "canonical-map" -> {
                        for (entry in objects(payload.optJSONArray("entries"))) {
                            val from = str(entry, "from") ?: continue
                            if (!canonicalEntries.containsKey(from)) {
                                canonicalEntries[from] =
                                    CanonicalEntry(
                                        kind = str(entry, "kind"),
                                        to = toList(entry.opt("to")),
                                        keyOccurrenceIds = toList(entry.opt("keyOccurrenceIds")),
                                    )
                            }
                        }
                        for (group in objects(payload.optJSONArray("groups"))) {
                            val from = str(group, "from") ?: continue
                            if (!canonicalGroups.containsKey(from)) {
                                canonicalGroups[from] =
                                    CanonicalEntry(
                                        kind = str(group, "kind"),
                                        to = toList(group.opt("to")),
                                        keyOccurrenceIds = emptyList(),
                                    )
                            }
                        }
                    }

                    // Keyed by NUL-separated kind and fromId so rows of different
                    // kinds on the same raw id stay distinct; identical rows are
                    // kept once.
                    "revision-map" -> {
                        for (entry in objects(payload.optJSONArray("entries"))) {
                            val entryKind = str(entry, "kind") ?: continue
                            val fromId = str(entry, "fromId") ?: continue
                            val row = RevisionEntry(toId = str(entry, "toId"), outcome = str(entry, "outcome"))
                            // The dedup set spans all payloads, so an identical row in a later
                            // revision map adds nothing.
                            val dedupKey = "$entryKind\u0000$fromId\u0000" +
                                "${row.toId}\u0000${row.outcome}"
                            if (seenRevisionEntryKeys.add(dedupKey)) {
                                revisionEntriesById.getOrPut("$entryKind\u0000$fromId") { mutableListOf() }.add(
                                    row,
                                )
                            }
                        }
                    }
                }
            }

            return MapIndex(
                pageRevisionMaps = pageMapsByPageId,
                editionMaps = editionMaps,
                canonicalEntries = canonicalEntries,
                canonicalGroups = canonicalGroups,
                revisionEntriesById = revisionEntriesById,
            )
        }

        private fun unresolved(mapUsed: String?): AnchorMigration =
            AnchorMigration(
                "unresolved",
                emptyList(),
                mapUsed,
                null,
                null,
            )

        private fun keys(o: JSONObject): List<String> = buildList { val it = o.keys(); while (it.hasNext()) add(it.next()) }

        private fun objects(a: JSONArray?): List<JSONObject> = a?.let { buildList { for (i in 0 until it.length()) (it.opt(i) as? JSONObject)?.let(::add) } } ?: emptyList()

        /**
         * A present value that is not a string, such as a number, reads as null.
         */
        private fun str(
            o: JSONObject,
            k: String,
        ): String? = if (o.has(k) && !o.isNull(k)) o.get(k) as? String else null

        // Whole-valued, finite numbers only; anything else reads as null.
        private fun wholeInt(v: Any?): Int? = (v as? Number)?.toDouble()?.takeIf { it == floor(it) && !it.isInfinite() }?.toInt()

        /**
         * A bare string becomes a one-item list; non-string array items are dropped.
         */
        private fun toList(v: Any?): List<String> =
            when (v) {
                null, JSONObject.NULL -> emptyList()
                is JSONArray -> buildList { for (i in 0 until v.length()) (v.opt(i) as? String)?.let(::add) }
                is String -> listOf(v)
                else -> emptyList()
            }

        // The doc itself when it matches; otherwise the matching objects inside
        // its top-level arrays.
        private fun findArrays(
            doc: JSONObject,
            pred: (JSONObject) -> Boolean,
        ): List<JSONObject> {
            // Only arrays directly under the doc are searched; objects nested deeper are not
            // found.
            if (pred(doc)) return listOf(doc)
            return keys(doc).flatMap { key ->
                (doc.opt(key) as? JSONArray)?.let { array -> objects(array).filter(pred) } ?: emptyList()
            }
        }

        /**
         * Only top-level arrays count, matching the depth findArrays searches.
         */
        private fun hasNonEmptyArray(o: JSONObject): Boolean = keys(o).any { (o.opt(it) as? JSONArray)?.length()?.let { n -> n > 0 } == true }

        // Revisions must be whole numbers; strings or fractional values do not match.
        internal fun isPageMap(x: JSONObject): Boolean =
            x.opt("pageId") is String && wholeInt(x.opt("fromRevision")) != null &&
                wholeInt(x.opt("toRevision")) != null &&
                x.opt("entries") is JSONArray

        internal fun isEditionMap(x: JSONObject): Boolean =
            x.opt("fromEditionId") is String && x.opt("toEditionId") is String &&
                x.opt("lines") is JSONArray

        // Flat page maps plus `anchorMap` objects carried by page records.
        private fun pageAnchorMaps(doc: JSONObject): List<Pair<String, JSONObject>> =
            findArrays(doc, ::isPageMap).map { it.getString("pageId") to it } +
                findArrays(doc) { it.opt("pageId") is String && it.opt("anchorMap") is JSONObject }
                    .map { it.getString("pageId") to it.getJSONObject("anchorMap") }

        /**
         * Reject a doc of [kind] that has non-empty arrays but yields no page
         * maps (anchor-map) or edition maps (edition-map). Docs without any
         * non-empty array pass.
         */
        fun checkShape(
            kind: String,
            doc: JSONObject,
        ) {
            // require throws IllegalArgumentException with the shape code as its message.
            when (kind) {
                "anchor-map" ->
                    require(pageAnchorMaps(doc).isNotEmpty() || !hasNonEmptyArray(doc)) {
                        "ANCHOR_MAP_SHAPE"
                    }

                "edition-map" ->
                    require(findArrays(doc, ::isEditionMap).isNotEmpty() || !hasNonEmptyArray(doc)) {
                        "EDITION_MAP_SHAPE"
                    }

                else -> {}
            }
        }

        // First row per `from` wins; later duplicates are skipped.
        private fun buildEntries(array: JSONArray?): Map<String, Entry> {
            val lines = linkedMapOf<String, Entry>()
            for (entry in objects(array)) {
                val from = str(entry, "from") ?: continue
                if (!lines.containsKey(from)) lines[from] = Entry(outcome = str(entry, "outcome"), to = toList(entry.opt("to")))
            }
            return lines
        }
    }
}

package com.ixdevia.student.spike.learn.bookdata

import org.json.JSONException
import org.json.JSONObject

/**
 * The governance vocabularies: id lookup and resolution, the alias index,
 * time-scoped category and family membership, origin kinds and CQ level names.
 */
class Vocab(
    val version: String,
    val json: String,
) {

    /**
     * Malformed JSON is reported as a schema error rather than a parse exception.
     */
    private val root = try { JSONObject(json) } catch (e: JSONException) {
        throw BookDataException("SCHEMA", "vocab-1")
    }

    // An id-bearing entry of one dimension.
    private class Entry(val dimension: String, val id: String, val o: JSONObject)

    // Each dimension maps to (array key, id field) in the vocabulary JSON.
    private val dimensions = linkedMapOf(
        "institution" to ("institutions" to "institutionId"),
        "unit" to ("units" to "unitId"),
        "exam" to ("exams" to "examId"),
        "family" to ("examFamilies" to "familyId"),
        "category" to ("categories" to "categoryId"),
        "author" to ("authors" to "authorId"),
    )
    /**
     * Entries without an id are dropped. If an id repeats within a dimension, toMap keeps the last
     * entry.
     */
    private val entries: Map<String, Map<String, Entry>> = dimensions.mapValues { (dim, source) ->
        J.objects(root, source.first).mapNotNull { o ->
            J.str(o, source.second)
                ?.let { id -> id to Entry(dim, id, o) }
        }.toMap()
    }

    /** alias index. Built lazily. */
    private val aliasIndex by lazy {
        val index = mutableMapOf<String, MutableList<AliasTarget>>()
        for ((dim, map) in entries) {
            for (e in map.values) {
                for (a in J.objects(e.o, "aliases")) {
                    val text = J.str(a, "text")
                    // A text form wins over a stored key. Only the text goes through
                    // SearchKey.alias1, and an alias with neither is skipped.
                    val key = if (text != null) SearchKey.alias1(text) else J.str(a, "key") ?: continue
                    if (key.isEmpty()) continue
                    val list = index.getOrPut(key) { mutableListOf() }
                    val target = AliasTarget(dim, e.id)
                    // One key may point at entries of several dimensions. A target already listed
                    // under a key is not added twice, so targets stay in first-seen order.
                    if (!list.contains(target)) list.add(target)
                }
            }
        }
        index
    }

    // ---- origin kinds ----

    // countsAsPastPaper is a boolean set in the vocabulary itself; a missing flag counts as false.
    val originCountsAsPastPaper: Map<String, Boolean> = (J.objects(root, "originKinds")).mapNotNull { o ->
        val id = J.str(o, "originId") ?: return@mapNotNull null
        id to (J.bool(o, "countsAsPastPaper") ?: false)
    }.toMap()

    // ---- CQ part level names ----

    // Keyed by the CQ part's label.
    val cqLevelNames: Map<String, String> = (J.objects(root, "cqParts")).mapNotNull { o ->
        val key = J.str(o, "label") ?: return@mapNotNull null
        val name = J.name(o.opt("levelName")) ?: return@mapNotNull null
        key to name
    }.toMap()

    /** The entry's display name, taken from `names`, `name` or `labels`. */
    fun name(dimension: String, id: String): String? {
        val o = entry(dimension, id)?.o ?: return null
        return J.name(o.opt("names")) ?: J.name(o.opt("name")) ?: J.name(o.opt("labels"))
    }

    // ---- membership / eligibility ----

    /** the stored kind of an institution. */
    fun kindOf(institutionId: String): String? =
        J.str(entry("institution", institutionId)?.o, "kind")

    /**
     * An exam matches through either its institutionIds list or a single institutionId.
     */
    fun examsOf(institutionId: String): List<String> =
        entries.getValue("exam").values
            .filter { e ->
                J.strings(e.o, "institutionIds").contains(institutionId) ||
                    J.str(e.o, "institutionId") == institutionId
            }
            .map { it.id }

    fun unitsOf(institutionId: String): List<String> =
        entries.getValue("unit").values.filter { J.str(it.o, "institutionId") == institutionId }.map { it.id }

    /**
     * The categories of an entry. Object memberships are time-scoped by validFrom/validTo;
     * when the start year is unknown they are taken to hold.
     */
    fun categoriesOf(dimension: String, id: String, startYear: Int?): Set<String> {
        val o = entry(dimension, id)?.o ?: return emptySet()
        val out = mutableSetOf<String>()
        for (m in J.objects(o, "categories")) {
            val categoryId = J.str(m, "categoryId") ?: continue
            if (validAt(m, startYear)) out.add(categoryId)
        }
        // plain string entries carry no validity bounds.
        for (c in J.strings(o, "categories")) out.add(c)
        return out
    }

    // ---- family ----

    // The members of a family (exam or institution ids) that are valid at the start year.
    fun familyMembers(familyId: String, startYear: Int?): Set<String> {
        val o = entry("family", familyId)?.o ?: return emptySet()

        val out = mutableSetOf<String>()
        for (m in J.objects(o, "members")) {
            // examId is preferred over institutionId, and a member with neither is skipped.
            val memberId = J.str(m, "examId") ?: J.str(m, "institutionId") ?: continue
            if (validAt(m, startYear)) out.add(memberId)
        }
        return out
    }

    fun aliasIndex(): Map<String, List<AliasTarget>> =
        this.aliasIndex

    // ---- id resolution: retired-ID forwarding ----

    /**
     * The active id for [id]. An entry with no status or status `active` answers for itself;
     * any other forwards to `replacedBy[0]`, following the chain. Returns null when the
     * chain ends, breaks or loops.
     */
    fun resolve(dimension: String, id: String): String? {
        var current = entry(dimension, id) ?: return null
        val seen = mutableSetOf<String>()
        while (true) {
            if (!seen.add(current.id)) return null // a cycle; nothing to forward to.
            val replacedBy = J.strings(current.o, "replacedBy")
            // Activity is checked before replacedBy, so an active entry answers for itself even
            // when it lists replacements.
            val active = J.str(current.o, "status") == null || J.str(current.o, "status") == "active"
            if (active) return current.id
            if (replacedBy.isEmpty()) return null
            // Only the first replacement is followed. A replacement id missing from this dimension
            // ends the chain with null.
            current = entry(dimension, replacedBy.first()) ?: return null
        }
    }

    /** the vocabulary's key scheme, if stated. */
    val keyScheme: String? get() = J.str(root, "keyScheme")

    /**
     * An unknown dimension yields an empty list.
     */
    fun ids(dimension: String): List<String> = entries[dimension]?.keys?.toList() ?: emptyList()

    private fun entry(dimension: String, id: String): Entry? = entries[dimension]?.get(id)

    /**
     * Both bounds are inclusive and a missing bound is open. With validFrom 2020 and validTo 2022,
     * years 2020 to 2022 hold, while 2019 and 2023 do not.
     */
    private fun validAt(membership: JSONObject, startYear: Int?): Boolean {
        if (startYear == null) return true // unknown book year: taken to hold
        val from = J.year(membership.opt("validFrom"))
        val to = J.year(membership.opt("validTo"))
        if (from != null && startYear < from) return false
        if (to != null && startYear > to) return false
        return true
    }
}

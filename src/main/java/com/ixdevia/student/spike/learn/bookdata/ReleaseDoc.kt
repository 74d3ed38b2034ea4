package com.ixdevia.student.spike.learn.bookdata

import org.json.JSONArray
import org.json.JSONObject

/**
 * Parsed release.json: release id, channel, requires and the `contains[]` entries of a release.
 */
class ReleaseDoc(val json: JSONObject) {
    /**
     * Every part id starts with releaseId, so a changed id changes every key of partShas.
     */
    val releaseId: String = J.reqStr(json, "releaseId", "release.json#")
    val channel: String = J.reqStr(json, "channel", "release.json#")
    val requires: List<String> = J.strings(json, "requires")

    /** Parsed `contains[]` entries. */
    val entries: List<ContainsEntry> = run {
        // A missing contains array, or any element that is not an object, fails the whole parse,
        // naming the path and index.
        val arr = J.arr(json, "contains") ?: J.fail("SCHEMA", "release.json#/contains")
        (0 until arr.length()).map { i ->
            val o = arr.opt(i) as? JSONObject ?: J.fail("SCHEMA", "release.json#/contains/$i")
            // Entries keep file order and index, but partSha256 re-sorts by path, so reordering
            // entries within a part leaves its hash unchanged. A version of 2.9 gives "2".
            ContainsEntry(
                index = i,
                json = o,
                product = J.reqStr(o, "product", "release.json#/contains/$i"),
                // Numbers are written as whole numbers, anything else as its text; missing or null is empty.
                version = o.opt("version").let { v ->
                    if (v == null || v == JSONObject.NULL) "" else if (v is Number) v.toLong().toString() else v.toString()
                },
                part = J.str(o, "part") ?: "",
                path = J.reqStr(o, "path", "release.json#/contains/$i"),
                sha256 = J.str(o, "sha256"),
                size = J.long_(o, "size"),
                scope = J.obj(o, "scope"),
            )
        }
    }

    /**
     * Id of the part an entry belongs to, built from the release id, the part and, where the part
     * needs it, the book or chapter.
     */
    fun partId(e: ContainsEntry): String = when (e.part) {
        "concept-lines", "paper-lines" -> "$releaseId/${e.part}/${e.bookId}"
        "book-chapter" -> e.chapter?.let { "$releaseId/book-chapter/${it.bookId}/${it.editionId}/${it.bookChapterId}" }
            ?: "$releaseId/book-chapter/?"
        "paper-core", "maps" -> "$releaseId/${e.part}"
        else -> "$releaseId/${e.part}"
    }

    /**
     * Hashes each part from its entries, keyed by part id.
     */
    fun partShas(): Map<String, String> =
        entries.groupBy { partId(it) }.mapValues { (_, es) -> partSha256(es.map { it.json }) }

    /**
     * The entry of the given part for a product, or null when the release carries none. Matches the
     * entry's declared product first, then the file name `<product>.json` (also with a `-1` suffix
     * removed from the product).
     */
    fun core(product: String, part: String = "paper-core"): ContainsEntry? =
        entries.firstOrNull { it.part == part && it.product == product }
            ?: entries.firstOrNull { it.part == part && (it.fileName == "$product.json" || it.fileName == product.removeSuffix("-1") + ".json") }

    companion object {
        /**
         * Required fields are read eagerly in the constructor, so malformed input fails here
         * rather than on later access.
         */
        fun parse(bytes: ByteArray) = ReleaseDoc(J.obj(bytes, "release.json"))

        /** Order-independent part hash: member entries sorted by path, then canonically hashed. */
        fun partSha256(entries: List<JSONObject>): String =
            CanonJson.hashOf(JSONArray(entries.sortedBy { J.str(it, "path") ?: "" }))
    }
}

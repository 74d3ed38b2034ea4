package com.ixdevia.student.spike.book

import com.ixdevia.student.spike.delivery.CoverRef
import org.json.JSONObject

/**
 * Status and cover are keyed by (bookId, editionId); class level by bookId alone.
 */
data class DisplayExtras(
    val editionStatus: Map<Pair<String, String>, String>,
    val classLevel: Map<String, String>,
    /** (bookId, editionId) → declared cover descriptor from the manifest's optional `display` block. */
    val covers: Map<Pair<String, String>, CoverRef> = emptyMap(),
) {
    /** `true` = the edition is current, `false` = it has another status, `null` = unknown (no status is
     *  known for this book and edition). */
    fun current(bookId: String, editionId: String): Boolean? = editionStatus[bookId to editionId]?.let { it == "current" }

    /**
     * The delivered cover for (bookId, editionId), or null when none is known. With an edition id the exact
     * entry is tried first; when that is missing, or no edition id is given, it falls back to any known cover
     * for the book.
     */
    fun cover(bookId: String, editionId: String?): CoverRef? =
        editionId?.let { covers[bookId to it] }
            ?: covers.entries.firstOrNull { it.key.first == bookId }?.value

    companion object {
        val EMPTY = DisplayExtras(emptyMap(), emptyMap())

        /**
         * Read the optional `display` block out of the manifest bytes. Never rejects: any shape it does not
         * understand degrades to [EMPTY] / a partially-filled result. Entries lacking a bookId or editionId
         * are skipped.
         */
        fun parse(bytes: ByteArray?): DisplayExtras {
            if (bytes == null) return EMPTY
            // Malformed JSON, or a missing `display` or `books`, yields EMPTY instead of throwing.
            val books = runCatching {
                JSONObject(String(bytes, Charsets.UTF_8)).optJSONObject("display")?.optJSONArray("books")
            }.getOrNull() ?: return EMPTY
            // Insertion order is kept so cover()'s fallback picks the book's first listed edition.
            // A repeated (bookId, editionId) overwrites status and cover; the first class level
            // per book wins.
            val status = LinkedHashMap<Pair<String, String>, String>()
            val level = LinkedHashMap<String, String>()
            val covers = LinkedHashMap<Pair<String, String>, CoverRef>()
            for (i in 0 until books.length()) {
                val o = books.optJSONObject(i) ?: continue
                // optString returns "" for a missing key, treated as absent; non-string values
                // become their string form.
                val book = o.optString("bookId").takeIf { it.isNotEmpty() } ?: continue
                val edition = o.optString("editionId").takeIf { it.isNotEmpty() } ?: continue
                (o.opt("editionStatus") as? String)?.let { status[book to edition] = it }
                (o.opt("classLevel") as? String)?.let { level.putIfAbsent(book, it) }
                // The cover is optional: a manifest with no `cover` object, or one CoverRef cannot fully
                // describe, simply yields none.
                o.optJSONObject("cover")?.let { c ->
                    val size = (c.opt("bytes") as? Number)?.toLong() ?: -1L
                    // A missing or non-numeric `bytes` reaches CoverRef.of as -1.
                    val ref = CoverRef.of(
                        c.opt("sha256") as? String,
                        size,
                        c.opt("mediaType") as? String,
                    )
                    if (ref != null) covers[book to edition] = ref
                }
            }
            return DisplayExtras(status, level, covers)
        }
    }
}

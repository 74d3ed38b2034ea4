package com.ixdevia.student.spike.learn.store

import com.ixdevia.student.spike.learn.bookdata.CanonJson
import com.ixdevia.student.spike.learn.bookdata.Line
import com.ixdevia.student.spike.learn.bookdata.LineMigration
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.MapResolver
import com.ixdevia.student.spike.learn.bookdata.SearchKey
import java.io.File
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * A small, device-local store of saved places — bookmarks, highlights,
 * saved places and resume positions — kept as one whole JSON document and
 * capped at [MAX_ANCHORS] entries.
 *
 * Every method serializes on [mutex]; a write goes through
 * [MapStore.writeAtomically], so the file is swapped in whole.
 */
class AnchorStore(private val file: File) {

    private val mutex = Mutex()

    suspend fun all(): List<SavedAnchor> =
        mutex.withLock { withContext(Dispatchers.IO) { read() } }

    /** Insert or replace by id. Throws when full and the id is new. */
    suspend fun save(a: SavedAnchor) {
        // Checked before locking, so an invalid anchor never reaches the file.
        require(valid(a)) { "ANCHOR_INVALID ${a.anchorId}" }
        mutex.withLock {
            withContext(Dispatchers.IO) {
                val list = read().toMutableList()
                val i = list.indexOfFirst { it.anchorId == a.anchorId }
                if (i >= 0) list[i] = a
                else {
                    // Only a new id can hit the cap; replacing an existing id still works when the
                    // store is full.
                    check(list.size < MAX_ANCHORS) { "ANCHOR_LIMIT" }
                    list.add(a)
                }
                write(list)
            }
        }
    }

    suspend fun delete(anchorId: String) {
        mutex.withLock {
            withContext(Dispatchers.IO) {
                val list = read()
                val kept = list.filter { it.anchorId != anchorId }
                // Nothing matched, so the file is left untouched.
                if (kept.size != list.size) write(kept)
            }
        }
    }

    /**
     * Mutex is not reentrant, so this must not be called while the lock is held; it takes the lock
     * through all().
     */
    suspend fun count(): Int = all().size

    /**
     * Resolve one anchor through [migrate]. [toEditionId] non-null asks
     * where the anchor lands in that edition.
     */
    @JvmOverloads
    fun resolve(a: SavedAnchor, maps: MapResolver, toEditionId: String? = null): AnchorView {
        val migration = migrate(a, maps, toEditionId)
        return AnchorView(a, migration.status, migration.refs)
    }

    private fun read(): List<SavedAnchor> {
        if (!file.isFile) return emptyList()
        val root = try {
            JSONTokener(file.readText(Charsets.UTF_8)).nextValue() as? JSONObject
        } catch (e: JSONException) {
            null
        } ?: return emptyList()
        // An unknown schema or an unparseable file reads as empty, so the next save or delete
        // rewrites the file without those entries.
        if (root.opt("schema") != SCHEMA) return emptyList()
        val arr = root.optJSONArray("anchors") ?: return emptyList()
        // The cap applies after undecodable entries are dropped, so they never use up a slot.
        return (0 until arr.length())
            .mapNotNull { (arr.opt(it) as? JSONObject)?.let(::decode) }
            .take(MAX_ANCHORS) // a larger file never loads past the cap
    }

    private fun write(list: List<SavedAnchor>) {
        val root = JSONObject().put("schema", SCHEMA)
            .put("anchors", JSONArray(list.map { encode(it) }))
        MapStore.writeAtomically(file, root.toString().toByteArray(Charsets.UTF_8))
    }

    companion object {
        const val SCHEMA = "anchors-1"

        /** Cap on stored anchors. */
        const val MAX_ANCHORS = 2000

        /** Largest integer a JSON number keeps exactly (2^53 - 1). */
        private const val MAX_SAFE = 9007199254740991L

        /** Known anchor kinds. */
        val KINDS = listOf("bookmark", "highlight", "saved-place", "resume")

        /** `<page>#<line>` with exactly one `#`. */
        private val LINE_REF = Regex("^[A-Za-z0-9._-]+#[A-Za-z0-9._~-]+\\z")

        /**
         * Lowercase only; an uppercase hex hash fails validation.
         */
        private val HASH = Regex("^[0-9a-f]{64}\\z")

        /** Severity order of the line operations; the worst one seen decides the status. */
        private val RANK = mapOf("same" to 0, "moved" to 1, "changed" to 2, "merged" to 3, "split" to 4)

        /** The production store under a prepared host's files dir. */
        fun forFilesDir(filesDir: File): AnchorStore =
            AnchorStore(File(filesDir, "reader/anchors.json"))

        /** SHA-256 hex of the search key of the lines' NFC plain text. */
        fun textHash(lines: List<Line>): String =
            CanonJson.sha256Hex(SearchKey.key1(SearchKey.nfcPlainLines(lines)).toByteArray(Charsets.UTF_8))

        private fun isId(v: Any?): Boolean {
            val s = v as? String ?: return false
            // Counts code points, so a surrogate pair counts as one.
            return s.codePointCount(0, s.length) in 1..300
        }

        /** Structural validity: ids, kind vocabulary, lineRef shape,
         *  safe integers, lowercase 64-hex textHash and note length. */
        fun valid(a: SavedAnchor): Boolean {
            if (!isId(a.anchorId) || a.kind !in KINDS) return false
            if (!isId(a.releaseId) || !isId(a.bookId) || !isId(a.editionId) ||
                !isId(a.pageId)) return false
            if (a.pageRevision !in 1..1000000) return false
            if (a.lineRefs.size > 200) return false
            // containsMatchIn with ^ and \z requires the whole string to match, and \z also
            // rejects a trailing newline. The 300 limit counts UTF-16 chars, not code points.
            if (a.lineRefs.any { it.value.length > 300 || !LINE_REF.containsMatchIn(it.value) }) return false
            if (a.scrollHint?.let { it < 0 } == true) return false
            if (!HASH.containsMatchIn(a.textHash)) return false
            // A null note is allowed, but an empty one is invalid.
            if (a.note?.let { it.codePointCount(0, it.length) !in 1..500 } == true) return false
            return a.createdAt in 0..MAX_SAFE && a.updatedAt in 0..MAX_SAFE
        }

        /** JSON form of an anchor; absent optionals are written as null. */
        @Throws(JSONException::class)
        fun encode(a: SavedAnchor): JSONObject = JSONObject()
            .put("anchorId", a.anchorId)
            .put("kind", a.kind)
            .put("target", JSONObject()
                .put("releaseId", a.releaseId)
                .put("bookId", a.bookId)
                .put("editionId", a.editionId)
                .put("pageId", a.pageId)
                .put("pageRevision", a.pageRevision)
                .put("lineRefs", JSONArray(a.lineRefs.map { it.value }))
                .put("scrollHint", a.scrollHint ?: JSONObject.NULL))
            .put("textHash", a.textHash)
            .put("note", a.note ?: JSONObject.NULL)
            .put("createdAt", a.createdAt)
            .put("updatedAt", a.updatedAt)

        /** Strict decode: a missing or mistyped field, or an anchor that
         *  fails [valid], yields null. */
        fun decode(o: JSONObject): SavedAnchor? {
            val t = o.opt("target") as? JSONObject ?: return null
            val arr = t.opt("lineRefs") as? JSONArray ?: return null
            val refs = ArrayList<LineRef>()
            // One non-string ref rejects the whole anchor.
            for (i in 0 until arr.length()) refs.add(LineRef(arr.opt(i) as? String ?: return null))
            return SavedAnchor(
                anchorId = o.opt("anchorId") as? String ?: return null,
                kind = o.opt("kind") as? String ?: return null,
                releaseId = t.opt("releaseId") as? String ?: return null,
                bookId = t.opt("bookId") as? String ?: return null,
                editionId = t.opt("editionId") as? String ?: return null,
                pageId = t.opt("pageId") as? String ?: return null,
                pageRevision = decodeWhole(t.opt("pageRevision"), 1, 1000000)?.toInt() ?: return null,
                lineRefs = refs,
                scrollHint = when (val h = t.opt("scrollHint")) {
                    // An absent hint and an explicit JSON null both decode to no hint.
                    null, JSONObject.NULL -> null
                    else -> decodeWhole(h, 0, 2147483647)?.toInt() ?: return null
                },
                textHash = o.opt("textHash") as? String ?: return null,
                note = when (val n = o.opt("note")) {
                    null, JSONObject.NULL -> null
                    else -> n as? String ?: return null
                },
                createdAt = decodeWhole(o.opt("createdAt"), 0, MAX_SAFE) ?: return null,
                updatedAt = decodeWhole(o.opt("updatedAt"), 0, MAX_SAFE) ?: return null,
            ).takeIf(::valid) // an invalid anchor is dropped
        }

        /** A whole JSON number in [min, max], as an exact Long — null on
         *  fractional spelling or anything outside the range. The bounds
         *  are compared in decimal space (never Double), so 2^53-1 stays
         *  in range where a Double comparison would round it to 2^53. */
        private fun decodeWhole(o: Any?, min: Long, max: Long): Long? {
            if (o !is Number) return null
            val d = try {
                // A Double prints as e.g. "1.0E20", which still parses; NaN and Infinity fail here
                // and yield null.
                BigDecimal(o.toString())
            } catch (e: NumberFormatException) {
                return null
            }
            // Zero is accepted in any spelling, so 0.0 passes. Otherwise a value must strip to
            // scale 0 or less: 2.0 becomes 2 and 1E+3 is whole, but 1.50 strips to 1.5 and is
            // rejected.
            if (d.signum() != 0 && d.stripTrailingZeros().scale() > 0) return null
            // toLong may truncate an out-of-range value, but v is returned only after the decimal
            // range check below.
            val v = d.toLong()
            return if (d >= BigDecimal.valueOf(min) &&
                d <= BigDecimal.valueOf(max)) v else null
        }

        /**
         * The migration of one anchor. A [MapStore] resolves it itself;
         * any other [MapResolver] goes through the page check, the
         * within-page line migration at the recorded revision, the
         * optional edition migration and the status join here.
         */
        fun migrate(a: SavedAnchor, maps: MapResolver, toEditionId: String? = null): AnchorMigration {
            // A MapStore skips every step below and answers with its own resolution.
            if (maps is MapStore) return maps.resolveAnchor(a, toEditionId)
            val unresolved = { axis: String? -> AnchorMigration("unresolved", emptyList(), axis, null, null) }

            // Refs are addresses into the anchor's own page; a foreign one never resolves.
            if (a.lineRefs.any { it.pageId != a.pageId }) return unresolved(null)

            // The edition axis only when the caller chose another edition.
            val changed = toEditionId != null && toEditionId != a.editionId

            if (a.lineRefs.isEmpty()) {
                // Page-level anchor (resume).
                return if (changed) unresolved("edition-map")
                else AnchorMigration("ok", emptyList(), null, a.pageRevision, a.editionId)
            }

            var worst = "same"
            var removed = false
            // A set, so refs that migrate to the same line appear once, in first-seen order.
            val out = LinkedHashSet<LineRef>()

            // Folds one line migration into the result; false when it is unresolved.
            fun step(m: LineMigration): Boolean {
                val (op, refs) = when (m) {
                    is LineMigration.Same -> "same" to listOf(m.ref)
                    is LineMigration.Moved -> "moved" to listOf(m.ref)
                    is LineMigration.Changed -> "changed" to m.refs
                    is LineMigration.Merged -> "merged" to listOf(m.ref)
                    is LineMigration.Split -> "split" to m.refs
                    LineMigration.Removed -> {
                        // A removed line adds no refs; it only marks the result as partly lost.
                        removed = true
                        return true
                    }
                    LineMigration.Unresolved -> return false
                }
                if (RANK.getValue(op) > RANK.getValue(worst)) worst = op
                out.addAll(refs)
                return true
            }

            for (r in a.lineRefs) {
                if (!step(maps.line(r, a.pageRevision))) return unresolved("anchor-map")
            }

            // Edition axis: replay every current ref through the edition map.
            if (changed) {
                // The list is copied because step refills out. worst and removed carry over from
                // the page axis, so the status is the worst over both axes.
                val viaCurrent = out.toList()
                out.clear()
                for (r in viaCurrent) {
                    // changed is true only when toEditionId is non-null.
                    if (!step(maps.edition(r, toEditionId!!))) return unresolved("edition-map")
                }
            }

            val refs = out.toList()
            val joined = when {
                // No refs left after a removal means the anchor is gone. With nothing removed, an
                // empty result is still ok.
                refs.isEmpty() -> if (removed) "removed" else "ok"
                // A partial loss is reported as at least changed. For example, one ref same and
                // one removed gives "changed", while merged or split is kept as it is.
                removed && RANK.getValue(worst) < RANK.getValue("changed") -> "changed"
                else -> mapOf(
                    "same" to "ok", "moved" to "moved", "changed" to "changed",
                    "merged" to "merged", "split" to "split",
                ).getValue(worst)
            }
            // The page revision is reported only when staying in the anchor's own edition.
            return AnchorMigration(
                joined,
                refs,
                if (changed) "edition-map" else null,
                if (!changed) a.pageRevision else null,
                // The edition the returned refs belong to.
                if (changed) toEditionId else a.editionId,
            )
        }
    }
}

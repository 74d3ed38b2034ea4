/*
 * Validates a versioned catalogue document and turns it into typed catalogue entries plus a
 * display block. Both parse and verdicts run parseAll. It passes the bytes through parseObject,
 * then checks the root fields and the display block, throwing CatalogueException on failure. It
 * then runs each entry through commonProblem, a duplicate-id check, the kind lookup, kindProblem,
 * toEntry and partIdFor, recording one EntryVerdict per array slot. parseEntry repeats the same
 * chain for a single object without duplicate tracking, and encodeEntry writes an entry back in
 * the shape those checks accept.
 */
package com.ixdevia.student.spike.delivery

import com.ixdevia.student.spike.learn.bookdata.StrictJson
import com.ixdevia.student.spike.learn.course.ChapterStub
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import java.math.BigDecimal
import java.math.BigInteger

/**
 * Strict client parser for `student-catalogue-2`.
 *
 * Strictness contract:
 *  • anything [StrictJson] rejects, a non-object root, or a leading BOM → **file error**;
 *  • missing fields, wrong types, and bounds violations → **per entry** (only
 *    the carrying entry is rejected);
 *  • only declared `status` values are accepted — an unrecognised status is a
 *    per-entry problem, never a silent skip;
 *  • `entries` beyond the 10,000 hard cap → file error.
 *
 * This parser validates ONLY; deciding what to install is left to the caller.
 */
object CatalogueV2Parser {
    /**
     * Compared exactly against the root schemaVersion; any other value, or an absent or non-string
     * one, rejects the file.
     */
    const val SCHEMA_VERSION = "student-catalogue-2"

    private val CHANNELS = setOf("preview", "pilot", "production")
    private val STATUSES = setOf("published", "withdrawn")
    /**
     * A code that matches this pattern but that PartKind.of does not know becomes KIND_UNKNOWN
     * rather than ENTRY_INVALID.
     */
    private val KIND = Regex("^[a-z0-9][a-z0-9-]{0,63}$")
    private val HEX64 = Regex("^[0-9a-f]{64}$")
    private val INDEX_ID = Regex("^li1:[0-9a-f]{64}$")
    private val CONFIG_ID = Regex("^cr1:[0-9a-f]{64}$")
    /**
     * Requires fixed-width digits, a T separator, an optional one-to-three digit fraction and a
     * literal Z suffix, so any offset other than Z is rejected.
     */
    private val DATE_TIME = Regex("^[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(\\.[0-9]{1,3})?Z$")
    /**
     * This is 2^53 − 1, the largest integer a double holds exactly; it bounds bytes and files and
     * is isInt's default maximum.
     */
    private const val MAX_SAFE = 9007199254740991L
    /**
     * Checked against the first character of the decoded text, because a UTF-8 byte order mark
     * decodes to this single character.
     */
    private val BOM = '\uFEFF'

    /**
     * Parse catalogue bytes into the validated [CatalogueV2]. Throws
     * [CatalogueException] carrying the **file error** code for anything
     * that must reject the whole file (malformed json, a leading BOM, a wrong
     * schema version, a broken display block, and the 10,000-entry cap).
     * Per-entry violations never throw — they drop the entry; read them from
     * [verdicts].
     */
    @Throws(CatalogueException::class)
    fun parse(bytes: ByteArray): CatalogueV2 {
        // Dropping null entries keeps only the OK verdicts, still in file order.
        val (version, display, verdicts) = parseAll(bytes)
        return CatalogueV2(version, display, verdicts.mapNotNull { it.entry })
    }

    /**
     * Per-entry validation verdicts in file order — every entry reports its
     * own fate (accept / drop).
     */
    @Throws(CatalogueException::class)
    fun verdicts(bytes: ByteArray): List<EntryVerdict> = parseAll(bytes).third

    /**
     * Shared by parse and verdicts so both apply identical rules; each public call reparses the
     * bytes from scratch.
     */
    private fun parseAll(
        bytes: ByteArray,
    ): Triple<String, DisplayBlock, List<EntryVerdict>> {
        // A null covers every root-level failure (BOM, StrictJson rejection, trailing content,
        // non-object root), all reported with the same code and an empty field path.
        val root = parseObject(bytes)
            ?: throw CatalogueException("CATALOGUE_JSON", "")
        if (str(root, "schemaVersion") != SCHEMA_VERSION) {
            throw CatalogueException(
                "CATALOGUE_SCHEMA_VERSION", "schemaVersion",
            )
        }
        // Only presence and a length of 1–300 code points are checked here; the string itself is
        // read back when the result is built.
        if (!isStr(raw(root, "catalogueVersion"))) {
            throw CatalogueException("CATALOGUE_SCHEMA", "catalogueVersion")
        }
        // A display value that is not an object becomes null here, which displayProblem reports as
        // "display".
        val displayObj = raw(root, "display") as? JSONObject
        displayProblem(displayObj)?.let {
            throw CatalogueException("CATALOGUE_SCHEMA", it)
        }
        // A missing or non-array entries value is reported with the same code and path as an
        // oversized one.
        val entriesArr = raw(root, "entries") as? JSONArray
        // More than 10,000 entries is a file error.
        if (entriesArr == null || entriesArr.length() > 10000) {
            throw CatalogueException("CATALOGUE_SCHEMA", "entries")
        }
        // Only ids of entries that passed commonProblem are added. The first valid occurrence of
        // an id wins, and later valid ones become ENTRY_DUPLICATE.
        val seen = HashSet<String>()
        val verdicts = (0 until entriesArr.length()).map { i ->
            val raw = entriesArr.opt(i)
            // The raw id goes into every verdict, even for rejected entries, so callers can name
            // the offending entry; it is null when the slot is not an object or entryId is not a
            // string.
            val rawId = (raw as? JSONObject)?.let { raw(it, "entryId") as? String }
            val e = raw as? JSONObject
                ?: return@map EntryVerdict(i, rawId, "ENTRY_INVALID", "entry", null)
            val commonProblem = commonProblem(e)
            // A structurally-broken entry is dropped as ENTRY_INVALID even if its
            // entryId collides (a bad entry can never displace a good one).
            if (commonProblem != null) {
                return@map EntryVerdict(
                    i, rawId, "ENTRY_INVALID", commonProblem, null,
                )
            }
            // commonProblem has already required entryId, kind, releaseId, partId, channel and
            // status to be strings, so these non-null assertions rely on that check running first.
            val entryId = str(e, "entryId")!!
            if (!seen.add(entryId)) {
                return@map EntryVerdict(
                    i, rawId, "ENTRY_DUPLICATE", "entryId", null,
                )
            }
            // The duplicate check runs before the kind lookup, so a repeated id with an unknown
            // kind is reported as ENTRY_DUPLICATE.
            val kind = PartKind.of(str(e, "kind")!!) ?: return@map EntryVerdict(
                i, rawId, "KIND_UNKNOWN", "kind", null,
            )
            // Kind-specific fields are checked only once the kind is recognised, because the
            // required fields depend on it.
            kindProblem(e, kind)?.let {
                return@map EntryVerdict(i, rawId, "ENTRY_INVALID", it, null)
            }
            val entry = toEntry(e, kind)
            // Example: a PAPER_CORE entry with releaseId "r7" must carry partId "r7/paper-core",
            // and anything else yields ENTRY_PARTID; kinds mapped to null skip this comparison.
            val expectedPartId = partIdFor(kind, entry.releaseId, entry.identity)
            if (expectedPartId != null && entry.partId != expectedPartId) {
                return@map EntryVerdict(i, rawId, "ENTRY_PARTID", "partId", null)
            }
            EntryVerdict(i, rawId, "OK", "", entry)
        }
        // displayProblem returns null only for a non-null object whose items all passed, so
        // display receives a fully checked block and its assertions depend on that.
        return Triple(str(root, "catalogueVersion")!!, display(displayObj!!), verdicts)
    }

    /**
     * Derive a part-carrying entry's `partId` from its releaseId + identity.
     * Null for kinds whose partId is free.
     */
    fun partIdFor(kind: PartKind, releaseId: String, identity: PartIdentity): String? =
        when (kind) {
            // Segments are joined with slashes in a fixed order; for example BOOK_CHAPTER with
            // releaseId r1, bookId b, editionId e and bookChapterId c gives
            // "r1/book-chapter/b/e/c".
            PartKind.PAPER_CORE -> "$releaseId/paper-core"
            PartKind.PAPER_LINES -> "$releaseId/paper-lines/${identity.bookId}"
            PartKind.BOOK_CHAPTER ->
                "$releaseId/book-chapter/${identity.bookId}/${identity.editionId}/${identity.bookChapterId}"
            PartKind.CONCEPT_LINES -> "$releaseId/concept-lines/${identity.bookId}"
            PartKind.MAPS -> "$releaseId/maps"
            else -> null
        }

    /** Canonical JSON encoding of a catalogue entry. */
    @Throws(JSONException::class)
    fun encodeEntry(e: CatalogueEntry): JSONObject {
        // Optional identity fields are omitted when null rather than written as JSON null; optStr
        // accepts either form on read.
        val identity = JSONObject()
            .put("subjectId", e.identity.subjectId)
            .put("paperId", e.identity.paperId)
        e.identity.bookId?.let { identity.put("bookId", it) }
        e.identity.editionId?.let { identity.put("editionId", it) }
        e.identity.bookChapterId?.let { identity.put("bookChapterId", it) }
        // Field names and shapes mirror what commonProblem requires, so an encoded entry can be
        // fed back through parseEntry.
        val obj = JSONObject()
            .put("entryId", e.entryId)
            .put("kind", e.kind.code)
            .put("releaseId", e.releaseId)
            .put("partId", e.partId)
            .put("channel", e.channel)
            .put("identity", identity)
            .put("partSha256", e.partSha256)
            .put("bytes", e.bytes)
            .put("files", e.files)
            .put("requires", JSONArray(e.requires))
            .put("supersedes", e.supersedes ?: JSONObject.NULL)
            .put("status", e.status)
        // builtFrom.paper.releaseId is rebuilt from the entry's own releaseId, which is exactly
        // the match kindProblem demands of LEARN_INDEX entries.
        if (e.indexId != null) {
            obj.put("indexId", e.indexId)
                .put(
                    "builtFrom",
                    JSONObject().put("paper", JSONObject().put("releaseId", e.releaseId)),
                )
        }
        e.configReleaseId?.let { obj.put("configReleaseId", it) }
        // The flag is written only when true, and toEntry treats an absent flag as false, so the
        // value survives a round trip.
        if (e.overlay) obj.put("overlay", true)
        e.studentReleaseSha256?.let { obj.put("studentReleaseSha256", it) }
        return obj
    }

    /** Strict single-entry parse; null when the entry is invalid. */
    fun parseEntry(o: JSONObject): CatalogueEntry? {
        // Same order of checks as parseAll, minus the duplicate check, which needs the whole file;
        // every failure reason collapses to null.
        if (commonProblem(o) != null) return null
        val kind = PartKind.of(str(o, "kind")!!) ?: return null
        if (kindProblem(o, kind) != null) return null
        val entry = toEntry(o, kind)
        val expected = partIdFor(kind, entry.releaseId, entry.identity)
        return if (expected == null || entry.partId == expected) entry else null
    }

    // ---- problem detection (null = ok) ----

    private fun displayProblem(d: JSONObject?): String? {
        // The returned string is the field path passed as CatalogueException's second argument;
        // the first failing key or item wins.
        if (d == null) return "display"
        for (k in listOf("subjects", "papers", "books", "authors", "chapters")) {
            if (raw(d, k) !is JSONArray) return "display.$k"
        }
        // objects maps non-object array items to null, so a string or number inside any of these
        // arrays fails the whole display block.
        for (s in objects(d, "subjects"))
            if (s == null || !(isStr(raw(s, "subjectId")) && isStr(raw(s, "name")))) return "display.subjects"
        for (p in objects(d, "papers"))
            if (p == null || !(isStr(raw(p, "paperId")) && isStr(raw(p, "subjectId")) && isStr(raw(p, "name")))) return "display.papers"
        for (b in objects(d, "books"))
            if (b == null || !(
                    isStr(raw(b, "bookId")) && isStr(raw(b, "editionId")) &&
                        isStr(raw(b, "title"), 500) &&
                        arrOf(raw(b, "authorIds"), 50) { isStr(it) } &&
                        optStr(b, "classLevel") && isStr(raw(b, "paperId"))
                )) return "display.books"
        for (a in objects(d, "authors")) {
            if (a == null || !isStr(raw(a, "authorId"))) return "display.authors"
            val names = raw(a, "names") as? JSONObject
            // Only the bn name is required; en may be absent or null, and both are capped at 500
            // code points.
            if (names == null || !isStr(raw(names, "bn"), 500) || !optStr(names, "en", 500)) return "display.authors"
        }
        // order must be an integer from 0 to 100000, and hasContent must be a real JSON boolean,
        // not a string or number.
        for (c in objects(d, "chapters"))
            if (c == null || !(
                    isStr(raw(c, "topicId")) && isStr(raw(c, "paperId")) &&
                        isStr(raw(c, "printedTitle"), 500) &&
                        isInt(raw(c, "order"), 0, 100000) &&
                        (raw(c, "hasContent") is Boolean)
                )) return "display.chapters"
        return null
    }

    /**
     * Fields are checked in a fixed order and the first failing name is returned, so an entry with
     * several problems reports only the earliest one.
     */
    private fun commonProblem(e: JSONObject): String? {
        if (!isStr(raw(e, "entryId"))) return "entryId"
        val kind = raw(e, "kind") as? String
        if (kind == null || !KIND.matches(kind)) return "kind"
        if (!isStr(raw(e, "releaseId"))) return "releaseId"
        // partId allows 500 code points (not the default 300): it concatenates
        // the releaseId with several identity segments.
        if (!isStr(raw(e, "partId"), 500)) return "partId"
        // Membership is tested on the raw value, so a number, a JSON null or a missing channel all
        // fail.
        if (raw(e, "channel") !in CHANNELS) return "channel"
        val identity = raw(e, "identity") as? JSONObject
        if (identity == null || !(
                isStr(raw(identity, "subjectId")) && isStr(raw(identity, "paperId")) &&
                    optStr(identity, "bookId") && optStr(identity, "editionId") &&
                    optStr(identity, "bookChapterId")
                )) return "identity"
        val sha = raw(e, "partSha256") as? String
        if (sha == null || !HEX64.matches(sha)) return "partSha256"
        // isInt accepts integral doubles, so "bytes": 1.0 passes and toEntry later converts it
        // through Number.
        if (!isInt(raw(e, "bytes"), 0, MAX_SAFE)) return "bytes"
        if (!isInt(raw(e, "files"), 0, MAX_SAFE)) return "files"
        // Allows at most 100 items, each a string of 1–100 code points; an empty array passes.
        if (!arrOf(raw(e, "requires"), 100) { isStr(it, 100) }) return "requires"
        if (!optStr(e, "supersedes")) return "supersedes"
        // Status is a declared enum; an undeclared status is a per-entry
        // problem, never a silent skip.
        if (raw(e, "status") !in STATUSES) return "status"
        // publishedAt is optional: an absent or null value passes, and only a present non-null
        // value must match DATE_TIME.
        if (e.has("publishedAt") && !e.isNull("publishedAt")) {
            val at = raw(e, "publishedAt") as? String
            if (at == null || !DATE_TIME.matches(at)) return "publishedAt"
        }
        return null
    }

    private fun kindProblem(e: JSONObject, kind: PartKind): String? {
        // This hard cast depends on commonProblem having already confirmed that identity is an
        // object, since kindProblem is called only after it.
        val id = raw(e, "identity") as JSONObject
        when (kind) {
            PartKind.PAPER_LINES -> {
                // overlay may be absent, null or a boolean; a string such as "true" rejects the
                // entry.
                if (e.has("overlay") && !e.isNull("overlay") && raw(e, "overlay") !is Boolean) return "overlay"
                if (!isStr(raw(id, "bookId"))) return "identity.bookId"
            }
            PartKind.BOOK_CHAPTER -> {
                if (!isStr(raw(id, "bookId"))) return "identity.bookId"
                if (!isStr(raw(id, "editionId"))) return "identity.editionId"
                if (!isStr(raw(id, "bookChapterId"))) return "identity.bookChapterId"
            }
            PartKind.CONCEPT_LINES -> if (!isStr(raw(id, "bookId"))) return "identity.bookId"
            PartKind.LEARN_INDEX -> {
                val indexId = raw(e, "indexId") as? String
                if (indexId == null || !INDEX_ID.matches(indexId)) return "indexId"
                val builtFrom = raw(e, "builtFrom") as? JSONObject
                // If builtFrom or paper is missing, the left side is null and never equals the
                // string releaseId, so the entry fails with builtFrom; a mismatched releaseId
                // fails the same way.
                val paper = builtFrom?.let { raw(it, "paper") as? JSONObject }
                // The paper the index was built from must be this entry's release.
                if (paper?.let { raw(it, "releaseId") } != raw(e, "releaseId")) return "builtFrom"
            }
            PartKind.STUDENT_OVERLAY -> {
                val overlaySha = raw(e, "studentReleaseSha256") as? String
                if (overlaySha == null || !HEX64.matches(overlaySha)) return "studentReleaseSha256"
            }
            PartKind.CONFIG -> {
                val configId = raw(e, "configReleaseId") as? String
                if (configId == null || !CONFIG_ID.matches(configId)) return "configReleaseId"
            }
            else -> Unit
        }
        return null
    }

    /**
     * Assumes commonProblem and kindProblem both passed; its casts and non-null assertions are
     * only valid in that order.
     */
    private fun toEntry(o: JSONObject, kind: PartKind): CatalogueEntry {
        val id = raw(o, "identity") as JSONObject
        // Kind-specific fields are read only for their own kind, so for example an indexId on a
        // CONFIG entry is ignored and stays null.
        return CatalogueEntry(
            entryId = str(o, "entryId")!!,
            kind = kind,
            releaseId = str(o, "releaseId")!!,
            partId = str(o, "partId")!!,
            channel = str(o, "channel")!!,
            identity = PartIdentity(
                subjectId = str(id, "subjectId")!!,
                paperId = str(id, "paperId")!!,
                bookId = str(id, "bookId"),
                editionId = str(id, "editionId"),
                bookChapterId = str(id, "bookChapterId"),
            ),
            partSha256 = str(o, "partSha256")!!,
            bytes = (raw(o, "bytes") as Number).toLong(),
            files = (raw(o, "files") as Number).toInt(),
            requires = (raw(o, "requires") as JSONArray).let { arr ->
                (0 until arr.length()).map { arr.getString(it) }
            },
            supersedes = str(o, "supersedes"),
            status = str(o, "status")!!,
            indexId = if (kind == PartKind.LEARN_INDEX) str(o, "indexId") else null,
            configReleaseId =
                if (kind == PartKind.CONFIG) str(o, "configReleaseId") else null,
            // Only paper-lines entries carry the overlay flag; anything but an
            // explicit true counts as false.
            overlay =
                kind == PartKind.PAPER_LINES && raw(o, "overlay") == true,
            studentReleaseSha256 =
                if (kind == PartKind.STUDENT_OVERLAY) str(o, "studentReleaseSha256") else null,
        )
    }

    private fun display(d: JSONObject): DisplayBlock {
        // Subjects become id-to-name pairs and papers become id/subject/name triples; the
        // assertions hold because displayProblem checked every item.
        val subjects = objects(d, "subjects").map { s -> s!!.let { str(it, "subjectId")!! to str(it, "name")!! } }
        val papers = objects(d, "papers").map { p -> p!!.let { Triple(str(it, "paperId")!!, str(it, "subjectId")!!, str(it, "name")!!) } }
        val books = objects(d, "books").map { b ->
            b!!.let {
                DisplayBook(
                    str(it, "bookId")!!, str(it, "editionId")!!, str(it, "title")!!,
                    (raw(it, "authorIds") as JSONArray).let { arr -> (0 until arr.length()).map { i -> arr.getString(i) } },
                    str(it, "paperId")!!,
                    // Optional and unvalidated: a non-string edition status becomes null.
                    raw(it, "editionStatus") as? String,
                    str(it, "classLevel"),
                )
            }
        }
        // LinkedHashMap keeps authors in file order; a repeated authorId keeps its first position
        // but takes the last bn name, and en names are not kept.
        val authors = LinkedHashMap<String, String>()
        objects(d, "authors").forEach { a -> a!!.let { authors[str(it, "authorId")!!] = str(raw(it, "names") as JSONObject, "bn")!! } }
        val chapters = objects(d, "chapters").map { c ->
            c!!.let {
                val paperId = str(it, "paperId")!!
                // Papers are searched linearly for each chapter, and the first paper with a
                // matching id wins when ids repeat.
                val paper = objects(d, "papers").firstOrNull { p -> p != null && str(p, "paperId") == paperId }
                // When no paper matches, subjectId and the subject and paper names become empty
                // strings instead of failing the file.
                val subjectId = paper?.let { p -> str(p, "subjectId") }.orEmpty()
                val subject = objects(d, "subjects").firstOrNull { s -> s != null && str(s, "subjectId") == subjectId }
                ChapterStub(
                    paperId = paperId, topicId = str(it, "topicId")!!,
                    order = (raw(it, "order") as Number).toInt(),
                    title = str(it, "printedTitle")!!,
                    hasContent = raw(it, "hasContent") == true,
                    subjectId = subjectId,
                    subjectName = subject?.let { s -> str(s, "name") }.orEmpty(),
                    paperName = paper?.let { p -> str(p, "name") }.orEmpty(),
                )
            }
        }
        return DisplayBlock(subjects, papers, books, authors, chapters)
    }

    // ---- root parse behind the strict json gate ----

    private fun parseObject(bytes: ByteArray): JSONObject? {
        return try {
            // Java's String decoding replaces malformed UTF-8 sequences instead of throwing, so
            // such input reaches the later checks.
            val text = String(bytes, Charsets.UTF_8)
            if (text.startsWith(BOM)) return null
            // StrictJson decides validity; the tokenizer only builds objects from text that has
            // already passed.
            if (!StrictJson.isValid(text)) return null
            val tok = JSONTokener(text)
            val v = tok.nextValue()
            // nextClean returns 0 only at the end of input, so any non-whitespace after the root
            // value rejects the file.
            if (tok.nextClean() != 0.toChar() || v !is JSONObject) return null
            v
        } catch (_: Exception) {
            // Any exception from decoding or tokenizing maps to null, which parseAll reports as
            // CATALOGUE_JSON.
            null
        }
    }

    // ---- presence/typed accessors ----

    private fun raw(o: JSONObject?, k: String): Any? =
        if (o != null && o.has(k)) o.opt(k) else null

    /**
     * Non-string values, including numbers and JSON null, read as null.
     */
    private fun str(o: JSONObject?, k: String): String? = raw(o, k) as? String

    private fun objects(o: JSONObject?, k: String): List<JSONObject?> {
        val arr = raw(o, k) as? JSONArray ?: return emptyList()
        // Non-object items stay as null placeholders, so the list length and indices match the
        // array.
        return (0 until arr.length()).map { arr.opt(it) as? JSONObject }
    }

    /**
     * Length is counted in code points, so a surrogate pair counts once, and an empty string fails
     * because the range starts at 1.
     */
    private fun isStr(x: Any?, max: Int = 300): Boolean =
        x is String && x.codePointCount(0, x.length) in 1..max

    /**
     * Passes when the key is absent or JSON null; a present non-string or an over-length string
     * fails.
     */
    private fun optStr(o: JSONObject, k: String, max: Int = 300): Boolean =
        !o.has(k) || o.isNull(k) || isStr(o.opt(k), max)

    /**
     * An empty array passes, and max is inclusive.
     */
    private fun arrOf(x: Any?, max: Int, pred: (Any?) -> Boolean): Boolean =
        x is JSONArray && x.length() <= max && (0 until x.length()).all { pred(x.opt(it)) }

    /** Integer in [min,max] AND inside the safe-integer range (< 2^53) — a
     *  larger value is invalid, never stored as a corrupted number. */
    private fun isInt(x: Any?, min: Long = 0, max: Long = MAX_SAFE): Boolean {
        // Reduces every numeric type the tokenizer may produce to a Long before the range check;
        // any non-number returns false.
        val v = when (x) {
            is Int -> x.toLong()
            is Long -> x
            is BigInteger ->
                if (x.bitLength() < 63) x.toLong() else return false
            is Double -> {
                // Integral doubles (1.0, 1.0E2) pass; non-finite, fractional or
                // out-of-range values return false before any toLong.
                if (!x.isFinite() || x != kotlin.math.round(x) ||
                    kotlin.math.abs(x) > 9007199254740991.0
                ) return false
                // This conversion is exact because the value is already integral and within ±(2^53
                // − 1).
                x.toLong()
            }
            is Float -> return isInt(x.toDouble(), min, max)
            // A BigDecimal is integral iff it converts exactly to a BigInteger
            // after stripTrailingZeros — 1.0 and 1E+1 pass, 1.5 fails.
            is BigDecimal ->
                try {
                    // For example, 1E+1 becomes 10 exactly, while 1.50 strips to 1.5 and throws;
                    // the bit-length limit keeps toLong exact.
                    val bi = x.stripTrailingZeros().toBigIntegerExact()
                    if (bi.bitLength() < 63) bi.toLong() else return false
                } catch (_: ArithmeticException) {
                    return false
                }
            else -> return false
        }
        // Example: BigInteger 9007199254740992 passes the bit-length test but fails here; the
        // default min of 0 rejects negatives.
        return v in min..max && v >= -MAX_SAFE && v < 9007199254740992L
    }
}

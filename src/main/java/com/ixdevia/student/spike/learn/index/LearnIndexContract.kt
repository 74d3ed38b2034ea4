/*
 * Turns the raw `learn-index-1` asset bytes into a verified LearnIndex, and later checks that
 * index against the installed paper and chapter parts. `parse` decodes strict UTF-8, dispatches on
 * schemaVersion and checks the indexId shape. It then calls `read`, which runs `shapeCheck` and
 * builds the model through `board`, `cell` and `entry`. Only after the whole model is built does
 * it recompute the self-hash, so a wrong id discards an otherwise valid parse. Every rejection
 * goes through `fail` as a BookDataException carrying a code and a `learn-index#/…` location.
 * `pins` takes an index that `parse` returned and either throws on an identity mismatch or returns
 * a status per chapter.
 */
package com.ixdevia.student.spike.learn.index

import com.ixdevia.student.spike.learn.bookdata.BookDataException
import com.ixdevia.student.spike.learn.bookdata.CanonJson
import com.ixdevia.student.spike.learn.bookdata.ChapterKey
import com.ixdevia.student.spike.learn.bookdata.ChapterPinStatus
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.PaperData
import com.ixdevia.student.spike.learn.bookdata.ProductPin
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads and verifies the `learn-index-1` asset. [parse] checks the size,
 * strict UTF-8, the member shape, the enums and the `indexId` self-hash, and
 * throws [BookDataException] on any failure; it never repairs.
 *
 * [pins] checks a parsed index against its paper and the installed chapter
 * parts.
 */
object LearnIndexContract {

    /** Upper bound on the accepted asset size in bytes. */
    private const val MAX_BYTES = 16_000_000

    /** The shipped schema's version tag. */
    const val SCHEMA_VERSION = "learn-index-1"

    /** Required shape of `indexId`; its value must also equal [computeIndexId]. */
    private val INDEX_ID = Regex("""^li1:[0-9a-f]{64}$""")

    /** Required shape of a pool entry's `keyHash`. */
    private val KEY_HASH = Regex("""^kh1:[0-9a-f]{64}$""")

    /** Allowed `reason` values of `excluded` entries. */
    private val REASONS = setOf(
        "unconfirmed",
        "unmapped",
        "rights",
        "shared-stem-unsupported",
        "answer-conflict",
        "no-printed-answer",
        "key-unverified",
    )

    /**
     * Returns Nothing, so it can stand on the right of `?:` and in `when` branches and every
     * caller stays a single expression.
     */
    private fun fail(code: String, where: String): Nothing = throw BookDataException(code, where)

    /**
     * SHA-256 over CanonJson of (whole index minus indexId). [index] is the
     * object as delivered, indexId absent or present (it is dropped). Throws
     * [BookDataException] if the canonical form refuses the remainder.
     */
    fun computeIndexId(index: JSONObject): String {
        // A fresh object over index's own fields; non-indexId VALUES are shared,
        // not copied.
        val body = JSONObject(index, index.keys().asSequence().filter { it != "indexId" }.toList().toTypedArray())
        // When CanonJson refuses the body, its own location is re-prefixed with `learn-index#`, so
        // the error points inside this asset.
        val canon = try {
            CanonJson.encode(body)
        } catch (e: BookDataException) {
            fail("SCHEMA", "learn-index#${e.where}")
        }
        // The `li1:` prefix is the same one INDEX_ID requires, so `parse` can compare the stored
        // and computed ids as plain strings.
        return "li1:" + CanonJson.sha256Hex(canon.toByteArray(Charsets.UTF_8))
    }

    /**
     * Strict boundary verify: [MAX_BYTES] bounds, strict UTF-8, version
     * dispatch, indexId shape, the member shape and enums, then indexId
     * self-consistency (a wrong id refuses everything). Throws
     * [BookDataException].
     */
    fun parse(bytes: ByteArray): LearnIndex {
        // The smallest JSON object, `{}`, is two bytes, so anything shorter is refused before
        // decoding, as is anything over MAX_BYTES.
        if (bytes.size < 2 || bytes.size > MAX_BYTES) fail("SCHEMA", "learn-index")
        val text = try {
            // REPORT makes invalid or unmappable bytes throw instead of being replaced. Bad UTF-8
            // is therefore refused rather than silently altered, which would also change the text
            // that is hashed.
            Charsets.UTF_8
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (e: CharacterCodingException) {
            fail("SCHEMA", "learn-index")
        }
        val root = try {
            JSONObject(text)
        } catch (e: JSONException) {
            fail("SCHEMA", "learn-index")
        }
        // The version is checked before any shape rule, so an unknown schema reports
        // SCHEMA_UNSUPPORTED rather than a shape error. A missing or non-string schemaVersion also
        // lands in the else branch.
        when (root.optStringOrNull("schemaVersion")) {
            SCHEMA_VERSION -> Unit
            else -> fail("SCHEMA_UNSUPPORTED", "learn-index#/schemaVersion")
        }
        // Only the shape is checked here. The value itself is compared with the recomputed hash
        // after the model is read.
        val indexId = root.optStringOrNull("indexId")
            ?.takeIf { it.matches(INDEX_ID) }
            ?: fail("SCHEMA", "learn-index#/indexId")
        // JSONException and ClassCastException raised by the readers become a SCHEMA failure at
        // the root location. BookDataException from `fail` is not caught here, so it keeps its
        // specific location.
        val index = try {
            read(root, indexId)
        } catch (e: JSONException) {
            fail("SCHEMA", "learn-index")
        } catch (e: ClassCastException) {
            fail("SCHEMA", "learn-index")
        }
        // The hash is recomputed from `root`, which still holds indexId; computeIndexId drops that
        // member. Because this runs last, schema errors are reported with their precise locations
        // first, and a mismatch throws even though `index` was fully built.
        if (computeIndexId(root) != indexId) fail("INDEX_ID_MISMATCH", "learn-index#/indexId")
        return index
    }

    /**
     * Checks the index against [paper] (release id, product pins, paper
     * identity) and returns a status per chapter: a pinned chapter is OK when
     * its installed part hash matches, DISABLED when it differs and MISSING
     * when it is not installed; installed chapters the index does not pin are
     * DISABLED.
     */
    fun pins(
        index: LearnIndex,
        paper: PaperData,
        installed: Map<ChapterKey, String>,
    ): Map<ChapterKey, ChapterPinStatus> {
        // The release ids must match exactly before any product or chapter check runs.
        if (index.paperReleaseId != paper.releaseId) {
            fail("IDENTITY_MISMATCH", "learn-index#/builtFrom/paper/releaseId")
        }
        // Every product the index pins must be present in the paper at its
        // pinned version + sha256.
        if (paper.corePins.isNotEmpty()) {
            // Products are compared only when the paper declares core pins; with an empty corePins
            // list, nothing in paperProducts is checked. Lookup takes the first paper pin with the
            // same product name. The version must match exactly, while sha256 ignores case, so
            // `ABC…` and `abc…` agree. An index pin without a version carries `""` and then needs
            // an equal paper version.
            index.paperProducts.forEach { pin ->
                val p = paper.corePins.firstOrNull { it.product == pin.product }
                if (p == null || p.version != pin.version ||
                    !p.sha256.equals(pin.sha256, ignoreCase = true)
                ) {
                    fail("IDENTITY_MISMATCH", "learn-index#/builtFrom/paper/products/${pin.product}")
                }
            }
        }
        // This check runs only when the index carried a `paper` object. Subject and paper ids must
        // always match; their absent index values read as `""`.
        index.paperIdentity?.let { pi ->
            if (!(pi.subjectId == paper.topicMap.subjectId && pi.paperId == paper.topicMap.paperId)) {
                fail("IDENTITY_MISMATCH", "learn-index#/paper")
            }
            // `mapVersion` went through toIntOrNull in `read`. A non-numeric value in the index is
            // therefore null and skips this check.
            if (pi.mapVersion != null && pi.mapVersion != paper.topicMap.version) {
                fail("IDENTITY_MISMATCH", "learn-index#/paper/mapVersion")
            }
            // The vocab version is compared only when the index names one and the paper's own
            // version is non-empty.
            if (pi.vocabVersion != null && paper.vocab.version.isNotEmpty() && pi.vocabVersion != paper.vocab.version) {
                fail("IDENTITY_MISMATCH", "learn-index#/paper/vocabVersion")
            }
        }
        // Example: the index pins A and B, and A (matching hash) and C are installed. A becomes
        // OK, B becomes MISSING, and C becomes DISABLED in the step below.
        val out = mutableMapOf<ChapterKey, ChapterPinStatus>()
        index.chapterPins.forEach { cp ->
            val h = installed[cp.chapter]
            out[cp.chapter] = when {
                h == null -> ChapterPinStatus.MISSING
                // The installed hash and the pinned hash are compared ignoring case.
                !h.equals(cp.partSha256, ignoreCase = true) -> ChapterPinStatus.DISABLED
                else -> ChapterPinStatus.OK
            }
        }
        // getOrPut keeps the statuses set by the loop above, so only installed chapters the index
        // never pinned are marked DISABLED.
        installed.keys.forEach { ck -> out.getOrPut(ck) { ChapterPinStatus.DISABLED } }
        return out
    }

    // ── boundary verify ─────────────────────────────────────────────────

    /** True when the member is present and not JSON null. */
    private fun JSONObject?.hasValue(k: String): Boolean = this != null && has(k) && !isNull(k)

    /**
     * Yields null for absent, JSON-null and non-string values alike. `requireString` therefore
     * reports a wrong type and a missing member as the same SCHEMA failure.
     */
    private fun JSONObject.optStringOrNull(k: String): String? =
        if (!hasValue(k)) null else get(k) as? String

    private fun JSONObject.requireString(k: String, where: String): String =
        optStringOrNull(k) ?: fail("SCHEMA", "$where/$k")

    /**
     * Unlike `requireInt`, a fractional value is truncated rather than refused, so 2.9 reads as 2.
     */
    private fun JSONObject.optIntOrNull(k: String): Int? =
        if (!hasValue(k)) null else (get(k) as? Number)?.toInt()

    private fun JSONObject.optLongOrNull(k: String): Long? =
        if (!hasValue(k)) null else (get(k) as? Number)?.toLong()

    private fun JSONObject.optBoolOrNull(k: String): Boolean? =
        if (!hasValue(k)) null else get(k) as? Boolean

    private fun JSONObject.obj(k: String): JSONObject? =
        if (!hasValue(k)) null else get(k) as? JSONObject

    /**
     * An absent, null or non-array member gives an empty list. Any element that is not an object
     * fails at `learn-index#/<key>/<index>`, built from the key and index alone rather than the
     * enclosing path.
     */
    private fun JSONObject.objs(k: String): List<JSONObject> {
        val a = (if (!hasValue(k)) null else get(k) as? JSONArray) ?: return emptyList()
        return (0 until a.length()).map { i ->
            a.opt(i) as? JSONObject ?: fail("SCHEMA", "learn-index#/$k/$i")
        }
    }

    /**
     * Same rules as `objs`, but every element must be a JSON string.
     */
    private fun JSONObject.strs(k: String): List<String> {
        val a = (if (!hasValue(k)) null else get(k) as? JSONArray) ?: return emptyList()
        return (0 until a.length()).map { i ->
            a.opt(i) as? String ?: fail("SCHEMA", "learn-index#/$k/$i")
        }
    }

    /** integer | string → the string form (JSON numbers arrive as Number). */
    private fun JSONObject.verStr(k: String): String? {
        // Example: 7 gives "7", 7.9 gives "7" and "v2" stays "v2". Other values, such as an
        // object, become their JSON text.
        if (!hasValue(k)) return null
        val v = get(k)
        return if (v is Number) v.toLong().toString() else v.toString()
    }

    /** A required LineRef member; absent or unparseable → a SCHEMA throw. */
    private fun JSONObject.requireLineRef(k: String, where: String): LineRef =
        LineRef.parse(requireString(k, where)) ?: fail("SCHEMA", "$where/$k")

    /** excluded reasons map → a sorted name→COUNT map. */
    private fun readCounts(o: JSONObject?): Map<String, Int> {
        // A missing `excluded` object gives an empty map. Each value must be a number, and a
        // fractional one is truncated.
        if (o == null) return emptyMap()
        val out = mutableMapOf<String, Int>()
        val ks = o.keys()
        while (ks.hasNext()) {
            val k = ks.next()
            out[k] = (o.get(k) as? Number)?.toInt() ?: fail("SCHEMA", "learn-index#/excluded/$k")
        }
        // Sorting by reason name makes the map's iteration order independent of the member order
        // in the source.
        return out.toSortedMap()
    }

    /** A REQUIRED integer member: a whole, finite number within the Int range. */
    private fun JSONObject.requireInt(k: String, where: String): Int {
        // Example: 3.0 passes as 3, 3.5 fails, and 3e10 fails as above Int.MAX_VALUE. NaN also
        // fails, because NaN never equals its own floor.
        if (!hasValue(k)) fail("SCHEMA", "$where/$k")
        val n = (get(k) as? Number)?.toDouble() ?: fail("SCHEMA", "$where/$k")
        if (n != Math.floor(n) || n.isInfinite() || n > Int.MAX_VALUE || n < Int.MIN_VALUE) {
            fail("SCHEMA", "$where/$k")
        }
        return n.toInt()
    }

    /**
     * Checks only the types of the top-level members and two enums; deeper members are verified as
     * `read` builds each object. A missing `reason` reads as null, which is not in REASONS, so it
     * fails.
     */
    private fun shapeCheck(index: JSONObject) {
        if (index.optStringOrNull("builderVersion") == null) fail("SCHEMA", "learn-index#/builderVersion")
        for (m in listOf("keySchemes", "builtFrom", "rules", "freshness", "paper", "coverage")) {
            if (!index.hasValue(m) || index.get(m) !is JSONObject) fail("SCHEMA", "learn-index#/$m")
        }
        for (m in listOf("boards", "sections", "teaches", "alternates", "excluded", "heldOutSet")) {
            if (!index.hasValue(m) || index.get(m) !is JSONArray) fail("SCHEMA", "learn-index#/$m")
        }
        // reviewPolicy must be present and be one of these two values.
        val policy = index.obj("rules")?.optStringOrNull("reviewPolicy")
        if (policy != "production" && policy != "preview") {
            fail("SCHEMA", "learn-index#/rules/reviewPolicy")
        }
        index.objs("excluded").forEachIndexed { i, x ->
            if (x.optStringOrNull("reason") !in REASONS) fail("SCHEMA", "learn-index#/excluded/$i/reason")
        }
    }

    /** Builds the [LearnIndex] once [shapeCheck] has passed. */
    private fun read(o: JSONObject, indexId: String): LearnIndex {
        // Because shapeCheck runs first, the next lines can rely on builtFrom, rules and freshness
        // being JSON objects.
        shapeCheck(o)
        val builtFrom = o.obj("builtFrom") ?: fail("SCHEMA", "learn-index#/builtFrom")
        val paperO = builtFrom.obj("paper") ?: fail("SCHEMA", "learn-index#/builtFrom/paper")
        val rulesO = o.obj("rules") ?: fail("SCHEMA", "learn-index#/rules")
        val freshO = o.obj("freshness")

        // A chapter without its own releaseId takes the paper's. If neither is present, the
        // failure is reported at this chapter's location.
        val chapters = builtFrom.objs("chapters").mapIndexed { i, c ->
            val w = "learn-index#/builtFrom/chapters/$i"
            ChapterPin(
                chapter = ChapterKey(c.requireString("bookId", w), c.requireString("editionId", w), c.requireString("bookChapterId", w)),
                releaseId = c.optStringOrNull("releaseId") ?: paperO.requireString("releaseId", w),
                partSha256 = c.requireString("partSha256", w),
            )
        }

        // Only minClosable is required. The rest default to 14 days, 20000 ms, heldOut false, the
        // production policy, a reserve of 2, and presentation keys read from `freshness`.
        val rules = IndexRules(
            minClosable = rulesO.optIntOrNull("minClosable") ?: fail("SCHEMA", "learn-index#/rules/minClosable"),
            freshDays = rulesO.optIntOrNull("freshDays") ?: 14,
            scanSeenMs = rulesO.optLongOrNull("scanSeenMs") ?: 20000L,
            heldOut = rulesO.optBoolOrNull("heldOut") ?: false,
            reviewPolicy = rulesO.optStringOrNull("reviewPolicy") ?: "production",
            closableReserve = rulesO.optIntOrNull("closableReserve") ?: 2,
            presentationKeys = freshO?.strs("presentationKeys") ?: emptyList(),
        )

        val boards = o.objs("boards").mapIndexed { i, b -> board(b, "learn-index#/boards/$i") }

        val sections = o.objs("sections").mapIndexed { i, s ->
            val w = "learn-index#/sections/$i"
            IndexSection(
                chapter = ChapterKey(s.requireString("bookId", w), s.requireString("editionId", w), s.requireString("bookChapterId", w)),
                subtopicId = s.requireString("subtopicId", w),
                from = s.requireLineRef("fromLineRef", w),
                to = s.requireLineRef("toLineRef", w),
            )
        }

        val teaches = o.objs("teaches").mapIndexed { i, t ->
            val w = "learn-index#/teaches/$i"
            Teach(
                itemId = t.requireString("itemId", w),
                part = t.optStringOrNull("part"),
                questions = t.objs("questions").map { q ->
                    QKey(q.requireString("canonicalQuestionId", w), q.optStringOrNull("part"))
                },
            )
        }

        // showText is false only when `show` is exactly "reference"; an absent or any other value
        // shows the text.
        val alternates = o.objs("alternates").mapIndexed { i, a ->
            val w = "learn-index#/alternates/$i"
            Alternate(
                conceptKey = a.requireString("conceptKey", w),
                entries = a.objs("entries").map { e ->
                    AlternateEntry(
                        bookId = e.requireString("bookId", w),
                        editionId = e.requireString("editionId", w),
                        itemId = e.requireString("itemId", w),
                        showText = e.optStringOrNull("show") != "reference",
                    )
                },
            )
        }

        val excluded = o.objs("excluded").mapIndexed { i, x ->
            val w = "learn-index#/excluded/$i"
            Excluded(
                q = QKey(x.requireString("canonicalQuestionId", w), x.optStringOrNull("part")),
                formerCellId = x.optStringOrNull("formerCellId"),
                reason = x.requireString("reason", w),
                detail = x.optStringOrNull("detail"),
            )
        }

        // paperIdentity, paperProducts and heldOutSet are assigned in `also` after construction,
        // still before `parse` compares the hash and returns.
        return LearnIndex(
            indexId = indexId,
            builderVersion = o.optStringOrNull("builderVersion") ?: "",
            paperReleaseId = paperO.requireString("releaseId", "learn-index#/builtFrom/paper"),
            channel = paperO.optStringOrNull("channel") ?: "",
            chapterPins = chapters,
            previousIndexId = builtFrom.optStringOrNull("previousIndexId") ?: o.optStringOrNull("previousIndexId"),
            rules = rules,
            boards = boards,
            sections = sections,
            teaches = teaches,
            alternates = alternates,
            excluded = excluded,
            // coverage is kept as its raw JSON text.
            coverageJson = (o.obj("coverage") ?: JSONObject()).toString(),
        ).also { idx ->
            // The paper identity that [pins] checks against the installed paper.
            o.obj("paper")?.let { p ->
                idx.paperIdentity = PaperIdentity(
                    subjectId = p.optStringOrNull("subjectId") ?: "",
                    paperId = p.optStringOrNull("paperId") ?: "",
                    mapVersion = p.verStr("mapVersion")?.toIntOrNull(),
                    vocabVersion = p.verStr("vocabVersion"),
                )
            }
            // paperProducts identity, checked by [pins].
            idx.paperProducts = builtFrom.obj("paper")?.objs("products")?.map {
                // `product` and `sha256` are required; a missing version becomes "". The location
                // omits the array index.
                ProductPin(
                    product = it.requireString("product", "learn-index#/builtFrom/paper/products"),
                    version = it.verStr("version") ?: "",
                    sha256 = it.requireString("sha256", "learn-index#/builtFrom/paper/products"),
                )
            } ?: emptyList()
            // Each held-out entry pairs its question id with its subtopic, using "" when no
            // subtopic is given.
            idx.heldOutSet = o.objs("heldOutSet").map {
                it.requireString("canonicalQuestionId", "learn-index#/heldOutSet") to
                    (it.optStringOrNull("subtopicId") ?: "")
            }
        }
    }

    /**
     * Every ring string must resolve through PrintedRing.of, or the board fails at its rings
     * location. `order` uses the strict whole-number check, while `bossExcluded` counts truncate.
     */
    private fun board(o: JSONObject, where: String): IndexBoard = IndexBoard(
        rings = o.strs("rings").map { PrintedRing.of(it) ?: fail("SCHEMA", "$where/rings") },
        cells = o.objs("cells").mapIndexed { i, c -> cell(c, "$where/cells/$i") },
        bosses = o.objs("bosses").mapIndexed { i, b ->
            BossEntry(
                canonicalQuestionId = b.requireString("canonicalQuestionId", "$where/bosses/$i"),
                subtopicIds = b.strs("subtopicIds"),
                reserved = b.optBoolOrNull("reserved") ?: false,
                fnv = b.optLongOrNull("fnv") ?: 0L,
            )
        },
        // The excluded-boss tally. Absent ⇒ (0,0).
        bossExcluded = o.obj("bossExcluded").let { b ->
            BossExcluded(
                cqWithoutAllAnswers = b?.optIntOrNull("cqWithoutAllAnswers") ?: 0,
                otherReasons = b?.optIntOrNull("otherReasons") ?: 0,
            )
        },
        // Each read.byEdition entry is a read target; an absent `read` gives none.
        read = (o.obj("read")?.objs("byEdition") ?: emptyList()).mapIndexed { i, e ->
            val w = "$where/read/byEdition/$i"
            ReadTarget(
                bookId = e.requireString("bookId", w),
                editionId = e.requireString("editionId", w),
                firstLineRef = e.requireLineRef("firstLineRef", w),
            )
        },
        // state: "loop" lights the pass; a missing/unknown state is a SCHEMA failure.
        loop = when (o.requireString("state", where)) {
            "loop" -> true
            "no-loop" -> false
            else -> fail("SCHEMA", "$where/state")
        },
        topicId = o.requireString("topicId", where),
        chapterId = o.optStringOrNull("chapterId") ?: "",
        order = o.requireInt("order", where),
    )

    /**
     * Parses one board cell: ring and label must be known values, the cellId must be derived from
     * subtopic and ring, and the wedge must not be negative. The pool entries and the excluded
     * counts are read last.
     */
    private fun cell(o: JSONObject, where: String): IndexCell {
        val ring = PrintedRing.of(o.requireString("ring", where))
            ?: fail("SCHEMA", "$where/ring")
        val label = when (o.requireString("label", where)) {
            "none" -> CellLabel.NONE
            "thin" -> CellLabel.THIN
            "closable" -> CellLabel.CLOSABLE
            else -> fail("SCHEMA", "$where/label")
        }
        val subtopicId = o.requireString("subtopicId", where)
        val cellId = o.requireString("cellId", where)
        // The cellId must be the subtopic~ring derivation.
        if (cellId != "$subtopicId~${ring.code}") {
            fail("SCHEMA", "$where/cellId")
        }
        // A negative wedge is refused at parse.
        val wedge = o.requireInt("wedge", where)
        // Zero is accepted; only values below zero fail.
        if (wedge < 0) fail("SCHEMA", "$where/wedge")
        return IndexCell(
            cellId = cellId,
            subtopicId = subtopicId,
            ring = ring,
            wedge = wedge,
            label = label,
            pool = o.objs("pool").mapIndexed { i, e -> entry(e, "$where/pool/$i") },
            excluded = readCounts(o.obj("excluded")),
        )
    }

    /**
     * Parses one pool entry. The question key is required; role and grading must be known values;
     * the keyHash must have the `kh1:` shape; and each hint step must lie in 1..3.
     */
    private fun entry(o: JSONObject, where: String): PoolEntry {
        val k = QKey(o.requireString("canonicalQuestionId", where), o.optStringOrNull("part"))
        // A present freshKey must equal the one derived from the QKey.
        o.optStringOrNull("freshKey")?.let {
            // freshKey is optional, but when it is present it must equal the value the QKey
            // derives.
            if (it != k.freshKey) fail("SCHEMA", "$where/freshKey")
        }
        val role = when (o.requireString("role", where)) {
            "question" -> PoolRole.QUESTION
            "example" -> PoolRole.EXAMPLE
            else -> fail("SCHEMA", "$where/role")
        }
        val grading = when (o.requireString("grading", where)) {
            "auto" -> Grading.AUTO
            "self" -> Grading.SELF
            else -> fail("SCHEMA", "$where/grading")
        }
        // An absent keySupport stays null. A present one with missing members reads as n 0 and
        // nctb false.
        val key = o.obj("keySupport")?.let { ks ->
            KeySupport(ks.optIntOrNull("n") ?: 0, ks.optBoolOrNull("nctb") ?: false)
        }
        val keyHash = o.requireString("keyHash", where)
        // Only the format is enforced here; the hash value itself is not recomputed.
        if (!keyHash.matches(KEY_HASH)) fail("SCHEMA", "$where/keyHash")
        val entry = PoolEntry(
            q = k,
            role = role,
            grading = grading,
            groupKey = o.optStringOrNull("groupKey"),
            keyHash = keyHash,
            keyOccurrenceId = o.requireString("keyOccurrenceId", where),
            keySupport = key,
            optionHashes = o.strs("optionHashes"),
            keyOptionHash = o.optStringOrNull("keyOptionHash"),
            displayOrder = o.objs("displayOrder").map {
                DisplayRef(
                    it.requireString("bookId", "$where/displayOrder"),
                    it.requireString("editionId", "$where/displayOrder"),
                    it.requireString("occurrenceId", "$where/displayOrder"),
                )
            },
            answerPages = o.strs("answerPages"),
            // placement "whole-cq" sets the flag; absent reads false.
            wholeCq = o.optStringOrNull("placement") == "whole-cq",
            heldOut = o.optBoolOrNull("heldOut") ?: false,
            unreviewed = o.optBoolOrNull("unreviewed") ?: false,
            hints = o.objs("hints").map { h ->
                // step: required ∈ 1..3.
                val step = h.requireInt("step", "$where/hints")
                // The step first has to pass the whole-number check, then the range check, so 0, 4
                // and 1.5 all fail.
                if (step !in 1..3) fail("SCHEMA", "$where/hints/step")
                val kind = h.requireString("kind", "$where/hints")
                Hint(step, kind, h.requireString("ref", "$where/hints"))
            },
        )
        return entry
    }

}

/*
 * Checks a release manifest and the files it lists against a content contract, and returns the
 * findings that do not stop the release. verify wraps the files and the parsed release in
 * PaperParser.Loaded and hands them to a new Check. Check.run calls the checks in a fixed order,
 * and each check throws a BookDataException at its first fatal violation. Info and warning notes
 * are collected without duplicates in the order they are found. Check builds its page, line and
 * part indexes lazily and shares them across the checks. textKeys must run before
 * requiresComplete, and loadDocuments must run before paperId is read. verifyOverlay separately
 * checks the hashes and partShas that student-release.json declares.
 */
package com.ixdevia.student.spike.learn.bookdata

import org.json.JSONArray
import org.json.JSONObject

/**
 * リリースの内容契約を検証する。
 *
 * 致命的な違反は最初に見つかったものを BookDataException で返し、
 * info／warning は検出結果の一覧として返す。
 */
internal object ContentContract {

    /** 既知プロダクトとスキーマ版。 */
    val PRODUCT_VERSIONS: Map<String, Int> = linkedMapOf(
        "topic-map-1" to 2, "vocab-1" to 2, "book-1" to 2, "book-content-1" to 2,
        "knowledge-1" to 2, "question-bank-1" to 2, "exam-paper-1" to 1, "topic-index-1" to 2,
        "page-stubs-1" to 1, "lines-part-1" to 1, "anchor-map-1" to 1, "edition-map-1" to 1,
        "canonical-map-1" to 1, "revision-map-1" to 1, "answers-1" to 1, "practice-1" to 1,
    )

    /** 既知の requires（各プロダクト@版と拡張機能）。 */
    val KNOWN_REQUIRES: Set<String> = PRODUCT_VERSIONS.map { "${it.key}@${it.value}" }.toSet() +
            setOf(
                "rights-2", "searchKey-1", "aliasKey-1", "lineKey-1",
                "student-release-1@1",
            )

    /** リリース種別の既知値。 */
    val CHANNELS: Set<String> = setOf("preview", "pilot", "production")

    /** 返却コードの固定集合。 */
    val DEVICE_CODES: Set<String> = setOf(
        "ANSWERKEY_CHECK_MISSING", "ANSWERKEY_GATE_INVALID", "BANK_LINE_NOT_EQUAL", "CHANNEL_REJECTED",
        "CQ_STRUCTURE", "HASH_MISMATCH", "IDENTITY_MISMATCH", "KEYHASH_INPUT_MISSING",
        "LINEKEY_FORMAT", "LINE_NOT_INSTALLED", "LINE_UNRESOLVED", "MAP_CHAIN_GAP",
        "MCQ_KEY_NOT_OPTION", "MCQ_OPTION_COUNT", "PRODUCT_UNKNOWN", "REQUIRES_INCOMPLETE",
        "REQUIRES_UNKNOWN", "REVIEW_UNCONFIRMED", "RIGHTS_INCONSISTENT", "RIGHTS_SCAN_PRESENT",
        "RIGHTS_TEXT_PRESENT", "TEXTKEY_MISMATCH", "TOPIC_RETIRED", "TOPIC_UNKNOWN",
        "VALID_UNTIL_BEFORE_INTENDED",
    )

    /** 検出結果の重大度。 */
    const val INFO = "info"
    /**
     * Within this object only answerKeys passes WARNING to note.
     */
    const val WARNING = "warning"
    /**
     * Passing ERROR to note makes it throw, so no Finding collected by Check ever has this
     * severity.
     */
    const val ERROR = "error"

    /**
     * loadDocuments requires each of these products to appear in contains, and reports a missing
     * one as SCHEMA; the other known products are optional at that point.
     */
    private val REQUIRED_CORE = listOf(
        "topic-map-1", "vocab-1", "book-1", "question-bank-1", "topic-index-1", "page-stubs-1",
    )
    /**
     * When verify gets a previousReleaseId, each of these products must appear under part maps
     * with a chain back to that release; the list order decides which gap is reported first.
     */
    private val MAP_PRODUCTS = listOf("anchor-map-1", "edition-map-1", "canonical-map-1", "revision-map-1")
    /**
     * These are the allowed sub-question labels for cq occurrences. Parts must use them in
     * strictly rising list position, but may skip some: positions 0 then 2 pass, while 1 then 0,
     * or a repeated label, fail.
     */
    private val CQ_ORDER = listOf("\u0995", "\u0996", "\u0997", "\u0998")
    /**
     * Maps a line's unit to the one-letter prefix that LINE_KEY_1 captures on lineKey-1 pages; a
     * unit missing from this map looks up to null and so never matches.
     */
    private val UNIT_CODES = mapOf(
        "sentence" to "s", "equation" to "e", "table-cell" to "c", "option" to "o",
        "heading" to "h", "caption" to "p", "label" to "l", "answer-key" to "k",
    )

    /** lineKey-1 の正規形: <単元コード>-<Crockford 8桁>[~連番（2 以上、先頭ゼロなし）]。 */
    private val LINE_KEY_1 = Regex("^([secohplk])-([0-9A-HJKMNP-TV-Z]{8})(?:~([2-9]|[1-9][0-9]+))?$")

    /** 章版に無いページの行鍵で許す文字。 */
    private val LINE_KEY_ANY = Regex("^[A-Za-z0-9._~-]+$")

    /** 行参照 <pageId>#<lineKey> の形。 */
    private val LINE_REF = Regex("^[A-Za-z0-9._-]+#[A-Za-z0-9._~-]+$")

    /** rights-2 を要するフィールド。requires の完備検査に使う。 */
    private val RIGHTS_2_FIELDS =
        listOf("crossBookDisplay", "excerpt", "figureDisplay", "printExport", "aiInput", "validUntil")

    /** 取り込み済みのファイル群に対してリリースを検査する。 */
    @JvmOverloads
    fun verify(
        release: ByteArray,
        files: PaperFiles,
        allowedChannels: Set<String>,
        knownRequires: Set<String>,
        previousReleaseId: String? = null,
    ): List<Finding> {
        // Every check reads the supplied files and the parsed release through this Loaded view.
        val loaded = PaperParser.Loaded(files, ReleaseDoc.parse(release))
        // A fresh Check per call holds the lazy indexes and the findings, so nothing carries over
        // between calls; any error throws out of run instead of being returned.
        return Check(loaded, allowedChannels, knownRequires, previousReleaseId).run()
    }

    /** 学生向けリリース（student-release.json）の検証。 */
    fun verifyOverlay(
        studentRelease: ByteArray,
        files: PaperFiles,
        releaseSha256: String,
    ): List<Finding> {
        // Each failure stops at the first problem through J.fail; when every check passes the
        // result is an empty list, so this method only throws or returns nothing.
        val o = J.obj(studentRelease, "student-release.json")
        if (J.str(o, "schema") != "student-release-1") J.fail("SCHEMA", "student-release.json#/schema")
        val releaseId = J.reqStr(o, "releaseId", "student-release.json#")
        val contains = J.arr(o, "contains")?.let { J.objects(it) }
            ?: J.fail("SCHEMA", "student-release.json#/contains")
        // The argument is lowercased before the comparison, so callers may pass upper-case hex,
        // but the file must store lower case to match.
        if (J.str(o, "releaseSha256") != releaseSha256.lowercase()) {
            J.fail("HASH_MISMATCH", "student-release.json#/releaseSha256")
        }
        // Tracks the paths already seen, so a path listed twice fails at the index of its second
        // listing.
        val paths = HashSet<String>()
        for ((i, e) in contains.withIndex()) {
            val path = J.reqStr(e, "path", "student-release.json#/contains/$i")
            if (!paths.add(path)) J.fail("HASH_MISMATCH", "student-release.json#/contains/$i")
            // A listed path that cannot be read is treated as a hash mismatch at that path.
            val bytes = files.read(path) ?: J.fail("HASH_MISMATCH", path)
            // fileMatches needs both a sha256 and a size in the entry, so an entry without either
            // one fails.
            if (!fileMatches(bytes, J.str(e, "sha256"), J.long(e, "size"))) {
                J.fail("HASH_MISMATCH", path)
            }
        }
        // bookId ごとの paper-lines 部品の partSha を宣言値と突き合わせる
        val parts = contains.groupBy { "$releaseId/paper-lines/${J.str(it, "bookId")}" }
            .mapValues { ReleaseDoc.partSha256(it.value) }
        // A missing partShas object counts as empty, so every computed part then fails.
        val given = J.obj(o, "partShas") ?: JSONObject()
        // Every contains entry is grouped by its bookId, whatever kind of file it is, under a
        // releaseId/paper-lines/bookId key. The keys from both sides are checked in sorted order,
        // so a key present on only one side fails and the first failure does not depend on map
        // order. For example, entries for b1 and b2 require partShas to hold exactly those two
        // keys with equal values.
        for (k in (parts.keys + J.keys(given)).sorted()) {
            // A null on the computed side covers keys that exist only in the declared partShas.
            if (parts[k] == null || parts[k] != J.str(given, k)) {
                J.fail("HASH_MISMATCH", "student-release.json#/partShas/$k")
            }
        }
        return emptyList()
    }

    /** リリースの部品ごとの partSha。 */
    fun partShas(release: ByteArray): Map<String, String> = ReleaseDoc.parse(release).partShas()

    /** 章ごとの partSha。 */
    fun chapterPartShas(release: ByteArray): Map<ChapterKey, String> {
        // Entries without a chapter are dropped. The rest are grouped per ChapterKey and hashed
        // over their JSON objects with the same partSha256 that verifyOverlay uses.
        val entries = ReleaseDoc.parse(release).entries.filter { it.chapter != null }
        return entries.groupBy { it.chapter!! }.mapValues { ReleaseDoc.partSha256(it.value.map { e -> e.json }) }
    }

    /**
     * A page object from an installed chapter's content, together with its JSON Pointer location
     * and owning chapter; used both to resolve refs and to report where a problem is.
     */
    private class ChapterPage(val page: JSONObject, val where: String, val chapter: ChapterKey)

    /**
     * scopeBookId is the bookId that the manifest entry declares, or the book behind a
     * default-path part. identity requires the document's own bookId to equal it, and an entry
     * without a bookId gives an empty string here.
     */
    private class LinePart(val path: String, val part: String, val doc: JSONObject, val scopeBookId: String)

    /**
     * bookId comes from the containing page or part document, not from the line itself. part is
     * book-chapter, paper-lines or concept-lines, depending on where the line was read.
     */
    private class RawLine(
        val ref: LineRef, val json: JSONObject,
        private val prefix: String, private val index: Int, val bookId: String?, val part: String,
    ) {
        /**
         * Built on demand: the prefix paper-lines/b1.json#/lines/ with index 4 gives
         * paper-lines/b1.json#/lines/4.
         */
        val where: String get() = "$prefix$index"
    }

    /**
     * One verification run. error aborts the run at the first violation, while note accumulates
     * non-fatal results. The lazy indexes below are computed the first time a check that run()
     * calls touches them.
     */
    private class Check(
        val l: PaperParser.Loaded,
        val allowedChannels: Set<String>,
        val knownRequires: Set<String>,
        val previousReleaseId: String?,
    ) {
        /**
         * Assigned in run only after loadDocuments has succeeded; identity and the later checks
         * read it, so they must stay after that assignment.
         */
        lateinit var paperId: String
        /**
         * checkTextKey and textKeys set this flag, and requiresComplete reads it, so textKeys must
         * run first.
         */
        var textKeyDelivered = false  // いずれかの行または見出しが textKey を持つか
        val r = l.release
        val rid = r.releaseId
        /**
         * Kept in insertion order, which is the order run() visits the checks.
         */
        val findings = ArrayList<Finding>()
        /**
         * Keys combine code and location, so the same code at the same pointer is recorded once
         * even if several paths through the checks reach it.
         */
        val seenFindings = HashSet<String>()

        /**
         * Its return type is Nothing, so it can stand after an elvis or as a branch result, as
         * r.core(p) ?: error(...) does.
         */
        fun error(code: String, where: String): Nothing = throw BookDataException(code, where)

        /**
         * With the ERROR severity this throws before anything is recorded; with any other severity
         * the finding is added once per code and location.
         */
        fun note(code: String, severity: String, where: String) {
            if (severity == ERROR) error(code, where)
            if (seenFindings.add(code + "\u0000" + where)) findings.add(Finding(code, severity, where))
        }

        /** preview では未確認を info、それ以外では error にする。 */
        val reviewSeverity = if (r.channel == "preview") INFO else ERROR

        /**
         * Holds every path named in release.json. pages uses it to decide whether a scan or figure
         * asset ships, whether or not the file is readable.
         */
        val listedPaths: Set<String> by lazy { r.entries.map { it.path }.toSet() }

        /** 導入済み章のページ（pageId ごとに最初のもの）。 */
        val chapterPages: Map<String, ChapterPage> by lazy {
            // Across chapters the first page with a given pageId wins, in installedChapters order;
            // later duplicates are dropped without a finding, and pages without a pageId are
            // skipped.
            val map = LinkedHashMap<String, ChapterPage>()
            for (key in l.installedChapters) {
                // The !! assumes that every installed chapter has content; a null here throws a
                // NullPointerException rather than a coded error.
                val (entry, content) = l.chapterContent(key)!!
                for ((i, p) in J.objects(content, "pages").withIndex()) {
                    val pageId = J.str(p, "pageId") ?: continue
                    map.putIfAbsent(pageId, ChapterPage(p, entry.path + "#/pages/$i", key))
                }
            }
            map
        }

        /** 章版の行。 */
        val chapterLines: Map<LineRef, RawLine> by lazy {
            // Keyed by pageId and lineKey. The first line wins, lines without a lineKey are
            // skipped, and the page's bookId is carried along for later rights lookups.
            val map = LinkedHashMap<LineRef, RawLine>()
            for ((pageId, page) in chapterPages) {
                val dir = page.where + "/lines/"
                val bookId = J.str(page.page, "bookId")
                for ((i, line) in J.objects(page.page, "lines").withIndex()) {
                    val lineKey = J.str(line, "lineKey") ?: continue
                    val lr = LineRef.of(pageId, lineKey)
                    map.putIfAbsent(lr, RawLine(lr, line, dir, i, bookId, "book-chapter"))
                }
            }
            map
        }

        /** paper-lines／concept-lines 部品。paper-lines の記載が無ければ書籍ごとの既定パスから読む。 */
        val lineParts: List<LinePart> by lazy {
            // Collects line documents from two sources: contains entries, and per-book default
            // paths.
            val list = ArrayList<LinePart>()
            for (e in r.entries) {
                // Only entries with a known product and version are read. An entry whose document
                // cannot be read is skipped here without a finding.
                if (!(e.part == "paper-lines" || e.part == "concept-lines") || !known(e)) continue
                val doc = l.doc(e) ?: continue
                list.add(LinePart(e.path, e.part, doc, e.bookId ?: ""))
            }
            // The fallback applies only when no contains entry has part paper-lines, even an
            // unknown one. In that case each book in l.books is tried at paper-lines/<bookId>.json
            // and reported under the <releaseId>.student/ path.
            if (r.entries.none { it.part == "paper-lines" }) {
                for (bookId in l.books.keys) {
                    val doc = l.doc("paper-lines/$bookId.json") ?: continue
                    list.add(LinePart("$rid.student/paper-lines/$bookId.json", "paper-lines", doc, bookId))
                }
            }
            list
        }

        /** 部品の行（同じ参照の行をまとめる）。 */
        val partLines: Map<LineRef, List<RawLine>> by lazy {
            // Unlike chapterLines, every copy of a ref is kept, so bankLines and textKeys see each
            // duplicate found across parts.
            val map = LinkedHashMap<LineRef, MutableList<RawLine>>()
            for (p in lineParts) {
                val dir = "${p.path}#/lines/"
                val bookId = J.str(p.doc, "bookId")
                for ((i, line) in J.objects(p.doc, "lines").withIndex()) {
                    val pageId = J.str(line, "pageId") ?: continue
                    val lineKey = J.str(line, "lineKey") ?: continue
                    val lr = LineRef.of(pageId, lineKey)
                    map.getOrPut(lr) { mutableListOf() }.add(RawLine(lr, line, dir, i, bookId, p.part))
                }
            }
            map
        }

        /** stubs の pageId 集合。 */
        val stubIds: Set<String> by lazy { J.objects(l.stubsDoc, "stubs").mapNotNull { J.str(it, "pageId") }.toSet() }

        /**
         * The raw books array from book-1. It is read alongside the parsed l.books and is the
         * source for JSON Pointer indexes.
         */
        val bookJsons: List<JSONObject> by lazy { J.objects(l.bookDoc, "books") }

        /** 書籍ごとの既定値補完済み rights。 */
        val rightsByBook: Map<String, JSONObject> by lazy {
            // Books without a bookId share the key "", and associate keeps the last one under a
            // repeated key.
            bookJsons.associate { (J.str(it, "bookId") ?: "") to normalizeRights(J.obj(it, "rights")) }
        }

        /**
         * An unknown or null bookId gets the full set of defaults, for example textDisplay
         * reference-only and crossBookDisplay reference-only.
         */
        fun rightsOf(bookId: String?): JSONObject = rightsByBook[bookId] ?: normalizeRights(null)

        /**
         * Gives 0 when excerpt is absent, because normalizeRights stores JSONObject.NULL, which is
         * not a JSONObject. With 0, every non-empty excerpt unit counts as over the limit.
         */
        fun maxLines(rights: JSONObject): Int =
            (rights.opt("excerpt") as? JSONObject)?.let { J.int(it, "maxLinesPerItem") } ?: 0

        val occurrences: List<JSONObject> by lazy { J.objects(l.bankDoc, "occurrences") }
        /**
         * mcqGroups is read only when groups is absent.
         */
        val groups: List<JSONObject> by lazy {
            J.objects(J.arr(l.bankDoc, "groups") ?: J.arr(l.bankDoc, "mcqGroups"))
        }

        /** 導入済み章の knowledge-1 項目。 */
        val items: List<ItemAt> by lazy {
            // Chapters that have no knowledge document contribute no items.
            l.installedChapters.flatMap { key ->
                val (entry, knowledge) = l.chapterKnowledge(key) ?: return@flatMap emptyList()
                J.objects(knowledge, "items").mapIndexed { i, it ->
                    ItemAt(it, entry.path + "#/items/$i", key)
                }
            }
        }

        /**
         * The default path is used only to build report locations when question-bank-1 is not
         * listed.
         */
        val qbPath: String get() = r.core("question-bank-1")?.path ?: "paper-core/question-bank-1.json"
        val bookPath: String get() = r.core("book-1")?.path ?: "paper-core/book-1.json"

        /**
         * The order matters. requires and channel are checked before any file is read. hashes runs
         * before any document is read. loadDocuments runs before paperId is set. textKeys runs
         * before requiresComplete.
         */
        fun run(): List<Finding> {
            // requires の既知確認
            for ((i, req) in r.requires.withIndex())
                // Stops at the first unknown entry, reporting its index.
                if (req !in knownRequires) error("REQUIRES_UNKNOWN", "release.json#/requires/$i")

            // channel 許可
            if (r.channel !in allowedChannels) error("CHANNEL_REJECTED", "release.json#/channel")

            // Runs before any document is read, so documents read later have passed the hash
            // check, except those in parts where no file is present.
            hashes()

            // 未知プロダクトは info
            for (e in r.entries) if (!known(e)) note("PRODUCT_UNKNOWN", INFO, "release.json#/contains/${e.index}")

            // Turns a missing core product or a load failure into a coded error before topicMap is
            // used for paperId.
            loadDocuments()
            paperId = l.topicMap.paperId

            rights()
            identity()
            lineRefs()
            pages()
            textKeys()
            bankLines()
            rightsInParts()
            topics()
            questions()
            answerKeys()
            requiresComplete()
            mapChain()
            return findings
        }

        /**
         * An asset is always known. Anything else needs its version string to equal the
         * PRODUCT_VERSIONS value and its productVersion to be in knownRequires. For example,
         * book-1 with version "2" and book-1@2 in knownRequires is known.
         */
        fun known(e: ContainsEntry): Boolean =
            e.product == "asset" ||
                (PRODUCT_VERSIONS[e.product]?.toString() == e.version && e.productVersion in knownRequires)

        // -- HASH_MISMATCH --------------------------------------------------------------

        fun hashes() {
            // A path listed twice fails at the index of its second entry.
            val paths = HashSet<String>()
            for (e in r.entries) if (!paths.add(e.path)) error("HASH_MISMATCH", "release.json#/contains/${e.index}")
            // partId ごとに、いずれかのファイルがある部品だけ全ファイルの一致を求める
            val byPart = r.entries.groupBy { r.partId(it) }
            // A part whose files are all absent passes. If any file of the part is present, every
            // file must be present and match. For example, a part with a.json matching and b.json
            // missing fails at b.json.
            for ((_, entries) in byPart) {
                // Each file is read here and read again when it is hashed below.
                val anyPresent = entries.any { l.files.read(it.path) != null }
                val firstBad = entries.firstOrNull { e ->
                    val bytes = l.files.read(e.path)
                    bytes == null || !fileMatches(bytes, e.sha256, e.size)
                }
                if (anyPresent && firstBad != null) error("HASH_MISMATCH", firstBad.path)
            }
        }

        // -- 部品の読み込み ---------------------------------------------------------------

        fun loadDocuments() {
            // 必須プロダクトの欠落は SCHEMA
            for (p in REQUIRED_CORE) {
                // r.core returns null for a missing product, which is reported at contains without
                // an index.
                r.core(p) ?: error("SCHEMA", "release.json#/contains")
            }
            // 必須部品を読み込み、読み込みエラーはそのコードで返す（PART_MISSING は SCHEMA）
            try {
                // Evaluating these members is what surfaces their load errors here. Their order
                // decides which failure is reported when several would fail.
                l.topicMap; l.vocab; l.books; l.checkModels()
            } catch (e: BookDataException) {
                // PART_MISSING is reported as SCHEMA; every other code is passed on with its own
                // location.
                error(if (e.code == "PART_MISSING") "SCHEMA" else e.code, e.where)
            }
        }

        // -- RIGHTS_INCONSISTENT / VALID_UNTIL_BEFORE_INTENDED -----------------------------

        fun rights() {
            // Each book with a bookId needs a matching entry under release.json rights. Both sides
            // are normalized before comparing, so two empty rights objects are equal.
            val releaseRights = J.obj(r.json, "rights")
            val intendedUntil = J.str(r.json, "intendedUntil")
            for (book in bookJsons) {
                val bookId = J.str(book, "bookId") ?: continue
                val bookRights = rightsOf(bookId)
                val declared = J.obj(releaseRights, bookId)
                if (declared == null || !J.deepEquals(normalizeRights(declared), bookRights))
                    error("RIGHTS_INCONSISTENT", "release.json#/rights/$bookId")
                if (intendedUntil != null) {
                    // declared cannot be null here, because the check above would have thrown.
                    // Both validUntil values are compared with intendedUntil as strings, and
                    // distinct avoids checking the same value twice.
                    for (until in listOfNotNull(J.str(bookRights, "validUntil"), J.str(declared, "validUntil")).distinct())
                        if (until < intendedUntil)
                            error("VALID_UNTIL_BEFORE_INTENDED", "release.json#/rights/$bookId/validUntil")
                }
            }
        }

        // -- IDENTITY_MISMATCH ---------------------------------------------------------

        fun identity() {
            val tm = l.topicMap
            // Only the first paper-core entry's scope is checked, and a scope field that is absent
            // is not compared.
            r.entries.firstOrNull { it.part == "paper-core" }?.let { pc ->
                val sid = J.str(pc.scope, "subjectId")
                val pid = J.str(pc.scope, "paperId")
                if ((sid != null && sid != tm.subjectId) || (pid != null && pid != tm.paperId)) error("IDENTITY_MISMATCH", "release.json#/contains")
            }

            // Gives false when the document or the field is missing, since the null read from it
            // differs from want.
            fun eq(json: JSONObject?, field: String, want: String): Boolean =
                J.str(json, field) == want

            // The question bank and the topic index must both carry the topic map's paperId.
            for ((path, doc) in listOf(qbPath to l.bankDoc, "paper-core/topic-index-1.json" to l.topicIndexDoc)) {
                if (!eq(doc, "paperId", paperId)) error("IDENTITY_MISMATCH", "$path#/paperId")
            }
            // Checked only when release.json has the field. vocabVersion is compared as a string,
            // so 3 and "3" are equal.
            if (r.json.has("topicMapVersion") && (J.int(r.json, "topicMapVersion") != tm.version))
                error("IDENTITY_MISMATCH", "release.json#/topicMapVersion")
            if (r.json.has("vocabVersion") && (r.json.opt("vocabVersion")?.toString() != l.vocabDoc.opt("version")?.toString()))
                error("IDENTITY_MISMATCH", "release.json#/vocabVersion")

            // The chapters that book-1 plans, built from every book, edition and chapter.
            val plannedChapters = buildSet {
                for (b in l.books.values) for (e in b.editions) for (c in e.chapters)
                    add(ChapterKey(b.bookId, e.editionId, c.bookChapterId))
            }
            // Every listed chapter must be planned, and both its content and its knowledge
            // document must name the same bookId, editionId and bookChapterId.
            for (key in l.chapterEntries.keys) {
                val where = "book-chapter/${key.bookId}/${key.editionId}/${key.bookChapterId}/"
                if (key !in plannedChapters) error("IDENTITY_MISMATCH", where)
                listOfNotNull(l.chapterContent(key), l.chapterKnowledge(key)).forEach { (entry, doc) ->
                    if (!(eq(doc, "bookId", key.bookId) && eq(doc, "editionId", key.editionId) && eq(doc, "bookChapterId", key.bookChapterId)))
                        error("IDENTITY_MISMATCH", entry.path)
                }
            }
            // Every installed page must name the chapter it was loaded from.
            for (page in chapterPages.values) {
                val chapter = page.chapter
                if (J.str(page.page, "bookId") != chapter.bookId || J.str(page.page, "editionId") != chapter.editionId ||
                    J.str(page.page, "bookChapterId") != chapter.bookChapterId)
                    error("IDENTITY_MISMATCH", page.where)
            }
            // For an entry without a bookId, scopeBookId is "", so the document's bookId must also
            // be "" to pass.
            for (p in lineParts) {
                if (!eq(p.doc, "paperId", paperId)) error("IDENTITY_MISMATCH", "${p.path}#/paperId")
                if (!eq(p.doc, "bookId", p.scopeBookId)) error("IDENTITY_MISMATCH", "${p.path}#/bookId")
            }
        }

        // -- LINE_UNRESOLVED / LINE_NOT_INSTALLED --------------------------------------

        /** 章版・部品・stubs を合わせた行参照の解決。 */
        fun resolve(ref: String, where: String, context: ChapterKey?) {
            // Resolution order: a chapter line succeeds at once. Next comes an installed page that
            // lacks the line. Then part lines, then stub pages. Last, the context chapter decides
            // between an error and an info note.
            val lr = LineRef(ref)
            if (lr in chapterLines) return
            // 導入済みページの行が無いのは、本文を全文表示できる場合だけ誤り
            chapterPages[lr.pageId]?.let { pg ->
                if (J.str(rightsOf(J.str(pg.page, "bookId")), "textDisplay") == "full")
                    error("LINE_UNRESOLVED", where)
                note("LINE_NOT_INSTALLED", INFO, where)
                return
            }
            if (lr in partLines) return
            if (lr.pageId in stubIds) { note("LINE_NOT_INSTALLED", INFO, where); return }
            // Fails when there is no context, when the context chapter is not listed, or when it
            // is installed but lacks the line. For example, a ref on an unlisted page whose
            // occurrence belongs to a listed but uninstalled chapter only gets an info note.
            if (context == null || context !in l.chapterEntries || context in l.installedChapters) {
                error("LINE_UNRESOLVED", where)
            }
            // 記載はあるが導入されていない章の行
            note("LINE_NOT_INSTALLED", INFO, where)
        }

        fun lineRefs() {
            // Maps each occurrenceId to its chapter so that groups can borrow a context. This map
            // must be filled before the group loop below.
            val occCtx = mutableMapOf<String, ChapterKey>()
            for ((i, o) in occurrences.withIndex()) {
                // Missing chapter fields become "", giving a context built from empty strings.
                val ctx = ChapterKey(J.str(o, "bookId") ?: "", J.str(o, "editionId") ?: "", J.str(o, "bookChapterId") ?: "")
                for ((ref, loc) in occurrenceAllRefs(o)) resolve(ref, "$qbPath#/occurrences/$i$loc", ctx)
                occCtx[J.str(o, "occurrenceId") ?: ""] = ctx
            }
            for ((gi, g) in groups.withIndex()) {
                // A group takes the chapter of the first of its occurrenceIds with a known
                // context. With none, the context is null, so its unresolved refs are errors.
                val ctx = J.strings(g, "occurrenceIds").firstNotNullOfOrNull { occCtx[it] }
                for ((si, ref) in J.strings(g, "stimulus").withIndex()) resolve(ref, "$qbPath#/groups/$gi/stimulus/$si", ctx)
            }
            // Any string that matches LINE_REF anywhere under lines or attributes is treated as a
            // ref, however deeply it is nested.
            for (x in items) {
                val refs = buildList<Pair<String, String>> {
                    val lines = x.item.opt("lines"); collectRefs(lines, "/lines", this)
                    collectRefs(x.item.opt("attributes"), "/attributes", this)
                }
                for ((ref, loc) in refs) resolve(ref, x.where + loc, x.chapter)
            }
            // 書誌の printedTitle.lineRef と anchor-map の対応
            for ((bi, b) in bookJsons.withIndex()) {
                for ((ei, e) in J.objects(b, "editions").withIndex()) {
                    for ((ci, c) in J.objects(e, "chapters").withIndex()) {
                        J.str(J.obj(c, "printedTitle"), "lineRef")?.let { ref ->
                            resolve(ref, "$bookPath#/books/$bi/editions/$ei/chapters/$ci/printedTitle/lineRef",
                                ChapterKey(J.str(b, "bookId") ?: "", J.str(e, "editionId") ?: "", J.str(c, "bookChapterId") ?: ""))
                        }
                    }
                }
            }
            // Only the first anchor-map-1 entry under maps is read. Its refs have no chapter
            // context, so a ref that resolves nowhere is an error.
            r.entries.firstOrNull { it.part == "maps" && it.product == "anchor-map-1" }?.let { entry ->
                l.doc(entry)?.let { doc ->
                    for ((pi, p) in J.objects(doc, "pages").withIndex())
                        for ((ei, e) in J.objects(p, "entries").withIndex())
                            for ((ti, ref) in J.strings(e, "to").withIndex())
                                resolve(ref, "${entry.path}#/pages/$pi/entries/$ei/to/$ti", null)
                }
            }
            // 章版ページの anchorMap.entries[].to
            for (page in chapterPages.values)
                for ((ei, e) in J.objects(J.obj(page.page, "anchorMap"), "entries").withIndex())
                    for ((ti, ref) in J.strings(e, "to").withIndex())
                        resolve(ref, "${page.where}/anchorMap/entries/$ei/to/$ti", null)
        }

        /**
         * Walks arrays and objects recursively and builds a JSON Pointer as it goes. Keys are
         * escaped with ~ first, so a/b becomes a~1b and a~b becomes a~0b.
         */
        fun collectRefs(v: Any?, pointer: String, out: MutableList<Pair<String, String>>) {
            when (v) {
                is String -> if (LINE_REF.matches(v)) out.add(v to pointer)
                is JSONArray -> for (i in 0 until v.length()) collectRefs(v.opt(i), "$pointer/$i", out)
                is JSONObject -> for (k in J.keys(v)) collectRefs(v.opt(k), "$pointer/${k.replace("~", "~0").replace("/", "~1")}", out)
                else -> Unit
            }
        }

        /** occurrence の本文の行参照（参照, JSON Pointer サフィックス）。 */
        fun occurrenceTextRefs(o: JSONObject): List<Pair<String, String>> {
            // The order here fixes the order of resolution. rightsInParts also uses this list to
            // build paper-lines excerpt units.
            val out = mutableListOf<Pair<String, String>>()
            fun add(arr: List<String>, suffix: String) { arr.forEachIndexed { i, v -> out.add(v to "$suffix/$i") } }
            add(J.strings(o, "stem"), "/stem")
            add(J.strings(o, "stimulus"), "/stimulus")
            for ((i, opt) in J.objects(o, "options").withIndex()) add(J.strings(opt, "lines"), "/options/$i/lines")
            for ((i, sub) in J.objects(o, "parts").withIndex()) {
                add(J.strings(sub, "lines"), "/parts/$i/lines")
                add(J.strings(sub, "answer"), "/parts/$i/answer")
                add(J.strings(sub, "solution"), "/parts/$i/solution")
            }
            // keyLine is a single string rather than an array, so it gets no index suffix.
            J.str(J.obj(o, "printedAnswer"), "keyLine")?.let { out.add(it to "/printedAnswer/keyLine") }
            add(J.strings(o, "answer"), "/answer")
            add(J.strings(o, "solution"), "/solution")
            add(J.strings(o, "sourceLines"), "/sourceLines")
            return out
        }

        /** 本文の参照に見出し・出典・最終解答の参照を加えたもの。 */
        fun occurrenceAllRefs(o: JSONObject): List<Pair<String, String>> {
            // Heading, source and final-answer refs are resolved but are not counted in excerpt
            // units.
            val out = ArrayList(occurrenceTextRefs(o))
            (J.str(J.obj(o, "origin"), "headingRef"))?.let { out.add(it to "/origin/headingRef")  }
            for ((i, src) in J.objects(o, "sources").withIndex())
                (J.str(J.obj(src, "rawSpan"), "lineRef"))?.let { out.add(it to "/sources/$i/rawSpan/lineRef") }
            for ((i, sub) in J.objects(o, "parts").withIndex())
                (J.str(J.obj(sub, "finalAnswer"), "lineRef"))?.let { out.add(it to "/parts/$i/finalAnswer/lineRef") }
            return out
        }

        // -- RIGHTS_TEXT_PRESENT / RIGHTS_SCAN_PRESENT / LINEKEY_FORMAT -------------------

        fun pages() {
            // 章の assets に png か webp の画像が記載されているか
            fun assetPresent(base: String, assetId: String): Boolean =
                listOf("png", "webp").any { "${base}assets/$assetId.$it" in listedPaths }

            // Checks each installed page: review status, the line key format, shipped text against
            // textDisplay, and shipped scan or figure assets against the rights.
            for (page in chapterPages.values) {
                val rights = rightsOf(page.chapter.bookId)
                // Under preview this is an info note; under other channels it throws.
                if (J.reviewStatus(page.page) != "confirmed") note("REVIEW_UNCONFIRMED", reviewSeverity, page.where)
                // lineKey-1 のページでは行鍵の形と単元コードの一致を求める
                val keyOne = J.str(page.page, "lineKeyScheme") == "lineKey-1"
                for ((i, line) in J.objects(page.page, "lines").withIndex()) {
                    val loc = "${page.where}/lines/$i"
                    if (keyOne) {
                        val key = J.str(line, "lineKey") ?: ""
                        // The regex is anchored, so find acts as a full match. group 1 is the unit
                        // letter. For example, s-0123ABCD with unit sentence passes, while
                        // s-0123ABCD~1 fails, because the suffix must be 2 or more without a
                        // leading zero.
                        val m = LINE_KEY_1.find(key)
                        if (m == null || m.groupValues[1] != UNIT_CODES[J.str(line, "unit")])
                            error("LINEKEY_FORMAT", loc)
                    }
                    // Under reference-only, any line on the page fails, and the first line is
                    // reported.
                    if (J.str(rights, "textDisplay") == "reference-only") error("RIGHTS_TEXT_PRESENT", loc)
                }
                // A chapter's assets are expected under this base path followed by assets/.
                val base = "book-chapter/${page.chapter.bookId}/${page.chapter.editionId}/${page.chapter.bookChapterId}/"
                val scan = J.obj(page.page, "scan")
                if (scan != null) {
                    val aid = J.str(scan, "assetId")
                    // Fails only when the asset is listed in the release. A missing scanDisplay
                    // normalizes to false, which still fails.
                    if (aid != null && J.bool(rights, "scanDisplay") != true && (assetPresent(base, aid))) {
                        error("RIGHTS_SCAN_PRESENT", "${page.where}/scan")
                    }
                }
                for ((i, fig) in J.objects(page.page, "figures").withIndex()) {
                    val aid = J.str(fig, "assetId")
                    // After normalization, figureDisplay defaults to the scanDisplay value.
                    if (aid != null && J.bool(rights, "figureDisplay") != true && assetPresent(base, aid)) {
                        error("RIGHTS_SCAN_PRESENT", "${page.where}/figures/$i")
                    }
                }
            }
            // Part lines on pages that are not installed need only the LINE_KEY_ANY characters.
            // Lines on installed pages are not checked by this loop.
            for (lines in partLines.values)
                for (line in lines) {
                    if (line.ref.pageId !in chapterPages && !LINE_KEY_ANY.matches(line.ref.lineKey))
                        error("LINEKEY_FORMAT", line.where)
                }
        }

        // -- TEXTKEY_MISMATCH --------------------------------------------------------

        private fun checkTextKey(line: RawLine) {
            // Lines without a textKey are skipped. Having one sets the flag before the comparison,
            // so requiresComplete will later require searchKey-1.
            if (!line.json.has("textKey")) return
            textKeyDelivered = true
            // The content is parsed into runs, and the declared key must equal the
            // SearchKey.textKey computed from those runs.
            val runs = PaperParser.parseRuns(J.arr(line.json, "content"), "${line.where}/content")
            if (J.str(line.json, "textKey") != SearchKey.textKey(runs)) error("TEXTKEY_MISMATCH", line.where)
        }

        fun textKeys() {
            for (line in chapterLines.values) checkTextKey(line)
            for (lines in partLines.values) for (line in lines) checkTextKey(line)
            for ((bi, b) in bookJsons.withIndex())
                for ((ei, e) in J.objects(b, "editions").withIndex())
                    for ((ci, c) in J.objects(e, "chapters").withIndex())
                        J.obj(c, "printedTitle")?.takeIf { it.has("textKey") }?.let { pt ->
                            textKeyDelivered = true
                            // A printed title is keyed with key1 over its text, and a missing text
                            // is treated as "".
                            if (J.str(pt, "textKey") != SearchKey.key1(J.str(pt, "text") ?: ""))
                                error("TEXTKEY_MISMATCH", "$bookPath#/books/$bi/editions/$ei/chapters/$ci/printedTitle/textKey")
                        }
        }

        // -- BANK_LINE_NOT_EQUAL -------------------------------------------------------

        fun bankLines() {
            // Compares only part lines whose ref is also a chapter line. content, unit and order
            // must be equal, and revision must equal the page revision only if the part line
            // carries one. For example, revision 3 on a page at revision 4 fails.
            for ((lr, stored) in partLines) {
                val chapter = chapterLines[lr] ?: continue
                val page = chapterPages[lr.pageId]
                val pageRevision = J.int(page?.page, "revision")
                for (line in stored) {
                    if (!J.deepEquals(line.json.opt("content"), chapter.json.opt("content")) ||
                        J.str(line.json, "unit") != J.str(chapter.json, "unit") ||
                        J.int(line.json, "order") != J.int(chapter.json, "order") ||
                        (line.json.has("revision") && J.int(line.json, "revision") != pageRevision))
                        error("BANK_LINE_NOT_EQUAL", line.where)
                }
            }
        }

        // -- RIGHTS_TEXT_PRESENT（部品の行と項目の行数上限） ----------------------------

        fun rightsInParts() {
            for (p in lineParts) {
                val bookId = J.str(p.doc, "bookId")
                val rights = rightsOf(bookId)
                val lines = J.objects(p.doc, "lines")
                // A document without a bookId, with an unknown bookId, or under crossBookDisplay
                // reference-only must have no lines; a violation is reported at lines/0.
                if (J.str(rights, "crossBookDisplay") == "reference-only" || bookId == null || bookId !in l.books) {
                    if (lines.isNotEmpty()) error("RIGHTS_TEXT_PRESENT", "${p.path}#/lines/0")
                    continue
                }
                // Only excerpt mode limits what a part may ship. Any other crossBookDisplay value
                // skips this check.
                if (J.str(rights, "crossBookDisplay") == "excerpt") {
                    // 行数上限以内の単位に現れる行だけを部品に載せてよい
                    val whitelist = maxLines(rights)
                    // The refs the part ships, written as pageId#lineKey.
                    val verbatim = lines.map { "${J.str(it, "pageId")}#${J.str(it, "lineKey")}" }.toSet()
                    val groupsById = groups.associateBy { J.str(it, "groupId") }
                    // For paper-lines, each occurrence of this book is one unit: its group's
                    // stimulus refs plus its text refs, deduplicated. For concept-lines, each item
                    // of this book is one unit of its lines.
                    val units = if (p.part == "paper-lines") {
                        occurrences.filter { J.str(it, "bookId") == bookId }.map { o ->
                            val groupKeys = J.str(o, "groupId")?.let { groupsById[it] }
                                ?.let { J.strings(it, "stimulus") } ?: emptyList()
                            (groupKeys + occurrenceTextRefs(o).map { it.first }).distinct()
                        }
                    } else items.filter { J.str(it.item, "bookId") == bookId }
                        .map { J.strings(it.item, "lines").distinct() }
                    // A ref is allowed if any unit within the limit contains it. For example, with
                    // a limit of 3, a ref x in a 2-line unit and in a 5-line unit stays allowed,
                    // but a shipped ref found only in the 5-line unit fails.
                    val allowed = units.filter { it.size <= whitelist }.flatten().toSet()
                    for (unit in units)
                        if (unit.size > whitelist)
                            for (ref in unit) if (ref in verbatim && ref !in allowed)
                                error("RIGHTS_TEXT_PRESENT", p.path)
                }
            }
            for (x in items) {
                val rights = rightsOf(J.str(x.item, "bookId"))
                if (J.str(rights, "textDisplay") == "excerpt") {
                    // Counts the item's distinct refs that resolve to installed chapter lines.
                    // With a maxLines of 0, a single installed line fails.
                    val count = J.strings(x.item, "lines").distinct().count { LineRef(it) in chapterLines }
                    if (count > maxLines(rights)) error("RIGHTS_TEXT_PRESENT", x.where)
                }
            }
        }

        // -- TOPIC_UNKNOWN / TOPIC_RETIRED --------------------------------------------

        fun topics() {
            // Nodes without a topicId share the key "", and a later node replaces an earlier one
            // under the same key.
            val nodesById = J.objects(l.topicMapDoc, "nodes").associateBy { J.str(it, "topicId") ?: "" }
            fun check(id: String?, where: String) {
                // A missing or unmatched id is TOPIC_UNKNOWN.
                val node = nodesById[id] ?: error("TOPIC_UNKNOWN", where)
                if (J.str(node, "status") == "retired") {
                    // 廃止トピックは置き換え先がすべて active なら許す
                    val replaced = J.strings(node, "replacedBy")
                    // A retired topic passes only if replacedBy is non-empty and every replacement
                    // is itself active. Replacements are not followed further: one retired
                    // replacement fails.
                    if (replaced.isEmpty() || replaced.any { J.str(nodesById[it], "status") != "active" })
                        error("TOPIC_RETIRED", where)
                }
            }
            fun fromLinks(json: JSONObject, where: String) {
                for ((i, link) in J.objects(json, "topicLinks").withIndex()) check(J.str(link, "topicId"), "$where/$i/topicId")
            }
            for ((i, o) in occurrences.withIndex()) {
                fromLinks(o, "$qbPath#/occurrences/$i/topicLinks")
                for ((pi, sub) in J.objects(o, "parts").withIndex()) fromLinks(sub, "$qbPath#/occurrences/$i/parts/$pi/topicLinks")
            }
            for ((i, cq) in J.objects(l.bankDoc, "canonicalQuestions").withIndex()) fromLinks(cq, "$qbPath#/canonicalQuestions/$i/topicLinks")
            for (x in items) fromLinks(x.item, x.where + "/topicLinks")
            for ((bi, b) in bookJsons.withIndex())
                for ((ei, e) in J.objects(b, "editions").withIndex())
                    for ((ci, c) in J.objects(e, "chapters").withIndex())
                        for ((ai, a) in J.objects(c, "alignment").withIndex())
                            check(J.str(a, "topicId"), "$bookPath#/books/$bi/editions/$ei/chapters/$ci/alignment/$ai/topicId")
            for ((i, n) in J.objects(l.topicIndexDoc, "pages").withIndex())
                check(J.str(n, "topicId"), "paper-core/topic-index-1.json#/pages/$i/topicId")
            // Every parentId that is present must name an existing node.
            for ((i, n) in J.objects(l.topicMapDoc, "nodes").withIndex()) {
                val p = J.str(n, "parentId")
                if (p != null && p !in nodesById) error("TOPIC_UNKNOWN", "paper-core/topic-map-1.json#/nodes/$i/parentId")
            }
        }

        // -- CQ_STRUCTURE / MCQ_OPTION_COUNT / MCQ_KEY_NOT_OPTION / KEYHASH_INPUT_MISSING

        fun questions() {
            // Checks the structure of each occurrence, the presence of answer inputs, and review
            // status, reporting errors at the occurrence.
            for ((i, o) in occurrences.withIndex()) {
                val where = "$qbPath#/occurrences/$i"
                val kind = J.str(o, "kind")
                if (kind == "mcq") {
                    val options = J.objects(o, "options")
                    // An mcq needs between 2 and 6 options inclusive, whether or not it has a
                    // printed answer.
                    if (options.size !in 2..6) error("MCQ_OPTION_COUNT", "$where/options")
                    J.obj(o, "printedAnswer")?.let { pa ->
                        val label = J.str(pa, "label")
                        // The printed answer label must equal the label of some option, and the
                        // first option with that label must have lines.
                        val match = options.firstOrNull { J.str(it, "label") == label }
                            ?: error("MCQ_KEY_NOT_OPTION", "$where/printedAnswer/label")
                        // 正解の選択肢に本文が無い
                        if (J.strings(match, "lines").isEmpty()) error("KEYHASH_INPUT_MISSING", "$where/options")
                    }
                }
                if (kind == "cq") {
                    // 刺激文と小問があり、小問ラベルが CQ_ORDER の順に並ぶこと
                    val parts = J.objects(o, "parts")
                    // A cq needs a stimulus, at least one part, and part labels in strictly rising
                    // CQ_ORDER position; the first bad label ends the scan.
                    var bad = J.strings(o, "stimulus").isEmpty() || parts.isEmpty()
                    var last = -1
                    for (part in parts) {
                        val idx = CQ_ORDER.indexOf(J.str(part, "label"))
                        if (idx < 0 || idx <= last) {
                            bad = true
                            break
                        }
                        last = idx
                    }
                    if (bad) error("CQ_STRUCTURE", where)
                }
                // 空の answer／solution は KEYHASH_INPUT_MISSING
                for ((i, sub) in J.objects(o, "parts").withIndex()) {
                    if (emptyClaim(sub, "answer") || emptyClaim(sub, "solution")) error("KEYHASH_INPUT_MISSING", "$where/parts/$i")
                }
                // The top-level answer and solution of an mcq are not checked for emptiness here;
                // its parts are checked above.
                if (kind != "mcq" && (emptyClaim(o, "answer") || emptyClaim(o, "solution"))) error("KEYHASH_INPUT_MISSING", where)
                val occOk = J.reviewStatus(o) == "confirmed"
                if (!occOk) note("REVIEW_UNCONFIRMED", reviewSeverity, where)
                for ((j, src) in J.objects(o, "sources").withIndex())
                    // A source that has a review object is decided by J.reviewStatus of the
                    // source. Otherwise it passes only when parse.status is parsed and the
                    // occurrence itself is confirmed.
                    if (!(J.obj(src, "review")?.let { J.reviewStatus(src) == "confirmed" }
                            ?: (J.str(J.obj(src, "parse"), "status") == "parsed" && occOk)))
                        note("REVIEW_UNCONFIRMED", reviewSeverity, "$where/sources/$j")
            }
            for ((i, cq) in J.objects(l.bankDoc, "canonicalQuestions").withIndex()) {
                if (J.reviewStatus(cq) != "confirmed") note("REVIEW_UNCONFIRMED", reviewSeverity, "$qbPath#/canonicalQuestions/$i")
            }
            for (x in items)  if (J.reviewStatus(x.item) != "confirmed") note("REVIEW_UNCONFIRMED", reviewSeverity, x.where)
        }

        /**
         * Only a field that is present and holds an empty array counts; an absent field or a
         * non-array value does not.
         */
        fun emptyClaim(json: JSONObject, field: String): Boolean =
            json.has(field) && json.opt(field) is JSONArray && (json.opt(field) as JSONArray).length() == 0

        // -- ANSWERKEY_CHECK_MISSING / ANSWERKEY_GATE_INVALID -------------------------

        fun answerKeys() {
            // A gate that is present must be valid or the check throws. An absent gate counts as
            // not valid when a chapter has no results.
            val checks = J.obj(r.json, "checks")
            val gateValid = if (checks != null && checks.has("answerKeysGate")) {
                val ok = PaperParser.gateValid(J.obj(checks, "answerKeysGate"))
                if (!ok) error("ANSWERKEY_GATE_INVALID", "release.json#/checks/answerKeysGate")
                ok
            } else false
            val bookChapters = J.objects(checks, "answerKeys")
            // Chapters that have an mcq with a printed answer need a key check, keyed
            // bookId/editionId/bookChapterId; a missing bookChapterId becomes "".
            val keysNeeded = sortedSetOf<String>()
            for (o in occurrences) if (J.str(o, "kind") == "mcq" && J.obj(o, "printedAnswer") != null) {
                keysNeeded.add("${J.str(o, "bookId")}/${J.str(o, "editionId")}/${J.str(o, "bookChapterId") ?: ""}")
            }
            for (key in keysNeeded) {
                val outcomes = bookChapters.filter { "${J.str(it, "bookId")}/${J.str(it, "editionId")}/${J.str(it, "bookChapterId")}" == key }
                    .map { J.str(it, "result") }
                // A failed result wins over a passed one. For example, [passed, failed] gives a
                // warning, and no results with no gate also give a warning.
                val ok = when {
                    outcomes.contains("failed") -> false
                    outcomes.contains("passed") -> true
                    else -> gateValid  // 照合結果が無ければゲートの有効性に従う
                }
                // The location is the chapter key itself, not a JSON Pointer.
                if (!ok) note("ANSWERKEY_CHECK_MISSING", WARNING, key)
            }
        }

        // -- REQUIRES_INCOMPLETE --------------------------------------------------------

        fun requiresComplete() {
            // Every known-product entry adds its productVersion, whether or not knownRequires
            // contains it.
            val needed = sortedSetOf<String>()
            for (e in r.entries) if (e.product != "asset" && PRODUCT_VERSIONS[e.product]?.toString() == e.version)
                needed.add(e.productVersion)
            // rights-2 は書籍の rights か release.json#/rights に rights-2 のフィールドがあれば必要
            val rightsCubes = bookJsons.mapNotNull { J.obj(it, "rights") } +
                (J.obj(r.json, "rights")?.let { j ->
                    J.keys(j).mapNotNull { J.obj(j, it) }
                } ?: emptyList())
            // Raw rights are read here, not normalized ones, because normalized objects always
            // hold these fields and would always require rights-2.
            if (rightsCubes.any { v -> RIGHTS_2_FIELDS.any { v.has(it) } }) needed.add("rights-2")
            if (chapterPages.values.any { J.str(it.page, "lineKeyScheme") == "lineKey-1" }) needed.add("lineKey-1")
            if (l.vocabDoc.has("keyScheme")) needed.add("aliasKey-1")
            if (textKeyDelivered) needed.add("searchKey-1")
            val have = r.requires.toSet()
            // Reports at requires without an index, for the first missing requirement in sorted
            // order.
            for (req in needed) if (req !in have) error("REQUIRES_INCOMPLETE", "release.json#/requires")
        }

        // -- MAP_CHAIN_GAP ------------------------------------------------------------

        fun mapChain() {
            // Without a previousReleaseId there is no chain to check, and this returns at once.
            if (previousReleaseId == null) return
            for (product in MAP_PRODUCTS) {
                // Each map product must be listed under maps, must be readable, and its chain must
                // lead from the previous release to this one.
                val entry = r.entries.firstOrNull { it.part == "maps" && it.product == product }
                    ?: error("MAP_CHAIN_GAP", "maps/$product.json")
                val doc = l.doc(entry) ?: error("MAP_CHAIN_GAP", entry.path)
                if (!chainReaches(J.arr(doc, "chain"), previousReleaseId, rid))
                    error("MAP_CHAIN_GAP", entry.path + "#/chain")
            }
        }

        /**
         * A knowledge item together with its pointer and the chapter that is its resolution
         * context.
         */
        class ItemAt(val item: JSONObject, val where: String, val chapter: ChapterKey)
    }

    /** chain（fromReleaseId→toReleaseId の辺）をたどって from から to に到達するか。 */
    internal fun chainReaches(chain: JSONArray?, from: String, to: String): Boolean {
        // from equal to to passes even with an empty or null chain.
        if (from == to) return true
        val graph = HashMap<String, MutableList<String>>()
        // An edge without fromReleaseId or toReleaseId is skipped.
        for (c in J.objects(chain)) graph.getOrPut(J.str(c, "fromReleaseId") ?: continue) { mutableListOf() }.add(J.str(c, "toReleaseId") ?: continue)
        // A breadth-first search over the edges, where seen stops cycles. For example, edges r1→r2
        // and r2→r3 reach r3 from r1.
        val seen = HashSet<String>().apply { add(from) }
        val queue = ArrayDeque(listOf(from))
        while (queue.isNotEmpty()) {
            for (next in graph[queue.removeFirst()] ?: emptyList()) {
                if (next == to) return true
                if (seen.add(next)) queue.addLast(next)
            }
        }
        return false
    }

    /** rights の欠落項目を既定値で補う。 */
    internal fun normalizeRights(r: JSONObject?): JSONObject {
        // An absent field and a JSON null are treated alike.
        fun raw(f: String): Any? = if (r != null && r.has(f) && !r.isNull(f)) r.get(f) else null
        // When scanDisplay is absent, figureDisplay also falls back to false. When scanDisplay is
        // true, a missing figureDisplay follows it.
        val scanDefault = raw("scanDisplay") ?: false
        // The result always has exactly these nine keys, and any other key is dropped, so rights
        // comparisons ignore extra fields.
        return JSONObject()
            .put("textDisplay", raw("textDisplay") ?: "reference-only")
            .put("scanDisplay", scanDefault)
            .put("figureDisplay", raw("figureDisplay") ?: scanDefault)
            .put("crossBookDisplay", raw("crossBookDisplay") ?: "reference-only")
            .put("excerpt", raw("excerpt") ?: JSONObject.NULL)
            .put("printExport", raw("printExport") ?: false)
            .put("aiInput", raw("aiInput") ?: "forbidden")
            .put("validUntil", raw("validUntil") ?: JSONObject.NULL)
            .put("record", raw("record") ?: JSONObject.NULL)
    }

    /**
     * Both the sha256 and the size must be present. The digest is compared as an exact string and
     * the size as a byte count.
     */
    private fun fileMatches(bytes: ByteArray, sha256: String?, size: Long?): Boolean =
        sha256 != null && CanonJson.sha256Hex(bytes) == sha256 && size != null && bytes.size.toLong() == size
}

/*
 * Turns a release's JSON documents into one PaperData model. PaperParser.parse wraps the file
 * source and the parsed release in a Loaded instance, then asks it for paper(). Loaded reads each
 * document at most once per path through a shared cache. It builds each model (topic map, books,
 * pages, lines, items, question bank, answers, checks) in a lazy property on first access, and the
 * properties reach each other in a chain: chapter groups, then installed chapters, then pages,
 * stubs and items, while part lines depend on the parsed books. The parse* functions on the object
 * are stateless converters from one JSON object to one model value, and each names a JSON pointer
 * for J.fail and J.reqStr.
 */
package com.ixdevia.student.spike.learn.bookdata

// Parses a release's JSON documents into the paper model. Documents are read lazily.
object PaperParser {

    /**
     * The release bytes are parsed once into a ReleaseDoc for Loaded, and the same raw bytes go to
     * DeliveredFiles. delivered is set only after paper() has built the whole model.
     */
    fun parse(files: PaperFiles, releaseJson: ByteArray): PaperData {
        val loaded = Loaded(files, ReleaseDoc.parse(releaseJson))
        return loaded.paper().also { it.delivered = DeliveredFiles(files, releaseJson) }
    }

    /**
     * A gate counts only when its result is passed, its scope covers all included books
     * and every audit field (by, at, evidenceRef) is present and non-empty.
     */
    internal fun gateValid(g: org.json.JSONObject?): Boolean {
        // A missing gate object is rejected before any field is read.
        if (g == null) return false
        if (J.str(g, "result") != "passed") return false
        if (J.str(g, "scope") != "all-included-books") return false
        // For example, a gate with result passed and scope all-included-books but an empty "at"
        // string fails here, and so does one that has no evidenceRef key.
        return listOf("by", "at", "evidenceRef").all {
            !J.str(g, it).isNullOrEmpty()
        }
    }

    /**
     * Keys are tried in the order given, and the first key for which J.arr gives a non-null array
     * wins. That holds even when the array is empty, so later keys are not consulted. If none
     * match, the result is an empty list.
     */
    private fun firstObjects(o: org.json.JSONObject?, vararg candidateKeys: String): List<org.json.JSONObject> {
        for (key in candidateKeys) {
            val array = J.arr(o, key)
            if (array != null) return J.objects(array)
        }
        return emptyList()
    }

    internal fun parseTopicMap(d: org.json.JSONObject): TopicMap {
        val subject = J.obj(d, "subject")
        val paper = J.obj(d, "paper")
        // The node's array index builds its JSON pointer for error reports and is also the
        // fallback sort order.
        val nodes = J.objects(d, "nodes").mapIndexed { i, n ->
            val w = "paper-core/topic-map-1.json#/nodes/$i"
            // Any level other than the three known words goes to J.fail with a pointer such as
            // paper-core/topic-map-1.json#/nodes/3/level.
            val level = when (J.str(n, "level")) {
                "chapter" -> TopicLevel.CHAPTER
                "topic" -> TopicLevel.TOPIC
                "subtopic" -> TopicLevel.SUBTOPIC
                else -> J.fail("SCHEMA", "$w/level")
            }
            // The raw title is kept because it may be an object: the Bengali title comes through
            // J.name, and the English one is read only when the title is a JSONObject.
            val title = n.opt("title")
            // An alias with text is normalised through SearchKey.alias1, and otherwise its stored
            // key is used as given. Empty keys are dropped, then repeats are removed, and distinct
            // keeps the first one seen.
            val aliases = J.objects(n, "aliases").mapNotNull {
                J.str(it, "text")?.let { text -> SearchKey.alias1(text) } ?: J.str(it, "key")
            }.filter { it.isNotEmpty() }.distinct()
            // A node with no status counts as active. Any status other than active makes it
            // inactive.
            TopicNode(
                topicId = J.reqStr(n, "topicId", w),
                level = level,
                parentId = J.str(n, "parentId"),
                order = J.int(n, "order") ?: i,
                titleBn = J.name(title) ?: "",
                titleEn = (title as? org.json.JSONObject)?.let { J.str(it, "en") },
                active = J.str(n, "status").let { it == null || it == "active" },
                replacedBy = J.strings(n, "replacedBy"),
                aliasKeys = aliases,
            )
        }
        // Subject and paper ids come first from the nested object (id before subjectId or paperId)
        // and then from the top-level field. Missing ids, names and mapId become empty strings,
        // and a missing version becomes 0.
        return TopicMap(
            mapId = J.str(d, "mapId") ?: "",
            version = J.int(d, "version") ?: 0,
            subjectId = J.firstStr(subject, "id", "subjectId")
                ?: J.str(d, "subjectId") ?: "",
            subjectName = J.name(subject?.opt("name")) ?: "",
            paperId = J.firstStr(paper, "id", "paperId")
                ?: J.str(d, "paperId") ?: "",
            paperName = J.name(paper?.opt("name")) ?: "",
            nodes = nodes,
        )
    }

    /**
     * parseRights takes a nullable object, so a book with no rights anywhere still gets defaults.
     */
    internal fun parseRights(o: org.json.JSONObject?): Rights {
        val scanDisplay = J.bool(o, "scanDisplay") ?: false
        // Excerpt limits may sit under excerpt or directly on the rights object.
        val excerpt = J.obj(o, "excerpt")
        // For example, an object holding only scanDisplay true gives figureDisplay true, both
        // display modes reference-only, and null line and item limits. Limits under excerpt take
        // precedence over top-level ones.
        return Rights(
            textDisplay = J.str(o, "textDisplay") ?: "reference-only",
            scanDisplay = scanDisplay,
            figureDisplay = J.bool(o, "figureDisplay") ?: scanDisplay,
            crossBookDisplay = J.str(o, "crossBookDisplay") ?: "reference-only",
            maxLinesPerItem = J.int(excerpt, "maxLinesPerItem")
                ?: J.int(o, "maxLinesPerItem"),
            maxItemsPerView = J.int(excerpt, "maxItemsPerView")
                ?: J.int(o, "maxItemsPerView"),
            validUntil = J.str(o, "validUntil"),
        )
    }

    private fun parseBook(o: org.json.JSONObject, where: String, rightsFile: org.json.JSONObject?): Book {
        // bookId is read first because it is also the key into the release-level rights map below.
        val bookId = J.reqStr(o, "bookId", where)
        // Profile fields win over the same fields on the book object.
        val profile = J.obj(o, "profile")
        // An edition with no status counts as current.
        val editions = J.objects(o, "editions").mapIndexed { _, ed ->
            val edWhere = "$where/editions"
            Edition(
                editionId = J.reqStr(ed, "editionId", edWhere),
                year = J.int(ed, "year"),
                current = J.str(ed, "status").let { it == null || it == "current" },
                chapters = J.objects(ed, "chapters").map { ch ->
                    val chWhere = "$edWhere/chapters"
                    // printedNumber is first read as a string and, failing that, as an integer.
                    BookChapter(
                        bookChapterId = J.reqStr(ch, "bookChapterId", chWhere),
                        // printedNumber may be a string or an integer; both become a String.
                        printedNumberLabel = J.str(ch, "printedNumber")
                            ?: J.int(ch, "printedNumber")?.toString(),
                        // printedTitle may be an object with text or a plain string.
                        printedTitle = when (val pt = ch.opt("printedTitle")) {
                            is org.json.JSONObject -> J.str(pt, "text")
                            is String -> pt
                            else -> null
                        },
                        // Alignment objects give topic ids unless rejected; bare topic id
                        // strings are appended.
                        alignment = (J.objects(ch, "alignment")
                            .filter { J.str(it, "status") != "rejected" }
                            .mapNotNull { J.str(it, "topicId") }) +
                            J.strings(ch, "alignment"),
                    )
                },
            )
        }
        // Rights on the book object win over the release-level map keyed by bookId.
        val rights = J.obj(o, "rights") ?: J.obj(rightsFile, bookId)
        // A missing rank becomes Int.MAX_VALUE, and a missing language becomes "bn". A book is
        // confirmed when its profile's review status (or its plain status) is confirmed, or when
        // the profile's confirmed flag is true.
        return Book(
            bookId = bookId,
            title = J.name(o.opt("title")) ?: "",
            authorIds = J.strings(o, "authorIds"),
            role = J.str(profile, "role") ?: J.str(o, "role") ?: "",
            rank = J.int(profile, "rank") ?: J.int(o, "rank") ?: Int.MAX_VALUE,
            classLevel = J.str(profile, "classLevel") ?: J.str(o, "classLevel"),
            confirmed = (J.reviewStatus(profile) ?: J.str(profile, "status")) == "confirmed" ||
                J.bool(profile, "confirmed") == true,
            language = J.str(profile, "language") ?: J.str(o, "language") ?: "bn",
            editions = editions,
            rights = parseRights(rights),
        )
    }

    /**
     * Each run's array index is appended to the given pointer, so errors name the exact run. An
     * unknown or missing type ends at J.fail.
     */
    internal fun parseRuns(a: org.json.JSONArray?, where: String): List<Run> = J.objects(a).mapIndexed { i, r ->
        when (J.str(r, "type")) {
            "text" -> {
                // A missing style object leaves bold, italic and underline all false.
                val s = J.obj(r, "style")
                Run.Text(
                    J.str(r, "text") ?: J.fail("SCHEMA", "$where/$i/text"),
                    J.bool(s, "bold") ?: false,
                    J.bool(s, "italic") ?: false,
                    J.bool(s, "underline") ?: false,
                )
            }
            "break" -> Run.Break
            "math" -> Run.Math(
                J.str(r, "latex") ?: J.fail("SCHEMA", "$where/$i/latex"),
                J.bool(r, "display") ?: false,
            )
            else -> J.fail("SCHEMA", "$where/$i/type")
        }
    }

    /**
     * An array box must have exactly four entries (x, y, w, h), and otherwise it is null. An
     * object box always yields a Box: org.json's optDouble gives NaN for a missing key, so
     * {"x":1,"y":2} becomes a box with NaN width and height.
     */
    internal fun parseBox(v: Any?): Box? = when (v) {
        is org.json.JSONArray -> if (v.length() == 4)
            Box(v.optDouble(0).toFloat(), v.optDouble(1).toFloat(), v.optDouble(2).toFloat(), v.optDouble(3).toFloat())
        else null
        is org.json.JSONObject -> Box(
            v.optDouble("x").toFloat(), v.optDouble("y").toFloat(),
            v.optDouble("w").toFloat(), v.optDouble("h").toFloat(),
        )
        else -> null
    }

    /**
     * Runs are parsed once, feeding both the stored runs and SearchKey.textKey. The untouched line
     * object is also kept as JSON text.
     */
    internal fun parseLine(o: org.json.JSONObject, pageId: String, where: String): Line {
        val content = parseRuns(J.arr(o, "content"), "$where/content")
        // Boxes come as [x,y,w,h] or {x,y,w,h}; malformed ones are skipped.
        val boxes = J.arr(o, "boxes")?.let { a ->
            (0 until a.length()).mapNotNull { parseBox(a.opt(it)) }
        } ?: emptyList()
        // The line reference joins the page id passed in with the line's lineKey, so the same
        // lineKey on two pages gives two refs. A missing order becomes 0.
        return Line(
            ref = LineRef.of(pageId, J.reqStr(o, "lineKey", where)),
            unit = J.str(o, "unit") ?: "",
            runs = content,
            boxes = boxes,
            order = J.int(o, "order") ?: 0,
            textKey = SearchKey.textKey(content),
            json = o.toString(),
        )
    }

    // Returns null for a stub without a pageId.
    private fun parseStub(o: org.json.JSONObject): PageStub? = J.str(o, "pageId")?.let {
        // Every field except pageId falls back to an empty string, or to 0 for sequence.
        PageStub(
            pageId = it,
            bookId = J.str(o, "bookId") ?: "",
            editionId = J.str(o, "editionId") ?: "",
            bookChapterId = J.str(o, "bookChapterId") ?: "",
            sequence = J.int(o, "sequence") ?: 0,
            printedLabel = J.str(o, "printedLabel") ?: "",
        )
    }

    private fun parsePage(
        o: org.json.JSONObject, k: ChapterKey,
        scanAssets: Map<String, ContainsEntry>, where: String,
    ): Page {
        // Chapter-key fields fall back to the chapter's manifest key.
        val pageId = J.reqStr(o, "pageId", where)
        // A missing sequence becomes 0, and a missing printed label becomes an empty string.
        val stub = PageStub(
            pageId = pageId,
            bookId = J.str(o, "bookId") ?: k.bookId,
            editionId = J.str(o, "editionId") ?: k.editionId,
            bookChapterId = J.str(o, "bookChapterId") ?: k.bookChapterId,
            sequence = J.int(o, "sequence") ?: 0,
            printedLabel = J.str(o, "printedLabel") ?: "",
        )
        // A dangling assetId leaves the page without a scan instead of failing.
        val scan = J.obj(o, "scan")?.let { s ->
            val asset = J.str(s, "assetId")?.let { scanAssets[it] }
            // When the page and the asset both carry sha256, the page's own value wins. A missing
            // width or height becomes 0.
            if (asset == null) null
            else PageScan(asset.path, J.int(s, "width") ?: 0, J.int(s, "height") ?: 0,
                J.str(s, "sha256") ?: asset.sha256 ?: "")
        }
        // sortedBy is stable, so lines with equal order (including the default 0) keep their file
        // order.
        val sLines = J.objects(o, "lines")
            .mapIndexed { i, l -> parseLine(l, pageId, "$where/lines/$i") }
            .sortedBy { it.order }
        // A figure without a figureKey is dropped. A missing or malformed box becomes an all-zero
        // box, and an assetId that matches no asset leaves the path null.
        val sFigs = J.objects(o, "figures").mapNotNull { f ->
            J.str(f, "figureKey")?.let { kk ->
                PageFigure(kk, parseBox(f.opt("box")) ?: Box(0f, 0f, 0f, 0f),
                    J.str(f, "assetId")?.let { scanAssets[it]?.path },
                    J.strings(f, "captionLineKeys"))
            }
        }
        // revision defaults to 1 and lineKeyScheme to lineKey-1. Blocks are kept as JSON text,
        // which is "[]" when the page has none.
        return Page(stub, J.int(o, "revision") ?: 1,
            J.str(o, "lineKeyScheme") ?: "lineKey-1",
            scan, sLines,
            (J.arr(o, "blocks") ?: org.json.JSONArray()).toString(), sFigs)
    }

    /**
     * Only links whose role is primary count. A confirmed one is chosen first; otherwise the first
     * that is not rejected. For example, a proposed primary link to A followed by a confirmed one
     * to B gives B. If every primary link is rejected, or none exists, the result is null.
     */
    internal fun primaryTopic(links: List<org.json.JSONObject>): String? =
        (links.filter { J.str(it, "role") == "primary" }
            .let { c -> c.firstOrNull { J.str(it, "status") == "confirmed" }
                ?: c.firstOrNull { J.str(it, "status") != "rejected" } })
            ?.let { J.str(it, "topicId") }

    private fun parseItem(o: org.json.JSONObject, k: ChapterKey, where: String): Item {
        // Chapter-key fields fall back to the chapter's manifest key.
        val key = ChapterKey(
            bookId = J.str(o, "bookId") ?: k.bookId,
            editionId = J.str(o, "editionId") ?: k.editionId,
            bookChapterId = J.str(o, "bookChapterId") ?: k.bookChapterId,
        )
        // The item id is also the fallback conceptKey, so an item without one forms its own
        // concept.
        val itemId = J.reqStr(o, "itemId", where)
        // A missing kind becomes an empty string. The item is confirmed only when its review
        // status is confirmed.
        return Item(itemId, J.str(o, "kind") ?: "",
            J.refs(o, "lines"), key,
            conceptKey = J.str(o, "conceptKey") ?: itemId,
            primarySubtopic = primaryTopic(J.objects(o, "topicLinks")),
            confirmed = J.reviewStatus(o) == "confirmed")
    }

    // marks is a bare number or {value}; any other shape gives null.
    private fun marks(v: Any?): Int? = when (v) {
        is Number -> v.toInt()
        is org.json.JSONObject -> J.int(v, "value")
        else -> null
    }

    // Parses one answers-1.json entry; unconfirmed answers give null. Each part keeps
    // both its text and final runs.
    private fun parseAiAnswer(o: org.json.JSONObject, where: String): AiAnswer? {
        // The check runs before any other field is read, so an unconfirmed entry never reaches the
        // J.reqStr or parseRuns calls.
        if (J.reviewStatus(o) != "confirmed") return null
        val parts = J.objects(o, "parts").mapIndexed { i, p ->
            AiAnswerPart(
                J.str(p, "label") ?: "",
                parseRuns(J.arr(p, "text"), "$where/parts/$i/text"),
                parseRuns(J.arr(p, "final"), "$where/parts/$i/final"),
            )
        }
        // check defaults to agreed when absent. A missing label stays null.
        return AiAnswer(
            answerId = J.reqStr(o, "answerId", where),
            occurrenceId = J.reqStr(o, "occurrenceId", where),
            label = J.str(o, "label"),
            statements = J.objects(o, "statements").mapNotNull {
                // A statement without a label is dropped. A missing or non-true correct flag
                // counts as false.
                J.str(it, "label")?.let { lbl -> lbl to (J.bool(it, "correct") == true) }
            },
            text = parseRuns(J.arr(o, "text"), "$where/text"),
            parts = parts,
            doubt = parseRuns(J.arr(o, "doubt"), "$where/doubt"),
            basedOn = J.refs(o, "basedOn"),
            check = J.str(o, "check") ?: "agreed",
        )
    }

    // A source is confirmed by its own reviewStatus; without one, it is confirmed when its
    // occurrence is confirmed and parsing succeeded.
    internal fun parseSource(o: org.json.JSONObject, occurrenceConfirmed: Boolean, where: String): Source {
        // s and p are the session and parse sub-objects, and either may be absent.
        val s = J.obj(o, "session")
        val p = J.obj(o, "parse")
        // A missing parse status is stored as failed. For example, a source with no reviewStatus
        // whose occurrence is confirmed and whose parse status is parsed comes out confirmed. The
        // same source with reviewStatus pending is unconfirmed whatever its parse status.
        // fieldBasis maps each key to org.json's optString of it, which turns non-string values
        // into text.
        return Source(
            sourceId = J.str(o, "sourceId") ?: "",
            kind = J.str(o, "kind") ?: J.fail("SCHEMA", "$where/kind"),
            institutionId = J.str(o, "institutionId"),
            examId = J.str(o, "examId"),
            unitId = J.str(o, "unitId"),
            shift = J.str(o, "shift"),
            format = J.str(o, "format"), level = J.str(o, "level"),
            startYear = J.int(s, "startYear"),
            endYear = J.int(s, "endYear"),
            sortYear = J.int(o, "sortYear"),
            bookRefBookId = J.str(J.obj(o, "bookRef"), "bookId"),
            bookRefYear = J.int(J.obj(o, "bookRef"), "year"),
            examPaperId = J.str(o, "examPaperId"),
            raw = J.str(o, "raw") ?: "",
            rawSpan = J.obj(o, "rawSpan")?.let { J.str(it, "lineRef")?.let { r -> LineRef(r) } },
            parseStatus = J.str(p, "status") ?: "failed",
            fieldBasis = J.obj(p, "fieldBasis")?.let { b ->
                J.keys(b).associateWith { b.optString(it) }
            } ?: emptyMap(),
            confirmed = J.reviewStatus(o)
                ?.let { it == "confirmed" }
                ?: (occurrenceConfirmed && J.str(p, "status") == "parsed"),
        )
    }

    /**
     * The occurrence's confirmed flag is worked out first because every nested source needs it
     * when its own review status is absent.
     */
    internal fun parseOccurrence(o: org.json.JSONObject, where: String): Occurrence {
        val occReviewStatus = J.reviewStatus(o)
        val occConfirmed = occReviewStatus == "confirmed"
        // printedAnswer supplies the printed key label and its line reference, and both stay null
        // when it is absent.
        val pa = J.obj(o, "printedAnswer")
        // origin may be an object with originId or a bare id; a top-level originId is the fallback.
        val originId = when (val origin = o.opt("origin")) {
            is org.json.JSONObject -> J.str(origin, "originId")
            is String -> origin
            else -> null
        } ?: J.str(o, "originId")
        // bookId, occurrenceId, kind and canonicalQuestionId go through J.reqStr. editionId and
        // bookChapterId fall back to empty strings.
        return Occurrence(
            occurrenceId = J.reqStr(o, "occurrenceId", where),
            chapter = ChapterKey(J.reqStr(o, "bookId", where),
                J.str(o, "editionId") ?: "", J.str(o, "bookChapterId") ?: ""),
            kind = J.reqStr(o, "kind", where),
            subtype = J.str(o, "subtype"),
            originId = originId,
            groupId = J.str(o, "groupId"),
            number = J.str(o, "number"),
            stem = J.refs(o, "stem"),
            stimulus = J.refs(o, "stimulus"),
            options = J.objects(o, "options").map {
                // An option without a label gets an empty label.
                McqOption(J.str(it, "label") ?: "", J.refs(it, "lines"), J.str(it, "printedLabel"))
            },
            parts = J.objects(o, "parts").map {
                // A part's marks go through marks(), so a string or missing value gives null. Its
                // primary subtopic is chosen by primaryTopic from the part's own topic links.
                QPart(J.str(it, "label") ?: "", J.refs(it, "lines"), marks(it.opt("marks")),
                    primaryTopic(J.objects(it, "topicLinks")),
                    // Per-part answer and solution lines.
                    answer = J.refs(it, "answer"),
                    solution = J.refs(it, "solution"))
            },
            keyLabel = J.str(pa, "label"),
            keyLine = J.str(pa, "keyLine")?.let { LineRef(it) },
            // Occurrence-level solution lines; parts carry their own.
            solution = J.refs(o, "solution"),
            sourceLines = J.refs(o, "sourceLines"),
            sources = J.objects(o, "sources").mapIndexed { i, sr ->
                parseSource(sr, occConfirmed, "$where/sources/$i")
            },
            // An answeredBy link is confirmed only when its status is confirmed.
            answeredBy = J.objects(o, "answeredBy").mapNotNull { ab ->
                J.str(ab, "itemId")?.let {
                    // A link without an itemId is dropped, and part stays null when absent.
                    AnsweredBy(it, J.str(ab, "part"),
                        J.str(ab, "status") == "confirmed")
                }
            },
            canonicalQuestionId = J.reqStr(o, "canonicalQuestionId", where),
            confirmed = occConfirmed,
        ).also {
            // answer is set on the built object rather than through the constructor.
            it.answer = J.refs(o, "answer")
        }
    }

    // Canonical questions list their occurrences as ids, as objects with an occurrenceId,
    // or under occurrenceIds.
    internal fun parseBank(d: org.json.JSONObject): QuestionBank {
        // Occurrences are keyed by id through toMap, and canonical questions through associateBy.
        // In both cases a later duplicate id replaces an earlier one.
        val bank = QuestionBank(
            occurrences = J.objects(d, "occurrences").mapIndexed { i, oo ->
                val occ = parseOccurrence(oo, "paper-core/question-bank-1.json#/occurrences/$i")
                occ.occurrenceId to occ
            }.toMap(),
            canonical = J.objects(d, "canonicalQuestions").mapIndexed { i, cq ->
                val ids = J.arr(cq, "occurrences")?.let { a ->
                    (0 until a.length()).mapNotNull { idx ->
                        when (val v = a.opt(idx)) {
                            is String -> v
                            is org.json.JSONObject -> J.str(v, "occurrenceId")
                            else -> null
                        }
                    }
                } ?: J.strings(cq, "occurrenceIds")
                // agreement is read from the question's answer object and is "none" when absent. A
                // missing status counts as active.
                CanonicalQuestion(
                    canonicalQuestionId = J.reqStr(
                        cq, "canonicalQuestionId", "paper-core/question-bank-1.json#/canonicalQuestions/$i"
                    ),
                    occurrenceIds = ids,
                    agreement = J.str(J.obj(cq, "answer"), "agreement") ?: "none",
                    variantOf = J.str(cq, "variantOf"),
                    active = J.str(cq, "status").let { it == null || it == "active" },
                    replacedBy = J.strings(cq, "replacedBy"),
                )
            }.associateBy { it.canonicalQuestionId },
            groups = run {
                // The groups array is used when it exists, and mcqGroups is tried only when it
                // does not.
                val gArr = J.arr(d, "groups") ?: J.arr(d, "mcqGroups")
                J.objects(gArr).mapNotNull { g ->
                    J.str(g, "groupId")?.let {
                        // A group without a groupId is dropped. A missing canonicalGroupId falls
                        // back to the group's own id.
                        it to McqGroup(it, J.str(g, "canonicalGroupId") ?: it,
                            J.refs(g, "stimulus"),
                            J.strings(g, "occurrenceIds"))
                    }
                }.toMap()
            },
        )
        return bank
    }

    /**
     * A paper without a tuple object reads its exam fields from itself.
     */
    private fun parseExamPaper(o: org.json.JSONObject): ExamPaper {
        // Exam fields may sit under tuple or on the paper itself; completeness is a string or {value}.
        val tuple = J.obj(o, "tuple") ?: o
        val session = J.obj(tuple, "session")
        val completeness = when (val c = o.opt("completeness")) {
            is org.json.JSONObject -> J.str(c, "value")
            is String -> c
            else -> null
        }
        // A session with only startYear gives an endYear equal to it. Missing ids fall back to
        // empty strings and missing years to 0. completeness is "unknown" when absent or of
        // another shape.
        return ExamPaper(
            examPaperId = J.str(o, "examPaperId") ?: "",
            examId = J.str(tuple, "examId") ?: "",
            institutionId = J.str(tuple, "institutionId"),
            unitId = J.str(tuple, "unitId"),
            shift = J.str(tuple, "shift"),
            startYear = J.int(session, "startYear") ?: 0,
            endYear = J.int(session, "endYear") ?: J.int(session, "startYear") ?: 0,
            format = J.str(tuple, "format") ?: "",
            held = J.objects(o, "held").map { h ->
                HeldPart(J.str(h, "paperId") ?: "",
                    J.strings(h, "canonicalQuestionIds"),
                    J.strings(h, "numbersHeld"))
            },
            completeness = completeness ?: "unknown",
        )
    }

    private fun parseTopicPage(o: org.json.JSONObject): TopicPage {
        // Chapter scope comes from scope.books[].bookChapterIds.
        val scope = J.obj(o, "scope")
        // Each scope book contributes one ChapterKey per listed bookChapterId.
        val scopeBooks = J.objects(scope, "books")
        val realChapters = scopeBooks.flatMap { b ->
            val bid = J.str(b, "bookId") ?: return@flatMap emptyList()
            val edId = J.str(b, "editionId") ?: ""
            J.strings(b, "bookChapterIds").map { ChapterKey(bid, edId, it) }
        }
        return TopicPage(
            topicId = J.str(o, "topicId") ?: "",
            books = realChapters,
            unmappedItems = J.int(scope, "unmappedItems") ?: 0,
            unreviewedItems = J.int(scope, "unreviewedItems") ?: 0,
            sections = J.objects(o, "sections").map { s ->
                val kind = J.firstStr(s, "subtopicId", "topicId", "sectionId", "kind", "title") ?: ""
                kind to J.objects(s, "entries").map { e ->
                    val primaryObj = e.opt("primary")
                    // primary may be a bare item id or an object with itemId. Any other shape
                    // gives an empty string.
                    val primaryId = when (primaryObj) {
                        is String -> primaryObj
                        is org.json.JSONObject -> J.str(primaryObj, "itemId")
                        else -> null
                    } ?: ""
                    // alsoIn accepts the same two shapes per element and drops anything else.
                    val alsoIn = (J.arr(e, "alsoIn")?.let { a ->
                        (0 until a.length()).mapNotNull { idx ->
                            when (val v = a.opt(idx)) {
                                is String -> v
                                is org.json.JSONObject -> J.str(v, "itemId")
                                else -> null
                            }
                        }
                    } ?: emptyList())
                    // A missing conceptKey becomes an empty string, and onlyInBook defaults to
                    // false.
                    TopicEntry(
                        conceptKey = J.str(e, "conceptKey") ?: "",
                        primary = primaryId,
                        alsoIn = alsoIn,
                        onlyInBook = J.bool(e, "onlyInBook") ?: false,
                    )
                }
            },
            // questions holds canonical question ids or {canonicalQuestionId, part} objects.
            questions = (J.arr(o, "questions")?.let { a ->
                (0 until a.length()).mapNotNull { idx ->
                    when (val v = a.opt(idx)) {
                        is String -> v to null
                        is org.json.JSONObject -> J.str(v, "canonicalQuestionId")
                            ?.let { it to J.str(v, "part") }
                        else -> null
                    }
                }
            } ?: emptyList()),
        )
    }

    /**
     * Loaded owns the per-release state: the document cache and every lazy model. Most properties
     * are built at most once, and checkModels calls the private builders again.
     */
    class Loaded(val files: PaperFiles, val release: ReleaseDoc) {
        /**
         * Kotlin's getOrPut treats a stored null as absent, so a document that could not be read
         * or parsed is attempted again on every later request.
         */
        private val docCache = HashMap<String, org.json.JSONObject?>()

        /**
         * Both overloads share the cache keyed by path, so reaching a document through its entry
         * or through the same path string reads it only once.
         */
        fun doc(e: ContainsEntry?): org.json.JSONObject? = e?.let { entry ->
            docCache.getOrPut(entry.path) { files.read(entry.path)?.let { b -> J.obj(b, entry.path) } }
        }

        fun doc(path: String): org.json.JSONObject? =
            docCache.getOrPut(path) { files.read(path)?.let { b -> J.obj(b, path) } }

        /**
         * When the release lists the product but its document is unavailable, the same path is
         * tried again, which comes back through the same cache key. An unlisted product falls back
         * to paper-core/<product>.json. If both give nothing, J.fail is called with PART_MISSING
         * and that path.
         */
        fun required(product: String): Pair<ContainsEntry?, org.json.JSONObject> {
            val e = release.core(product)
            return e to (doc(e) ?: doc(e?.path ?: "paper-core/$product.json")
                ?: J.fail("PART_MISSING", e?.path ?: "paper-core/$product.json"))
        }

        /**
         * Unlike required, an unlisted product gets no default path and simply yields a null
         * document.
         */
        fun optional(product: String): Pair<ContainsEntry?, org.json.JSONObject?> {
            val e = release.core(product)
            return e to doc(e)
        }

        /**
         * The four required documents are looked up only when first touched, so a missing one
         * surfaces at that point, not when Loaded is created.
         */
        val topicMapDoc by lazy { required("topic-map-1").second }
        val vocabDoc by lazy { required("vocab-1").second }
        val bookDoc by lazy { required("book-1").second }
        val bankDoc by lazy { required("question-bank-1").second }
        val examPaperDoc by lazy { optional("exam-paper-1").second }
        val topicIndexDoc by lazy { optional("topic-index-1").second }
        val stubsDoc by lazy { optional("page-stubs-1").second }

        // Release entries grouped by their chapter; entries without a chapter belong to no group.
        val chapterEntries: Map<ChapterKey, List<ContainsEntry>> by lazy {
            // LinkedHashMap keeps the release's entry order for chapters and for the entries
            // inside each group.
            val grouped = LinkedHashMap<ChapterKey, MutableList<ContainsEntry>>()
            for (entry in release.entries) {
                // The continue inside the getOrPut key skips an entry whose chapter is null before
                // any group is created.
                grouped.getOrPut(entry.chapter ?: continue) { mutableListOf() }.add(entry)
            }
            grouped
        }

        /**
         * A chapter counts as installed only if its content document resolves. This reads and
         * caches each chapter's content document.
         */
        val installedChapters: Set<ChapterKey> by lazy {
            chapterEntries.keys.filter { chapterContent(it) != null }.toSet()
        }

        /**
         * Only installed chapters whose practice document resolves are kept, each paired with its
         * entry for error pointers.
         */
        val practiceDocs: List<Triple<ChapterKey, ContainsEntry, org.json.JSONObject>> by lazy {
            installedChapters.mapNotNull { key ->
                chapterPractice(key)?.let { (entry, doc) -> Triple(key, entry, doc) }
            }
        }

        val topicMap by lazy { parseTopicMap(topicMapDoc) }

        val vocab by lazy {
            Vocab(
                // version may be a number or a string.
                version = when (val v = vocabDoc.opt("version")) {
                    // org.json's opt gives null for a missing key, which becomes an empty version.
                    // A numeric version passes through toLong, so 3.0 becomes "3", and any other
                    // value keeps its string form.
                    null -> ""
                    is Number -> v.toLong().toString()
                    else -> v.toString()
                },
                json = vocabDoc.toString(),
            )
        }

        /**
         * Books are keyed by bookId, and a later duplicate replaces an earlier one.
         */
        val books: Map<String, Book> by lazy {
            // Release-level rights keyed by bookId, used when a book carries none.
            val rightsMap = J.obj(release.json, "rights")
            J.objects(bookDoc, "books")
                .mapIndexed { i, b -> parseBook(b, "paper-core/book-1.json#/books/$i", rightsMap) }
                .associateBy { it.bookId }
        }

        val pages: Map<String, Page> by lazy { buildPages() }

        // Lines from paper-lines and concept-lines files; each line names its own pageId.
        val partLines: Map<LineRef, Line> by lazy { buildPartLines() }

        // Pages come through a function so checkModels can pass freshly built ones.
        val stubs: Map<String, PageStub> by lazy { buildStubs { pages } }

        /**
         * Items come only from installed chapters that also have a knowledge document.
         */
        val items: Map<String, Item> by lazy { buildItems() }

        /**
         * A release entry matching both part and bookId wins. Otherwise the conventional path is
         * used, for example paper-lines/b1.json for part paper-lines and book b1.
         */
        fun linesPath(part: String, bookId: String): String =
            release.entries.firstOrNull { it.part == part && it.bookId == bookId }?.path ?: "$part/$bookId.json"

        fun linesDoc(part: String, bookId: String): org.json.JSONObject? = doc(linesPath(part, bookId))

        /**
         * Pages are collected in installed-chapter order. A later page with the same pageId
         * replaces an earlier one.
         */
        private fun buildPages(): Map<String, Page> {
            val out = LinkedHashMap<String, Page>()
            for (k in installedChapters) {
                // The non-null assertion relies on installedChapters holding only chapters whose
                // content document resolved, which is then served from the cache.
                val (contentEntry, contentDoc) = chapterContent(k)!!
                val group = chapterEntries[k] ?: emptyList()
                // Asset entries are keyed by file name without its extension, so an entry named
                // p12.webp answers to assetId p12 in scans and figures.
                val assets = group.filter { it.path.contains("/assets/") }
                    .associateBy { it.fileName.substringBeforeLast('.') }
                J.objects(contentDoc, "pages").forEachIndexed { i, p ->
                    val page = parsePage(p, k, assets, "${contentEntry.path}#/pages/$i")
                    out[page.stub.pageId] = page
                }
            }
            return out
        }

        /**
         * Only books listed in book-1.json are searched, so lines for any other book are never
         * loaded.
         */
        private fun buildPartLines(): Map<LineRef, Line> {
            val out = LinkedHashMap<LineRef, Line>()
            val byBook = books.keys
            for (bid in byBook) {
                // paper-lines is read before concept-lines, and with putIfAbsent the first line
                // seen for a reference is kept.
                for (part in listOf("paper-lines", "concept-lines")) {
                    val d = linesDoc(part, bid) ?: continue
                    J.objects(d, "lines").forEachIndexed { i, l ->
                        val w = "${linesPath(part, bid)}#/lines/$i"
                        // Each line names its own page, and a line without one goes to J.reqStr
                        // with its pointer.
                        val pageId = J.reqStr(l, "pageId", w)
                        val line = parseLine(l, pageId, w)
                        out.putIfAbsent(line.ref, line)
                    }
                }
            }
            return out
        }

        /**
         * Sources are merged in priority order (the stubs document, then the release's pageStubs,
         * then content pages), and putIfAbsent keeps the first stub for each pageId.
         */
        private fun buildStubs(pages: () -> Map<String, Page>): Map<String, PageStub> {
            val out = LinkedHashMap<String, PageStub>()
            for (p in J.objects(stubsDoc, "stubs")) {
                parseStub(p)?.let { out.putIfAbsent(it.pageId, it) }
            }
            // Stubs listed on the release itself.
            for (p in J.objects(release.json, "pageStubs")) {
                parseStub(p)?.let { out.putIfAbsent(it.pageId, it) }
            }
            // Content pages fill in stubs the index lacks.
            pages().values.forEach { out.putIfAbsent(it.stub.pageId, it.stub) }
            return out
        }

        /**
         * Chapters without a knowledge document are skipped. A later item with the same itemId
         * replaces an earlier one.
         */
        private fun buildItems(): Map<String, Item> {
            val out = LinkedHashMap<String, Item>()
            for (k in installedChapters) {
                val (knowledgeEntry, knowledgeDoc) = chapterKnowledge(k) ?: continue
                J.objects(knowledgeDoc, "items").forEachIndexed { i, i2 ->
                    val item = parseItem(i2, k, "${knowledgeEntry.path}#/items/$i")
                    out[item.itemId] = item
                }
            }
            return out
        }

        val aiAnswers: Map<String, AiAnswer> by lazy {
            val out = LinkedHashMap<String, AiAnswer>()
            installedChapters.forEach { key ->
                val (entry, doc) = chapterAnswers(key) ?: return@forEach
                // answers-1 entries come first; practice-1 only fills occurrences still missing.
                J.objects(doc, "answers").forEachIndexed { i, a ->
                    parseAiAnswer(a, "${entry.path}#/answers/$i")
                        ?.let { out.putIfAbsent(it.occurrenceId, it) }
                }
            }
            // practice answers only fill occurrence ids that answers-1 did not supply, and within
            // practice the first answer per occurrence wins.
            for ((_, entry, doc) in practiceDocs) {
                // parseRuns is passed in so practice answers build their runs with the same rules
                // and pointers as answers-1.
                for (answer in PracticeMerge.answers(doc, "${entry.path}#", PaperParser::parseRuns)) {
                    out.putIfAbsent(answer.occurrenceId, answer)
                }
            }
            out
        }

        val bank: QuestionBank by lazy {
            // Practice docs are merged into the bank document before it is parsed.
            PaperParser.parseBank(PracticeMerge.merge(bankDoc, practiceDocs.map { (k, _, doc) -> k to doc }))
        }

        /**
         * When the optional document is absent, the property is null rather than an empty list,
         * unlike topicIndex, which becomes an empty map.
         */
        val examPapers: List<ExamPaper>? by lazy {
            examPaperDoc?.let { doc ->
                firstObjects(doc, "examPapers", "papers").map(PaperParser::parseExamPaper)
            }
        }

        val topicIndex: Map<String, TopicPage> by lazy {
            // Topic pages are keyed by topicId, so pages lacking one all share the empty key and
            // the last one wins.
            topicIndexDoc?.let { doc ->
                firstObjects(doc, "pages", "topics", "topicPages").map(PaperParser::parseTopicPage).associateBy { it.topicId }
            } ?: emptyMap()
        }

        val openIssues: List<OpenIssue> by lazy {
            J.objects(release.json, "openIssues").map {
                // ref may be a string, or an array whose strings are joined with commas, such as
                // "a,b". Any other shape becomes an empty string.
                val ref = it.opt("ref")
                OpenIssue(J.str(it, "code") ?: "",
                    when (ref) { is String -> ref; is org.json.JSONArray -> J.strings(ref).joinToString(","); else -> "" },
                    J.str(it, "note"))
            }
        }

        /**
         * An explicit check without a result counts as failed. Checks without a bookId are
         * dropped.
         */
        val answerKeys: List<AnswerKeyCheck> by lazy {
            val checks = J.obj(release.json, "checks")
            val out = J.objects(checks, "answerKeys").mapNotNull {
                J.str(it, "bookId")?.let { b ->
                    AnswerKeyCheck(
                        ChapterKey(b, J.str(it, "editionId") ?: "", J.str(it, "bookChapterId") ?: ""),
                        J.str(it, "result") ?: "failed",
                    )
                }
            }.toMutableList()
            // With a valid gate, every known chapter without an explicit check counts as passed.
            val gate = J.obj(checks, "answerKeysGate")
            // For example, with a valid gate, an explicit failed check for chapter A and no check
            // for chapter B, A stays failed and B is added as passed with viaGate set.
            if (gateValid(gate)) {
                val checked = out.mapTo(HashSet()) { it.chapter }
                val all = LinkedHashSet<ChapterKey>()
                // Every chapter of every edition of every parsed book is a candidate.
                books.forEach { (bid, book) -> book.editions.forEach { e -> e.chapters.forEach {
                    all += ChapterKey(bid, e.editionId, it.bookChapterId) } } }
                // Chapters from release entries may be missing from book-1.json.
                all.addAll(chapterEntries.keys)
                for (k in all) if (k !in checked)
                    out += AnswerKeyCheck(k, "passed", viaGate = true)
            }
            out
        }

        // Parses every model once so that schema errors surface; the results are discarded.
        fun checkModels() {
            PaperParser.parseBank(PracticeMerge.merge(bankDoc, installedChapters.mapNotNull { key ->
                practiceEntry(key)?.let { p -> files.read(p.path)?.let { key to J.obj(it, p.path) } }
            }))
            examPapers
            topicIndex
            buildStubs { buildPages() }
            buildPartLines()
            buildItems()
        }

        /**
         * An entry named practice-1.json is preferred. Otherwise an entry whose product is
         * practice-1 and whose path is not under an assets folder is used.
         */
        fun practiceEntry(k: ChapterKey): ContainsEntry? = chapterEntries[k]?.firstOrNull { it.fileName == "practice-1.json" }
            ?: chapterEntries[k]?.firstOrNull { it.product == "practice-1" && !it.path.contains("/assets/") }

        /**
         * The entry is chosen the same way as for practice, using book-content-1. An entry whose
         * document cannot be read gives null, which also keeps the chapter out of
         * installedChapters.
         */
        fun chapterContent(k: ChapterKey): Pair<ContainsEntry, org.json.JSONObject>? {
            val group = chapterEntries[k] ?: return null
            val entry = group.firstOrNull { it.fileName == "book-content-1.json" }
                ?: group.firstOrNull { it.product == "book-content-1" && !it.path.contains("/assets/") }
                ?: return null
            return doc(entry)?.let { entry to it }
        }

        /**
         * Same lookup as chapterContent, for knowledge-1.
         */
        fun chapterKnowledge(k: ChapterKey): Pair<ContainsEntry, org.json.JSONObject>? {
            val group = chapterEntries[k] ?: return null
            val entry = group.firstOrNull { it.fileName == "knowledge-1.json" }
                ?: group.firstOrNull { it.product == "knowledge-1" && !it.path.contains("/assets/") }
                ?: return null
            return doc(entry)?.let { entry to it }
        }

        /**
         * Same lookup as chapterContent, for answers-1.
         */
        fun chapterAnswers(k: ChapterKey): Pair<ContainsEntry, org.json.JSONObject>? {
            val group = chapterEntries[k] ?: return null
            val entry = group.firstOrNull { it.fileName == "answers-1.json" }
                ?: group.firstOrNull { it.product == "answers-1" && !it.path.contains("/assets/") }
                ?: return null
            return doc(entry)?.let { entry to it }
        }

        /**
         * Unlike the three functions above, this relies on practiceEntry for the entry choice.
         */
        fun chapterPractice(k: ChapterKey): Pair<ContainsEntry, org.json.JSONObject>? =
            practiceEntry(k)?.let { entry -> doc(entry)?.let { entry to it } }

        /**
         * Touching the lazy properties here triggers the whole build chain, and any schema error
         * raised on the way escapes from paper().
         */
        fun paper(): PaperData {
            val contentPages = pages
            val paperLines = HashMap<LineRef, Line>()
            // Content-page lines take precedence: the first line per reference is kept, and
            // practice lines below only fill gaps.
            contentPages.values.forEach { page -> page.lines.forEach { line ->
                paperLines.putIfAbsent(line.ref, line)
            } }
            val practiceStubs = LinkedHashMap<String, PageStub>()
            for ((key, entry, doc) in practiceDocs) {
                // Practice documents without lines are skipped, according to PracticeMerge.lines.
                val (pageId, lines) = PracticeMerge.lines(doc) ?: continue
                lines.forEachIndexed { idx, l ->
                    parseLine(l, pageId, "${entry.path}#/lines/$idx")
                        .also { paperLines.putIfAbsent(it.ref, it) }
                }
                // Practice pages get a large synthetic sequence.
                practiceStubs.putIfAbsent(pageId, PageStub(pageId, key.bookId, key.editionId, key.bookChapterId, 1_000_000, ""))
            }
            // partLines is consulted only after the paper lines, so a reference present in both
            // resolves to the content or practice line.
            val partLineMap = partLines
            // Practice stubs are added only for page ids that no other source already covers, and
            // the base stubs map is copied rather than changed.
            val effectiveStubs = if (practiceStubs.isEmpty()) stubs else {
                val s = LinkedHashMap(stubs)
                for ((id, stub) in practiceStubs) s.putIfAbsent(id, stub)
                s
            }
            // The line source closes over these maps, so later lookups reach the lines and stubs
            // gathered during this call.
            val source = object : LineSource {
                override fun line(ref: LineRef): Line? = paperLines[ref] ?: partLineMap[ref]
                override fun page(pageId: String): Page? = contentPages[pageId]
                override fun stub(pageId: String): PageStub? = effectiveStubs[pageId]
            }
            val intended = J.str(release.json, "intendedUntil")
            // corePins keeps only paper-core entries that carry a sha256, and lowercases the hash.
            // aiAnswers is attached after construction together with the pins.
            return PaperData(release.releaseId, release.channel, release.requires,
                topicMap, vocab, books, bank, examPapers, topicIndex, effectiveStubs, items, source, openIssues, answerKeys, intended)
                .also { p ->
                    p.corePins = release.entries.filter { it.part == "paper-core" && it.sha256 != null }
                        .map { ProductPin(it.product, it.version, it.sha256!!.lowercase()) }
                    p.aiAnswers = aiAnswers
                }
        }
    }
}

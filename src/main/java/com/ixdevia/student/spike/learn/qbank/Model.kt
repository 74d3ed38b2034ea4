/*
 * Builds read-only indexes over a raw paper in one constructor pass: vocabulary maps keyed by id,
 * a topic tree with preorder positions, book, edition and chapter lookups, answer-key results, and
 * one Occ per bank occurrence. Occurrences are then grouped under their canonical question id,
 * with a default record for any id the bank does not describe. Questions are then flagged as
 * variants and tagged with canonical group ids. The result is filtered down to the active list.
 * Every field is assigned once in init, and keyPassed later reads the stored key checks and gate.
 * The policy value "preview" makes review status irrelevant for visibility.
 */
package com.ixdevia.student.spike.learn.qbank

import com.ixdevia.student.spike.learn.bookdata.PaperData
import org.json.JSONArray
import org.json.JSONObject

/**
 * Read-only index over a paper: curriculum vocabulary, topic map, books, answer-key checks and
 * the question bank, folded into the active canonical questions.
 */
internal class Model(raw: RawPaper, paper: PaperData, policy: String) {

    // -- Curriculum vocabulary, keyed by its stable id --
    val institutions: LinkedHashMap<String, JSONObject>
    val units: LinkedHashMap<String, JSONObject>
    val exams: LinkedHashMap<String, JSONObject>
    val families: LinkedHashMap<String, JSONObject>
    val categories: LinkedHashMap<String, JSONObject>
    val authors: LinkedHashMap<String, JSONObject>
    val originKinds: LinkedHashMap<String, JSONObject>
    val subtypes: Set<String>
    val formats: Set<String>

    // -- Topic map --
    /** topicId -> node doc (`parentId` null for top-level). */
    val nodes: LinkedHashMap<String, JSONObject>
    /** topicId -> its position in the full-tree preorder. */
    val nodeOrder: HashMap<String, Int>
    /** parentId -> children, sorted by `order`, then by id. */
    val children: HashMap<String?, MutableList<Pair<String, JSONObject>>>

    // -- Books & edition/key-check indices --
    val books: LinkedHashMap<String, BookM>
    /**
     * Edition id to its status, defaulting to "current" when the status is falsy. Edition ids
     * share one map across all books, so a repeated id keeps the last book's status.
     */
    private val editionStatus: LinkedHashMap<String, String>
    val chapters: LinkedHashMap<String /* bookChapterId */, String /* bookId */>

    // -- Sidecar surface --
    val items: Map<String, JSONObject>
    val installedChapters: Set<String>

    // -- Bank indices --
    val occurrences: LinkedHashMap<String, Occ>
    /**
     * Canonical group id to its member canonical question ids. When several groups resolve to the
     * same id, the first group's list is kept.
     */
    val groupMembers: LinkedHashMap<String /* canonicalGroupId */, List<String>>
    private val keyChecks: HashMap<String /* bookId/edition/chapter */, String /* result */>
    /**
     * True only when every condition on the answerKeysGate check holds. It is the fallback that
     * keyPassed uses when no per-chapter result decides.
     */
    private val gateValid: Boolean

    // -- The fold (built once) --
    val active: List<Cq>
    val activeById: Map<String, Cq>
    private val vocab: JSONObject

    /**
     * Live view of the editionStatus keys, in first-seen order.
     */
    val editions: Set<String> get() = editionStatus.keys

    /**
     * Keys each object by the string form of the field, skipping objects that lack it. A repeated
     * id replaces the earlier object but keeps its original position, because re-putting a key
     * does not change LinkedHashMap order.
     */
    private fun byId(list: List<JSONObject>, key: String): LinkedHashMap<String, JSONObject> {
        val m = LinkedHashMap<String, JSONObject>()
        for (o in list) { val id = QJson.v(o, key) ?: continue; m[QJson.jsString(id)] = o }
        return m
    }

    init {
        vocab = raw.vocab
        institutions = byId(QJson.objects(vocab, "institutions"), "institutionId")
        units = byId(QJson.objects(vocab, "units"), "unitId")
        exams = byId(QJson.objects(vocab, "exams"), "examId")
        families = byId(QJson.objects(vocab, "examFamilies"), "familyId")
        categories = byId(QJson.objects(vocab, "categories"), "categoryId")
        authors = byId(QJson.objects(vocab, "authors"), "authorId")
        originKinds = byId(QJson.objects(vocab, "originKinds"), "originId")
        subtypes = QJson.objects(vocab, "mcqSubtypes").mapNotNull { QJson.str(it, "subtypeId") }.toSet()
        // A truthy formatId, else id, or a bare string entry.
        formats = QJson.arr(vocab, "examFormats").mapNotNull { e ->
            when (e) {
                is String -> e
                is JSONObject -> (QJson.v(e, "formatId")?.takeIf { QJson.truthy(it) } ?: QJson.v(e, "id")) as? String
                else -> null
            }
        }.toSet()
        items = raw.items
        installedChapters = raw.installedChapters

        // -- Topic map & preorder --
        val nodes = LinkedHashMap<String, JSONObject>()
        val nodeOrder = HashMap<String, Int>()
        val children = HashMap<String?, MutableList<Pair<String, JSONObject>>>()
        // A node without topicId is stored as "undefined", so later such nodes overwrite it in
        // nodes. A missing or falsy parentId files the node under the null key, which marks it as
        // a root.
        for (n in QJson.objects(raw.topicMap, "nodes")) {
            val id = QJson.v(n, "topicId")?.let { QJson.jsString(it) } ?: "undefined"
            nodes[id] = n
            val parent = QJson.v(n, "parentId")?.let { if (QJson.truthy(it)) QJson.jsString(it) else null }
            children.getOrPut(parent) { ArrayList() }.add(id to n)
        }
        // A missing order counts as 0.0, so such siblings tie and are then ranked by id.
        val nodeOrderOf = { n: JSONObject -> QJson.v(n, "order")?.let { QJson.jsNumber(it) } ?: 0.0 }
        val ascOrder = Comparator<Pair<String, JSONObject>> { a, b ->
            val d = nodeOrderOf(a.second) - nodeOrderOf(b.second)
            // Ties, and a NaN difference from a non-numeric order, fall back to the id comparison.
            // For example, orders 2 and 1 give d = 1, so the node with order 1 sorts first.
            when { d.isNaN() -> QFold.cmp(a.first, b.first); d == 0.0 -> QFold.cmp(a.first, b.first)
                d > 0 -> 1; else -> -1 }
        }
        for (list in children.values) list.sortWith(ascOrder)
        // The preorder counter is shared across the whole recursive walk. Roots are visited in
        // sorted order, and each parent is numbered before its children: root A with children B
        // and C, then root D, gives A=0, B=1, C=2, D=3. Nodes whose parent chain never reaches a
        // root get no nodeOrder entry.
        var seq = 0
        fun dfs(id: String?) {
            children[id]?.forEach { (cid, _) ->
                nodeOrder[cid] = seq++; dfs(cid)
            }
        }
        dfs(null)
        this.nodes = nodes; this.nodeOrder = nodeOrder; this.children = children

        // -- Books & edition status --
        val books = LinkedHashMap<String, BookM>()
        val editionStatus = LinkedHashMap<String, String>()
        val chapters = LinkedHashMap<String, String>()
        val rights = QJson.v(raw.release, "rights")
        // With no book document, the loop below sees no books, and the edition and chapter maps
        // stay empty.
        val bookList = raw.bookDoc?.let { RawPaper.firstList(it, "books") } ?: emptyList()
        for (b in bookList) {
            val id = QJson.v(b, "bookId")?.let { QJson.jsString(it) } ?: continue
            val profile = QJson.obj(b, "profile")
            // A profile without a rank gets positive infinity rather than 0, which keeps it apart
            // from any real rank.
            val rank = QJson.v(profile, "rank")?.let { QJson.jsNumber(it) } ?: Double.POSITIVE_INFINITY
            val inline = QJson.v(b, "rights")?.takeIf { QJson.truthy(it) } as? JSONObject
            // A truthy rights object on the book itself wins. Otherwise rightsFor looks the book
            // up in the release-level rights.
            val source = inline ?: rightsFor(rights, id)
            books[id] = BookM(bookId = id, authorIds = QJson.strings(b, "authorIds"),
                role = QJson.str(profile, "role"),
                rank = rank, language = QJson.v(profile, "language"),
                rights = RightsM.of(source))
            for (edition in QJson.objects(b, "editions")) {
                val eid = QJson.v(edition, "editionId")?.let { QJson.jsString(it) } ?: "undefined"
                // Only a truthy status is kept. An absent or empty status becomes "current", which
                // is not "superseded", so occurrences of that edition stay current.
                editionStatus[eid] = QJson.v(edition, "status")?.takeIf { QJson.truthy(it) }
                    ?.let { QJson.jsString(it) } ?: "current"
                for (ch in QJson.objects(edition, "chapters")) {
                    val cid = QJson.v(ch, "bookChapterId")?.let { QJson.jsString(it) } ?: "undefined"
                    // Maps each chapter id to its owning book. A chapter id listed under two books
                    // ends up with the last one.
                    chapters[cid] = id
                }
            }
        }
        this.books = books; this.editionStatus = editionStatus; this.chapters = chapters

        // -- Answer-key checks + the global gate --
        val checksObj = QJson.obj(raw.release, "checks")
        val ak = QJson.obj(checksObj, "answerKeysGate")
        // The gate holds only if result is exactly "passed", scope is exactly
        // "all-included-books", and by, at and evidenceRef are all truthy. Any missing piece
        // leaves it false.
        gateValid = ak != null && QJson.v(ak, "result") == "passed"
            && QJson.v(ak, "scope") == "all-included-books"
            && QJson.truthy(QJson.v(ak, "by")) && QJson.truthy(QJson.v(ak, "at"))
            && QJson.truthy(QJson.v(ak, "evidenceRef"))
        val keyChecks = HashMap<String, String>()
        for (c in QJson.objects(checksObj, "answerKeys")) {
            // Missing fields become "undefined", matching keyPassed's fallback for null arguments.
            // For example, {bookId:"b1", bookChapterId:"c3"} is stored under "b1/undefined/c3".
            keyChecks[k(c, "bookId") + "/" + k(c, "editionId") + "/" + k(c, "bookChapterId")] =
                QJson.v(c, "result")?.let { QJson.jsString(it) } ?: "undefined"
        }
        this.keyChecks = keyChecks

        // -- Bank indices --
        val bank = raw.bank()
        val bankGroups = QJson.objects(bank, "groups")
        // A non-empty groups list is used as is. If the groups key is present but yields no
        // objects, there are no groups at all. Only when the key is absent does mcqGroups apply.
        val groups = if (bankGroups.isNotEmpty()) bankGroups
            else if (QJson.v(bank, "groups") != null) emptyList()
            else QJson.objects(bank, "mcqGroups")
        val groupById = byId(groups, "groupId")
        val canonicalById = byId(QJson.objects(bank, "canonicalGroups"), "canonicalGroupId")
        val occurrences = LinkedHashMap<String, Occ>()
        for (o in QJson.objects(bank, "occurrences")) {
            // The group is used only when the groupId is truthy and names a known group; otherwise
            // group stays null and contributes no lines.
            val group = QJson.v(o, "groupId")?.takeIf { QJson.truthy(it) }?.let { QJson.jsString(it) }
                ?.let { groupById[it] }
            val edition = QJson.v(o, "editionId")?.let { QJson.jsString(it) }
            val bookId = QJson.v(o, "bookId")?.let { QJson.jsString(it) } ?: "undefined"
            val book = books[bookId]
            val origin = QJson.v(o, "origin") as? JSONObject
            val originKind = QJson.v(origin, "originId")?.let { QJson.jsString(it) }
                ?.let { originKinds[it] }

            // Ordered, de-duplicated string line refs from stem, stimulus, options, part lines,
            // answers, solutions and final-answer refs, the printed key line, the solution,
            // sourceLines and the group stimulus. Non-string entries are dropped by strs.
            val bodyLines = LinkedHashSet<String>()
            fun push(x: Any?) { strs(x).forEach { bodyLines.add(it) } }
            push(QJson.v(o, "stem")); push(QJson.v(o, "stimulus"))
            for (opt in QJson.objects(o, "options")) push(QJson.v(opt, "lines"))
            for (part in QJson.objects(o, "parts")) {
                push(QJson.v(part, "lines")); push(QJson.v(part, "answer")); push(QJson.v(part, "solution"))
                QJson.obj(part, "finalAnswer")?.let { push(QJson.v(it, "lineRef")) }
            }
            QJson.obj(o, "printedAnswer")?.let { push(QJson.v(it, "keyLine")) }
            push(QJson.v(o, "solution")); push(QJson.v(o, "sourceLines"))
            if (group != null) push(QJson.v(group, "stimulus"))

            // Unlike bodyLines, this list keeps duplicates and holds only display lines: group
            // stimulus first, then stimulus, stem, option lines and part lines, with no answers or
            // solutions.
            val rights = ArrayList<String>()
            if (group != null) rights.addAll(strs(QJson.v(group, "stimulus")))
            rights.addAll(strs(QJson.v(o, "stimulus"))); rights.addAll(strs(QJson.v(o, "stem")))
            for (opt in QJson.objects(o, "options")) rights.addAll(strs(QJson.v(opt, "lines")))
            for (part in QJson.objects(o, "parts")) rights.addAll(strs(QJson.v(part, "lines")))

            val stemPages = QJson.arr(o, "stem") + QJson.arr(o, "stimulus")
            val refPages = stemPages + (group?.let { QJson.arr(it, "stimulus") } ?: emptyList<Any?>())
            // Pages come from the stem, the stimulus and the group stimulus, each cut at '#' and
            // de-duplicated in order. For example, "p12#3" and "p12#7" yield the single page
            // "p12".
            val pages = refPages.map { pageOf(it) }.distinct()

            val confirmed = isConfirmed(QJson.v(o, "review"))
            val partsArr = QJson.objects(o, "parts")
            val mcq = QJson.truthy(QJson.v(o, "printedAnswer"))
            val anySolution = QJson.arr(o, "solution").isNotEmpty()
            // The past-paper flag requires a known origin kind whose countsAsPastPaper is the
            // literal true. The edition flag is false only when the named edition's status is
            // "superseded", so an unknown edition counts as not superseded. An answeredBy entry
            // counts as confirmed when it has no status key or its status equals "confirmed".
            val occ = Occ(
                QJson.v(o, "occurrenceId")?.let { QJson.jsString(it) } ?: "undefined",
                QJson.v(o, "canonicalQuestionId")?.let { QJson.jsString(it) } ?: "undefined",
                bookId,
                edition, QJson.v(o, "bookChapterId")?.let { QJson.jsString(it) },
                QJson.v(o, "kind")?.let { QJson.jsString(it) },
                QJson.v(o, "subtype")?.let { QJson.jsString(it) },
                QJson.v(origin, "originId")?.let { QJson.jsString(it) },
                originKind != null && QJson.v(originKind, "countsAsPastPaper") == true,
                confirmed, reviewOk(policy, QJson.v(o, "review")),
                bookOrderKey(o), edition == null
                    || editionStatus[edition] != "superseded",
                book,
                QJson.arr(o, "parts").map { p ->
                    val pr = p as? JSONObject
                    PartM(QJson.v(pr, "label") as? String, Link.list(pr?.let { QJson.v(it, "topicLinks") }))
                },
                bodyLines.toList(), rights,
                Link.list(QJson.v(o, "topicLinks")),
                QJson.objects(o, "answeredBy").map { ab ->
                    Answered(QJson.v(ab, "itemId")?.let { QJson.jsString(it) },
                        !ab.has("status") || ab.opt("status") == "confirmed", QJson.v(ab, "part"))
                },
                pages, mcq,
                // Has an answer: a printed key, a solution, or a part with an answer, solution or final answer.
                !(!mcq && !anySolution && partsArr.all { p ->
                    QJson.arr(p, "answer").isEmpty() && QJson.arr(p, "solution").isEmpty()
                        && !QJson.truthy(QJson.v(p, "finalAnswer"))
                }),
                // Has a solution, on the occurrence or on any part.
                anySolution || partsArr.any { QJson.arr(it, "solution").isNotEmpty() },
                paper.lines)
            // Sources are built after the Occ because each Src points back to it. A missing parse
            // status becomes "failed", and a missing fieldBasis becomes an empty object. A
            // source's own review applies only when truthy; otherwise the source inherits the
            // occurrence's confirmation.
            occ.sources = QJson.objects(o, "sources").map { s ->
                val session = QJson.obj(s, "session"); val parse = QJson.obj(s, "parse")
                // sortYear falls back to the session start year when the source gives none.
                val sy = session?.let { QJson.int(it, "startYear") }
                Src(id = QJson.v(s, "sourceId")?.let { QJson.jsString(it) },
                    occ = occ,
                    kind = QJson.v(s, "kind")?.let { QJson.jsString(it) },
                    institutionId = QJson.str(s, "institutionId"), examId = QJson.str(s, "examId"),
                    unitId = QJson.str(s, "unitId"), shift = QJson.str(s, "shift"),
                    format = QJson.str(s, "format"), level = QJson.str(s, "level"),
                    startYear = sy, endYear = session?.let { QJson.int(it, "endYear") },
                    sortYear = QJson.int(s, "sortYear") ?: sy,
                    examPaperId = QJson.str(s, "examPaperId"),
                    bookRef = QJson.v(s, "bookRef")?.takeIf { QJson.truthy(it) } as? JSONObject,
                    questionRef = QJson.v(s, "questionRef")?.takeIf { QJson.truthy(it) },
                    status = (QJson.v(parse, "status")?.takeIf { QJson.truthy(it) }
                        ?.let { QJson.jsString(it) }) ?: "failed",
                    basis = (QJson.v(parse, "fieldBasis")?.takeIf { QJson.truthy(it) } as? JSONObject)
                        ?: JSONObject(),
                    confirmed = if (QJson.truthy(QJson.v(s, "review")))
                        isConfirmed(QJson.v(s, "review")) else confirmed)
            }
            // Distinct lines the occurrence draws on, counted for rights.
            val union = LinkedHashSet<String>()
            // This set differs from bodyLines: it adds the occurrence's top-level answer but
            // leaves out the finalAnswer lineRef. Its size, not the rights list, becomes
            // rightsCount.
            if (group != null) union.addAll(strs(QJson.v(group, "stimulus")))
            union.addAll(strs(QJson.v(o, "stem"))); union.addAll(strs(QJson.v(o, "stimulus")))
            for (opt in QJson.objects(o, "options")) union.addAll(strs(QJson.v(opt, "lines")))
            for (part in QJson.objects(o, "parts")) {
                union.addAll(strs(QJson.v(part, "lines"))); union.addAll(strs(QJson.v(part, "answer")))
                union.addAll(strs(QJson.v(part, "solution")))
            }
            QJson.obj(o, "printedAnswer")?.let { union.addAll(strs(QJson.v(it, "keyLine"))) }
            union.addAll(strs(QJson.v(o, "answer"))); union.addAll(strs(QJson.v(o, "solution")))
            union.addAll(strs(QJson.v(o, "sourceLines")))
            occ.rightsCount = union.size
            // Keyed by occurrence id, so a repeated or missing id ("undefined") replaces the
            // earlier occurrence.
            occurrences[occ.id] = occ
        }
        this.occurrences = occurrences
        // Starts empty and is filled while groups are resolved below. The field refers to this
        // same map.
        val groupMembers = LinkedHashMap<String, List<String>>()
        this.groupMembers = groupMembers

        // -- The fold --
        val byCq = LinkedHashMap<String, Cq>()
        val bucket = LinkedHashMap<String, MutableList<Occ>>()
        // Each declared question starts with no occurrences. A falsy status defaults to "active",
        // and visibility follows the policy and the question's review.
        for (c in QJson.objects(bank, "canonicalQuestions")) {
            val id = QJson.v(c, "canonicalQuestionId")?.let { QJson.jsString(it) } ?: "undefined"
            val answer = QJson.v(c, "answer")?.takeIf { QJson.truthy(it) } as? JSONObject
            byCq[id] = Cq(id = id, occs = emptyList(),
                status = QJson.v(c, "status")?.takeIf { QJson.truthy(it) }?.let { QJson.jsString(it) } ?: "active",
                confirmed = isConfirmed(QJson.v(c, "review")),
                visible = reviewOk(policy, QJson.v(c, "review")),
                agreement = QJson.v(answer, "agreement"),
                perOccurrence = QJson.objects(answer, "perOccurrence")
                    .mapNotNull { QJson.v(it, "occurrenceId")?.let { x -> QJson.jsString(x) } },
                variantOf = QJson.v(c, "variantOf")?.takeIf { QJson.truthy(it) }?.let { QJson.jsString(it) },
                topicLinks = Link.list(QJson.v(c, "topicLinks")))
            bucket[id] = ArrayList()
        }
        for (o in occurrences.values) {
            // An occurrence that names an undeclared question creates a default record: active,
            // unconfirmed, and visible only under "preview".
            if (!byCq.containsKey(o.cq)) {
                byCq[o.cq] = Cq(id = o.cq, occs = emptyList(), status = "active",
                    confirmed = false, visible = policy == "preview",
                    agreement = null, perOccurrence = emptyList(), variantOf = null, topicLinks = emptyList())
                bucket[o.cq] = ArrayList()
            }
            bucket.getValue(o.cq).add(o)
        }
        // Holds the ids that some question names as its variantOf. A question is flagged as a
        // variant if it has its own variantOf or is such a target.
        val hasVariants = byCq.values.mapNotNull { it.variantOf }.toSet()
        val folded = LinkedHashMap<String, Cq>()
        for ((cq, q) in byCq) {
            val members = bucket.getValue(cq).sortedWith { a, b -> QFold.cmp(a.id, b.id) }
            val w = q.withOccs(members).also { it.isVariant = q.variantOf != null || cq in hasVariants }
            folded[cq] = w
        }
        for (g in groupById.values) {
            // A truthy canonicalGroupId is used; otherwise the id is "grp:" plus the groupId,
            // which becomes "grp:null" when groupId is missing.
            val gid = (QJson.v(g, "canonicalGroupId")?.takeIf { QJson.truthy(it) }?.let { QJson.jsString(it) })
                ?: ("grp:" + QJson.v(g, "groupId")?.let { QJson.jsString(it) })
            val canon = canonicalById[gid]
            val canonicalIds = canon?.let { QJson.arr(it, "canonicalQuestionIds") } ?: emptyList<Any?>()
            // A canonical group record with a non-empty id list decides the members. Otherwise the
            // group's occurrence ids are mapped to their questions, with unknown or empty ids
            // dropped and duplicates removed. For example, occurrences o1 and o2 that both belong
            // to q7 give ["q7"].
            val ids = if (canon != null && canonicalIds.isNotEmpty())
                canonicalIds.map { it?.let { x -> QJson.jsString(x) } ?: "undefined" }
            else QJson.arr(g, "occurrenceIds")
                .mapNotNull { it?.let { x -> QJson.jsString(x) }?.let { occId -> occurrences[occId]?.cq } }
                .filter { it.isNotEmpty() }.distinct()
            // The member list keeps the first group for a gid, but every group still stamps its
            // own questions. A question claimed by two groups therefore ends up with the later
            // group's id.
            if (gid !in groupMembers) groupMembers[gid] = ids
            for (cq in ids) folded[cq]?.canonicalGroupId = gid
        }
        // Active questions: not retired, visible, with at least one visible occurrence.
        val activeList = folded.values
            .filter { it.status != "retired" && it.visible }
            .map { it.withOccs(it.occs.filter { o2 -> o2.visible }) }
            .filter { it.occs.isNotEmpty() }
            .sortedWith { a, b -> QFold.cmp(a.id, b.id) }
        active = activeList
        // Lookup over the active list only; retired, hidden or occurrence-less questions are
        // absent.
        activeById = activeList.associateBy { it.id }
    }

    // -- An explicit failed check wins; otherwise a passed check or the global gate --
    fun keyPassed(bookId: String, editionId: String?, chapterId: String?): Boolean {
        // A null edition or chapter becomes "undefined", which matches how the keys were built. So
        // "failed" returns false even when the gate passed, "passed" returns true, and a missing
        // entry or any other result defers to gateValid.
        val cell = keyChecks[bookId + "/" + (editionId ?: "undefined") + "/" + (chapterId ?: "undefined")]
        if (cell == "failed") return false
        return cell == "passed" || gateValid
    }

    /**
     * An array is searched for the first object whose bookId equals the id. An object is read by
     * the book id as a key. Any other value gives null.
     */
    private fun rightsFor(v: Any?, bookId: String): JSONObject? = when (v) {
        is JSONArray -> QJson.arr(v).filterIsInstance<JSONObject>().firstOrNull { QJson.v(it, "bookId") == bookId }
        is JSONObject -> QJson.obj(v, bookId)
        else -> null
    }

    private fun k(o: JSONObject, k: String): String = QJson.v(o, k)?.let { QJson.jsString(it) } ?: "undefined"
    /**
     * True only for a JSONObject review whose status is exactly "confirmed"; null, strings or
     * other shapes give false.
     */
    private fun isConfirmed(review: Any?): Boolean =
        (review as? JSONObject).let { it != null && QJson.v(it, "status") == "confirmed" }
    /**
     * Under "preview" everything is visible; any other policy requires a confirmed review.
     */
    private fun reviewOk(policy: String, review: Any?): Boolean = policy == "preview" || isConfirmed(review)
    private fun strs(x: Any?): List<String> = QJson.arr(x).filterIsInstance<String>()

    /**
     * bookOrderKey maps null array entries to 0.0. An object gives three numbers with 0 for
     * missing parts, for example {orderBase:2, pageSequence:5} gives [2.0, 5.0, 0.0]. Any other
     * value gives [infinity]. pageOf keeps the whole string when it has no '#'.
     */
    companion object {
        /** Sort key from `bookOrder`: a number array, a single number, or an object of
         *  orderBase / sequence (or pageSequence) / order (or lineOrder); infinity otherwise. */
        fun bookOrderKey(o: JSONObject): DoubleArray = when (val bo = QJson.v(o, "bookOrder")) {
            is JSONArray -> QJson.arr(bo).map { if (it == null) 0.0 else QJson.jsNumber(it) }.toDoubleArray()
            is Number -> doubleArrayOf(bo.toDouble())
            is JSONObject -> doubleArrayOf(QJson.jsNumber(QJson.v(bo, "orderBase") ?: 0),
                QJson.jsNumber(QJson.v(bo, "sequence") ?: QJson.v(bo, "pageSequence") ?: 0),
                QJson.jsNumber(QJson.v(bo, "order") ?: QJson.v(bo, "lineOrder") ?: 0))
            else -> doubleArrayOf(Double.POSITIVE_INFINITY)
        }

        /** The page part of a line ref: its string form up to the first '#'. */
        fun pageOf(r: Any?): String = QJson.jsString(r).substringBefore('#')
    }
}

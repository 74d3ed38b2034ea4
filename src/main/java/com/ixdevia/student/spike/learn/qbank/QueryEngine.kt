/*
 * Filters, ranks and pages the questions of one paper's question bank. Construction derives what
 * every query reads: a Model shared through a per-paper, per-policy cache, an alias index, a BM25
 * corpus over each question's default display lines, and the set of filter dimensions the data can
 * answer. run() normalises and validates the input, resolves each filter into a Filters object,
 * fixes the year anchor and window, then passes a Ctx to execute(). execute() matches occurrences,
 * sources and per-part units, builds rows, sorts them, expands canonical groups, computes facets
 * and scope, and slices one page. run() is synchronized, and the memo maps it fills belong to the
 * engine instance.
 */
package com.ixdevia.student.spike.learn.qbank

import com.ixdevia.student.spike.learn.bookdata.ChapterKey
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.MyBook
import com.ixdevia.student.spike.learn.bookdata.PageStub
import com.ixdevia.student.spike.learn.bookdata.PaperData
import com.ixdevia.student.spike.learn.bookdata.SearchKey
import com.ixdevia.student.spike.learn.index.DisplayRef
import com.ixdevia.student.spike.learn.index.LearnIndex
import com.ixdevia.student.spike.learn.index.QKey
import java.math.BigInteger
import java.util.ArrayList
import java.util.Comparator
import java.util.HashSet
import java.util.LinkedHashSet
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each engine is bound to one paper and one policy. The model, alias index, text corpus and
 * supported-dimension set are derived once during construction. Per-question answers computed
 * later are memoised on the instance and reused by every following run.
 */
class QueryEngine internal constructor(
    private val paper: PaperData,
    index: LearnIndex?,
    private val calendars: List<CalendarCoverage>,
    private val scopes: List<ScopeOverlay>,
    /** The reader's library. */
    private val myBooks: List<MyBook>,
    /** `null` = by channel: "preview" on the preview channel, else "release". */
    policy: String? = null,
) {
    /**
     * Raw view of the paper plus the optional index. Its channel decides the default policy below,
     * and the model, alias index, paper id and exam papers are all read from it.
     */
    private val raw = RawPaper.of(paper, index)
    /**
     * Policy gates what counts. Under "release", matchSource rejects unconfirmed sources and
     * linkOk drops links that carry a status without being confirmed. "preview" accepts both and
     * also turns on the "unreviewed" flag and its count.
     */
    val policy: String = policy ?: if (raw.channel == "preview") "preview" else "release"
    /**
     * Must follow the policy line because modelFor keys its cache on this.policy. Two engines over
     * the same paper and policy share one Model when the raw paper is the attached one.
     */
    private val model: Model = modelFor(paper, raw, this.policy)
    /**
     * Consulted whenever a filter value is not a known id. resolveIds and the unit and topic
     * branches of run look values up here by dimension.
     */
    private val aliasIndex: AliasIndex = AliasIndex.build(raw.vocab, raw.topicMap)

    /** The topic map's `paper.id`, else its `paperId`. */
    private val paperId: String? =
        QJson.obj(raw.topicMap, "paper")?.let { QJson.v(it, "id") }?.let { QJson.jsString(it) }
            ?: QJson.v(raw.topicMap, "paperId")?.let { QJson.jsString(it) }

    /** Set when the paper carries its exam papers. */
    private val frequency: Boolean = raw.examPapers != null

    /**
     * Newest sortYear among countable sources of active questions, or null when none has one. It
     * is the default year anchor, both for pivoting two-digit years and for lastYears.
     */
    val releaseAnchor: Int? = anchorOf(model)

    // The reader's own books first, then current occurrences, then "nctb" books, then book rank, then id.
    private val displayOrder: Comparator<Occ> = Comparator { a, b ->
        val mine = (if (inMyBooks(b)) 1 else 0) - (if (inMyBooks(a)) 1 else 0)
        if (mine != 0) return@Comparator mine
        // Same b-minus-a pattern: current occurrences come before non-current ones.
        val current = (if (b.current) 1 else 0) - (if (a.current) 1 else 0)
        if (current != 0) return@Comparator current
        // The nctb role only breaks ties when both occurrences have a book. If either lacks one,
        // the comparison moves straight on to rank.
        if (a.book != null && b.book != null) {
            val role = (if (b.book.role == "nctb") 1 else 0) - (if (a.book.role == "nctb") 1 else 0)
            if (role != 0) return@Comparator role
        }
        // A missing book or rank becomes positive infinity, so unranked occurrences sort after
        // ranked ones. Two infinities subtract to NaN, which dcmp treats as a tie, passing the
        // decision to the id.
        val rank = dcmp(
            a.book?.rank ?: Double.POSITIVE_INFINITY,
            b.book?.rank ?: Double.POSITIVE_INFINITY,
        )
        // Last resort is the ids in QFold.cmp order, so equal-ranked occurrences still get a fixed
        // order.
        if (rank == 0) QFold.cmp(a.id, b.id) else rank
    }

    /**
     * Memo of display(c, c.occs, false) per question id. displayDefault fills it while the corpus
     * is built, and again later for unmatched group-member rows.
     */
    private val defaultDisplay = HashMap<String, Display>()

    // --- corpus for the `text` dimension: per question, its default occurrence's lines ---
    private val corpus = HashMap<String, Doc>()
    /**
     * Document frequency: for each term, how many corpus documents contain it at least once.
     */
    private val df = HashMap<String, Int>()
    /**
     * Number of questions that received a corpus document, not the number of active questions.
     */
    private val corpusN: Int
    /**
     * Mean document length in tokens. It is 0.0 only when the corpus is empty, and then bm25
     * returns before using it.
     */
    private val avgdl: Double

    /**
     * Runs after the properties declared above it. This matters because displayDefault reads
     * defaultDisplay, displayOrder, myBooks and paperId; placing this block earlier would reach
     * them uninitialised.
     */
    init {
        var totalLen = 0L
        for (cq in model.active) {
            val display = displayDefault(cq)
            // Only questions whose default display shows content, and whose occurrence is
            // installed, get a document. Reference-only or uninstalled questions have no corpus
            // entry and drop out of any text query.
            if (!display.referenceOnly && installed(display.occ)) {
                val termFreqs = LinkedHashMap<String, Int>()
                var len = 0
                for (ref in display.occ.textRefs) {
                    // Text refs that do not resolve to a line are skipped rather than failing the
                    // build.
                    val line = paper.lines.line(LineRef(ref)) ?: continue
                    for (token in QFold.tokens(line.textKey)) {
                        termFreqs[token.text] = (termFreqs[token.text] ?: 0) + 1
                        len++
                    }
                }
                // len counts every token, repeats included. For example, tokens a, b, a give len 3
                // and termFreqs {a=2, b=1}.
                corpus[cq.id] = Doc(len, termFreqs)
                totalLen += len
                for (term in termFreqs.keys) {
                    // Iterating the distinct keys counts each term once per document, whatever its
                    // frequency there.
                    df[term] = (df[term] ?: 0) + 1
                }
            }
        }
        corpusN = corpus.size
        avgdl = if (corpusN > 0) totalLen.toDouble() / corpusN else 0.0
    }

    /**
     * Flattened sources of every occurrence in the model. Used only to decide supported dimensions
     * and to build the format and shift value sets.
     */
    private val allSources: List<Src> = model.occurrences.values.flatMap { it.sources }

    // Every dimension, minus those this paper's data cannot answer.
    private val supported: Set<String> = LinkedHashSet(ALL_DIMS).also { set ->
        fun drop(s: String, z: Boolean) {
            if (z) set.remove(s)
        }
        // Dimensions not named in these calls stay supported for every paper, including
        // institution, exam, level, years, kind, book, page, part, topic, answer, paper and text.
        drop("subtype", model.subtypes.isEmpty())
        // Exam-paper filtering and the times-asked minimum both need the paper's exam papers,
        // which is what frequency records.
        drop("examPaper", !frequency)
        drop("minTimesAsked", !frequency)
        drop("syllabus", scopes.isEmpty())
        drop("unit", model.units.isEmpty())
        drop("family", model.families.isEmpty())
        drop("category", model.categories.isEmpty())
        drop("author", model.authors.isEmpty())
        // shift and format are supported as soon as any single source carries a value, even an
        // empty string.
        drop("shift", allSources.none { it.shift != null })
        drop("format", allSources.none { it.format != null })
        drop("bookRef", allSources.none { it.kind == "book-reference" })
        // outcome depends on topic nodes citing outcomes, because execute maps selected outcome
        // items to topics through each node's outcomeRefs.
        drop("outcome", model.nodes.values.none { QJson.arr(it, "outcomeRefs").isNotEmpty() })
        drop("formula", model.items.values.none { QJson.truthy(QJson.v(it, "formulaKey")) })
        drop("item", model.items.isEmpty())
        // line is tied to items because passC checks line ids through the lines of answered items.
        drop("line", model.items.isEmpty())
        // language needs at least one book with a truthy language, the same field matchOcc
        // compares.
        drop("language", model.books.values.none { QJson.truthy(it.language) })
    }

    // --- cache slots ---
    /** Memoised value-set predicates keyed by dimension name. */
    private val valueSetCache = HashMap<String, (Any?) -> Boolean>()
    /** Memoised topic retirement-walk results. */
    private val topicResolveCache = HashMap<String, List<String>>()
    /** memoised per (question, part). */
    private val topicNodesCache = HashMap<String, List<String>>()
    /** per-question distinct counting-source tuples. */
    private val timesCache = HashMap<String, Int>()
    /** answer state memoised per question. */
    private val stCache = HashMap<String, AnswerState>()

    /**
     * Returns the supported names in ALL_DIMS order as a new mutable set, so changes to it do not
     * reach the engine's own set.
     */
    fun supportedDimensions(): Set<String> = ALL_DIMS.filterTo(mutableSetOf()) { supported.contains(it) }

    /**
     * Per-question BM25 document: token count and term frequencies of its default occurrence's
     * text lines.
     */
    private class Doc(
        val len: Int,
        val termFreqs: Map<String, Int>,
    )

    /**
     * Per-question answer facts, computed once by answerState and read by passC, flagsOf and item.
     */
    private class AnswerState(
        val agreement: String?,
        val printed: Boolean,
        val solution: Boolean,
        val keySupport: Int,
        val autoGradable: Boolean,
    )

    // The occurrence shown for a question, whether it is only a reference, and its page stub fields.
    private class Display(
        val occ: Occ,
        val referenceOnly: Boolean,
        val pageId: String?,
        val printedLabel: String?,
    )

    // --- accessibility ---

    /** Whether the occurrence's book rights allow showing its content. */
    private fun allowed(o: Occ): Boolean {
        /**
         * A missing book is treated as having no rights. "excerpt" allows content only when a line
         * cap exists and rightsCount is within it: with maxLinesPerItem 5, a count of 5 is allowed
         * and 6 is not.
         */
        val rights = o.book?.rights ?: RightsM.NONE
        return when (rights.crossBookDisplay) {
            "full" -> true
            "excerpt" -> rights.maxLinesPerItem != null && o.rightsCount <= rights.maxLinesPerItem
            else -> false // reference-only shares no content
        }
    }

    /** Whether the occurrence is in one of the reader's books; an empty edition or paper id matches any. */
    private fun inMyBooks(o: Occ): Boolean =
        myBooks.any { book ->
            book.bookId == o.bookId &&
                (book.editionId.isNullOrEmpty() || book.editionId == o.editionId) &&
                (book.paperId.isEmpty() || paperId.isNullOrEmpty() || book.paperId == paperId)
        }

    // Normalised input fields after the filters collision + blank normalisation.
    private class Input(
        val filters: JSONObject, val text: String?, val groupBy: String?,
        val sort: String?, val cursor: String?, val limit: Int?
    )

    // Result of alias-rule resolution: resolved ids, an unknown-value flag and ambiguous alias hits.
    private class Resolved(val ids: List<String>, val unknown: Boolean, val ambiguous: List<AliasHit>)

    private fun installed(o: Occ): Boolean = o.installed

    // Page id and printed label of the occurrence's first non-empty text ref, else of its first ref.
    private fun stubOf(o: Occ): Pair<String?, String?> {
        // Prefers the first text ref. When that ref is empty or absent, the first general ref is
        // used instead.
        val ref = o.textRefs.firstOrNull()?.takeIf { it.isNotEmpty() } ?: o.refs.firstOrNull()
        // The page id is the ref up to its first '#', so "p12#3" yields page "p12". An empty ref
        // yields no page.
        val pageId = ref?.takeIf { it.isNotEmpty() }?.let { pageOfRef(it) }
        val stub: PageStub? = pageId?.let { paper.stubs[it] }
        // Either half may be null, and the label is null whenever no stub exists for the page.
        return pageId to stub?.printedLabel
    }

    /**
     * Picks the first allowed occurrence in display order; if none is allowed, the first
     * occurrence is shown as reference-only. With `oLevel` the given occurrences are used,
     * otherwise all of the question's occurrences.
     */
    private fun display(c: Cq, occs: List<Occ>, oLevel: Boolean): Display {
        // oLevel is true when occurrence filters or a part narrowed the set. The display must then
        // come from those occurrences rather than from any occurrence of the question.
        val list = if (oLevel) occs else c.occs
        val ordered = list.sortedWith(displayOrder)
        // The first occurrence in display order whose rights allow content wins, so a reader's own
        // book is preferred only if it is also allowed.
        val allowedOcc = ordered.firstOrNull { allowed(it) }
        if (allowedOcc != null) { val (pid, label) = stubOf(allowedOcc); return Display(allowedOcc, false, pid, label) }
        // With no allowed occurrence, the top-ordered one is returned as reference-only. The list
        // must be non-empty, since ordered[0] throws on an empty list.
        val first = ordered[0]; val (pid, label) = stubOf(first); return Display(first, true, pid, label)
    }

    /** Cached default display over all of the question's occurrences. */
    private fun displayDefault(c: Cq): Display =
        defaultDisplay.getOrPut(c.id) { display(c, c.occs, false) }

    // BM25: tf·(k1+1)/(tf + k1·(1−b+b·len/avgdl)),
    // k1=1.20 b=0.75 IDF=ln(1+(N−df+0.5)/(df+0.5)), double sums; score=Math.round(s*1e9).
    private fun bm25(cqId: String, qTokens: List<String>): Long? {
        // Questions without a corpus document return null, which execute treats as no match and
        // removes from text results.
        val doc = corpus[cqId] ?: return null
        var s = 0.0; var any = false
        for (t in qTokens) {
            // Query tokens absent from the document add nothing. A token repeated in the query
            // adds its term's contribution once per repetition.
            val tf = doc.termFreqs[t] ?: 0; if (tf == 0) continue; any = true
            val d = df[t] ?: 0
            // Worked example: with N = 10 and df = 2, idf = ln(1 + 8.5 / 2.5) = ln 4.4 ≈ 1.482.
            // StrictMath keeps the logarithm bit-identical across platforms.
            val idf = StrictMath.log(1 + (corpusN - d + 0.5) / (d + 0.5))
            // Continuing: tf = 2 in a document of average length adds 1.482 × 2 × 2.2 / (2 + 1.2)
            // ≈ 2.038 to s.
            s += idf * (tf * (K1 + 1)) / (tf + K1 * (1 - B + B * doc.len / avgdl))
        }
        // Scaling by 1e9 and rounding turns 2.038 into about 2038000000, an integer score that
        // compares exactly. The result is null when no query token occurs, so documents with no
        // overlap are excluded rather than scored 0.
        return if (any) Math.round(s * 1e9) else null
    }

    private fun supportedDrop(out: LinkedHashSet<String>, dim: String, active: Boolean) {
        if (active) out.remove(dim)
    }

    // Dimension name -> cached predicate telling whether a value belongs to the dimension's
    // value set; an unknown dimension matches nothing.
    private fun valueSet(dim: String): (Any?) -> Boolean = valueSetCache.getOrPut(dim) {
        // Predicates are built once per dimension and cached, capturing the model sets of that
        // moment. page and line test values against the paper directly instead of collecting ids.
        // outcome accepts itemIds of learning-outcome items, and format falls back to non-empty
        // source formats when the model lists none. formula accepts a truthy formulaKey or the id
        // of the item carrying it, and paper accepts only this engine's paper id.
        when (dim) {
            "book" -> valueSetOf(model.books.keys)
            "bookChapter" -> valueSetOf(model.chapters.keys)
            "page" -> valueSetPred { v -> v is String && paper.stubs.containsKey(v) }
            "line" -> valueSetPred { v -> v is String && paper.lines.line(LineRef(v)) != null }
            "part" -> valueSetOf(PARTS.toSet())
            "level" -> valueSetOf(LEVELS.toSet())
            "origin" -> valueSetOf(model.originKinds.keys)
            "item" -> valueSetOf(model.items.keys)
            "outcome" -> valueSetOf(model.items.values
                .filter { QJson.v(it, "kind") == "learning-outcome" }
                .mapNotNull { QJson.str(it, "itemId") }.toSet())
            "kind" -> valueSetOf(KINDS.toSet())
            // Model formats, else the non-empty formats of all sources.
            "format" -> valueSetOf(if (model.formats.isNotEmpty()) model.formats
                                   else allSources.mapNotNull { src -> src.format?.takeIf { it.isNotEmpty() } }.toSet())
            "edition" -> valueSetOf(model.editions)
            "subtype" -> valueSetOf(model.subtypes)
            "answer" -> valueSetOf(ANSWER_STATES.toSet())
            "shift" -> valueSetOf(allSources.mapNotNull { src -> src.shift?.takeIf { it.isNotEmpty() } }.toSet())
            // paper: the engine's own paper id, if any.
            "paper" -> valueSetOf(if (!paperId.isNullOrEmpty()) setOf(paperId) else emptySet())
            "formula" -> valueSetOf(model.items.values.flatMap { f ->
                QJson.v(f, "formulaKey")?.takeIf { QJson.truthy(it) }?.let { key ->
                    listOf(QJson.jsString(key), QJson.jsString(QJson.v(f, "itemId"))) } ?: emptyList<String>() }.toSet())
            "institutionKind" -> valueSetOf(INSTITUTION_KINDS.toSet())
            "language" -> valueSetOf(LANGUAGES.toSet())
            "examPaper" -> valueSetOf((raw.examPapers ?: emptyList()).mapNotNull { QJson.str(it, "examPaperId") }.toSet())
            else -> valueSetPred { _ -> false } // an unknown dim matches nothing
        }
    }

    /**
     * Values that are not strings never match, so a numeric filter value counts as unknown in run.
     */
    private fun valueSetOf(values: Set<String>): (Any?) -> Boolean = { v -> v is String && values.contains(v) }

    /** A value-set predicate given as its own test. */
    private fun valueSetPred(test: (Any?) -> Boolean): (Any?) -> Boolean = test

    /**
     * Resolves each value: a known id and an alias that resolves to exactly one id are expanded
     * through `retire`; ambiguous aliases are collected; anything else flags the input as unknown.
     */
    private fun resolveIds(dim: String, values: List<Any?>, known: Set<String>, retire: (String) -> List<String>): Resolved {
        val ids = mutableListOf<String>()
        val ambiguous = mutableListOf<AliasHit>()
        var unknown = false
        for (v in values) {
            // Non-string and empty values cannot be looked up, so they flag the whole filter as
            // unknown.
            if (v !is String || v.isEmpty()) { unknown = true; continue }
            // A known id that is retired with no live replacement contributes nothing yet does not
            // flag unknown, because retire returns an empty list.
            if (v in known) ids.addAll(retire(v)) else {
                val hits = QFold.resolveAliasValue(aliasIndex, v, dim)
                when {
                    // A single alias hit is treated like a known id and also passes through the
                    // retirement walk.
                    hits.size == 1 -> ids.addAll(retire(hits[0].id))
                    // Several hits are not chosen between. They are returned so run can report
                    // AMBIGUOUS_ALIAS with the candidates.
                    hits.size > 1 -> ambiguous.addAll(hits)
                    else -> unknown = true
                }
            }
        }
        // distinct keeps first-seen order, so two values resolving to the same id yield it once.
        return Resolved(ids.distinct(), unknown, ambiguous)
    }

    /** Retirement walk over vocabulary items: a retired item expands recursively to its
     *  replacedBy targets; one `seen` set per walk guards against cycles. */
    private fun vocabRetire(items: Map<String, JSONObject>): (String) -> List<String> =
        { id -> retireWalk(id, items, HashSet()) }

    /**
     * seen is shared across all branches of one walk. An id reachable through two replacements
     * therefore appears once, and a replacedBy cycle ends instead of recursing forever.
     */
    private fun retireWalk(id: String, items: Map<String, JSONObject>, seen: HashSet<String>): List<String> {
        if (!seen.add(id)) return emptyList()
        // An id absent from items resolves to nothing.
        val item = items[id] ?: return emptyList()
        // Any status other than "retired", including none, means the item is live and stands for
        // itself.
        if (QJson.v(item, "status") != "retired") return listOf(id)
        val targets = QJson.arr(item, "replacedBy")
        val out = ArrayList<String>()
        // Targets are expanded in replacedBy order. For example, A retired into B and C, with B
        // retired into D, yields [D, C].
        for (t in targets) {
            // Null entries in replacedBy are skipped.
            if (t == null) continue
            out.addAll(retireWalk(QJson.jsString(t), items, seen))
        }
        return out
    }

    /** Memoised live topic ids that a topic id resolves to through retirement. */
    private fun topicResolve(id: String): List<String> =
        topicResolveCache.getOrPut(id) { topicResolveUncached(id) }

    // Retirement walk over the topic nodes; an absent id resolves to nothing, `seen` guards against cycles.
    private fun topicResolveUncached(id: String): List<String> {
        // Same walk as retireWalk, but over topic nodes; topicResolve caches the result per
        // starting id.
        val seen = HashSet<String>()
        fun walk(s: String): List<String> {
            if (!seen.add(s)) return emptyList()
            val node = model.nodes[s] ?: return emptyList()
            if (QJson.v(node, "status") != "retired") return listOf(s)
            val out = ArrayList<String>()
            for (r in QJson.arr(node, "replacedBy")) {
                if (r == null) continue
                out.addAll(walk(QJson.jsString(r)))
            }
            return out
        }
        return walk(id)
    }

    /** The id itself plus all of its descendants in the topic tree. */
    private fun descendants(id: String): Set<String> {
        // The starting id is included even when it has no children or is not a node at all.
        val out = LinkedHashSet<String>()
        out.add(id)
        fun walk(d: String) {
            // Only the first component of each child entry is used. There is no visited set here,
            // so this expects model.children to form a tree.
            for ((child, _) in model.children[d] ?: emptyList()) {
                out.add(child)
                walk(child)
            }
        }
        walk(id)
        return out
    }

    // ------------------------------------------------------- input normalisation

    private fun normaliseInput(input: QueryInput): Input {
        // The parsed object is changed below: a non-null text key is removed so it never reaches
        // filter validation.
        val filters = QJson.parseObject(input.filtersJson)
        var text = input.text
        // An explicit input.text wins over filters.text, and the filter copy is removed either
        // way. A JSON null filters.text is left in place.
        if (filters.has("text") && filters.opt("text") != JSONObject.NULL) {
            if (text == null) text = QJson.jsString(filters.opt("text"))
            filters.remove("text")
        }
        // Whitespace-only text becomes null, and so does the empty string, since all() holds on
        // it. This also switches the default sort from relevance to newest.
        if (text != null && text.all { SearchKey.isJsSpace(it) }) text = null
        // Empty groupBy, sort and cursor strings count as absent.
        val groupBy = input.groupBy?.takeIf { it.isNotEmpty() }
        val sort = input.sort?.takeIf { it.isNotEmpty() }
        val cursor = input.cursor?.takeIf { it.isNotEmpty() }
        // limit is passed through unchecked; execute clamps it to 1..MAX_LIMIT.
        return Input(filters, text, groupBy, sort, cursor, input.limit)
    }


    private val m: Model get() = model

    private class Anchor(val year: Int?, val basis: String)    // 'calendar' | 'release'
    private class BookRefF(val bookId: String?, val authorId: String?, val out: Any?)
    /**
     * Inclusive year range. After a lastYears intersection from may exceed to, and then no source
     * matches.
     */
    private class Win(val from: Long, val to: Long)

    /**
     * Apply `input` to the corpus. Returns a success result, or a typed
     * failure object.
     */
    @Synchronized
    fun run(input: QueryInput): QueryResult {
        val q = normaliseInput(input)
        /**
         * Without text the default sort is newest. An explicit relevance sort without text is
         * rejected below.
         */
        val sort = q.sort ?: if (q.text != null) "relevance" else "newest"

        // Unsupported-for-corpus filters / sort / groupBy (always the FIRST raised).
        for (name in q.filters.keys().asSequence().sortedWith { a, b -> QFold.cmp(a, b) }) {
            // A name passes only when it is a known dimension, supported by this paper and not in
            // ALWAYS_UNSUPPORTED. Unrecognised names fail here too.
            if (!ALWAYS_UNSUPPORTED.contains(name) && ALL_DIMS.contains(name) && supported.contains(name)) continue
            return runFail(sort, "UNSUPPORTED_FILTER", name)
        }
        /**
         * Sort and groupBy are validated only after every filter name. Each failure names what was
         * rejected, such as "sort:relevance".
         */
        if (!SORTS.contains(sort)) return runFail(sort, "UNSUPPORTED_FILTER", "sort:$sort")
        /**
         * most-asked needs times-asked counts, which exist only when the paper carries exam
         * papers.
         */
        if (sort == "most-asked" && !frequency) return runFail(sort, "UNSUPPORTED_FILTER", "sort:most-asked")
        if (sort == "relevance" && q.text == null) return runFail(sort, "UNSUPPORTED_FILTER", "sort:relevance")
        if (q.groupBy != null && !GROUP_BY.contains(q.groupBy)) return runFail(sort, "UNSUPPORTED_FILTER", "groupBy:${q.groupBy}")

        /**
         * Collects every resolved filter; later steps and the result's filtersJson read from it.
         */
        val f = Filters()
        val qf = q.filters
        /**
         * Shared flag that the resolution helpers set instead of returning early. Every filter is
         * therefore resolved and echoed in filtersJson before the UNKNOWN_VALUE check.
         */
        val unknown = Ref.BooleanRef()
        val alias = ArrayList<AliasHit>()

        /**
         * These five vocabulary dimensions resolve ids and aliases through resolveIds, expanding
         * retired ids to their live replacements.
         */
        runTakeIds(unknown, alias, f, qf, "institution", m.institutions)
        runTakeIds(unknown, alias, f, qf, "exam", m.exams)
        runTakeIds(unknown, alias, f, qf, "family", m.families)
        runTakeIds(unknown, alias, f, qf, "category", m.categories)
        runTakeIds(unknown, alias, f, qf, "author", m.authors)

        // unit: raw id (always mapped forward) or alias.
        val units = runList(qf, "unit")
        /**
         * Unit needs its own loop because alias hits are narrowed by the selected institution
         * before ambiguity is judged.
         */
        if (units != null) {
            val inst = f.get("institution")
            // instUnits exists only when exactly one institution id resolved. With none or
            // several, no narrowing happens.
            val instUnits = if (inst != null && inst.size == 1) (aliasIndex.unitsOf[inst[0]] ?: emptyList()).toSet() else null
            val ids = ArrayList<String>()
            for (v in units) {
                // Known unit ids go through the retirement walk; alias hits below are taken as
                // they are.
                if (v is String && m.units.containsKey(v)) {
                    ids.addAll(vocabRetire(m.units)(v)); continue
                }
                var hits = if (v is String) QFold.resolveAliasValue(aliasIndex, v, "unit") else emptyList()
                // prefer units of the single selected institution (prefer, never remove)
                if (hits.size > 1 && instUnits != null) {
                    val narrowed = hits.filter { hit -> instUnits.contains(hit.id) }
                    if (narrowed.isNotEmpty()) hits = narrowed
                }
                when {
                    hits.size == 1 -> ids.add(hits[0].id)
                    hits.size > 1 -> alias.addAll(hits)
                    else -> unknown.element = true
                }
            }
            // Stored even when empty, so the dimension still counts as present for Filters.has and
            // hasS.
            f.ids["unit"] = ids.distinct()
        }

        // topic: node id (resolved via topicResolve) or alias.
        val topics = runList(qf, "topic")
        if (topics != null) {
            val ids = ArrayList<String>()
            for (v in topics) {
                if (v is String && m.nodes.containsKey(v)) {
                    // A topic node id expands to its live replacements. Unlike runTakeIds, a
                    // retired topic with no live replacement flags the input as unknown.
                    val leaves = topicResolve(v)
                    ids.addAll(leaves)
                    if (leaves.isEmpty()) unknown.element = true
                    continue
                }
                val hits = if (v is String) QFold.resolveAliasValue(aliasIndex, v, "topic") else emptyList()
                when {
                    // A single alias hit is used as it is, without the topic retirement walk.
                    hits.size == 1 -> ids.add(hits[0].id)
                    hits.size > 1 -> alias.addAll(hits)
                    else -> unknown.element = true
                }
            }
            f.ids["topic"] = ids.distinct()
        }

        // String-set filters: values outside the dimension's set make the result unknown.
        for (dim in VALUE_SET_DIMS) {
            // Only dimensions present in the filters object are processed; absent ones stay out of
            // f.ids.
            val vals = runList(qf, dim) ?: continue
            val ok = valueSet(dim)
            val kept = vals.filter { ok(it) }
            // Example: kind ["mcq", "essay"] keeps ["mcq"] and sets unknown, so the query ends as
            // UNKNOWN_VALUE while the kept values still appear in filtersJson.
            if (kept.size != vals.size) unknown.element = true
            // The cast holds because every value-set predicate accepts only strings.
            f.ids[dim] = kept.map { it as String }.distinct()
        }

        // bookRef: book or author ids, or objects carrying them; unresolved refs make the result unknown.
        if (qf.has("bookRef")) {
            // Each entry becomes a BookRefF or null. Null entries and ids the model lacks mark the
            // filter unknown below.
            val refs = QJson.arr(qf.opt("bookRef")).map { v ->
                when (v) {
                    is String -> when {
                        // A bare string is tried as a book id first, then as an author id. out
                        // keeps what filtersJson will echo.
                        m.books.containsKey(v) -> BookRefF(v, null, linkedMapOf("bookId" to v))
                        m.authors.containsKey(v) -> BookRefF(null, v, linkedMapOf("authorId" to v))
                        else -> null
                    }
                    null -> null
                    is JSONObject -> BookRefF(
                        QJson.v(v, "bookId")?.takeIf { QJson.truthy(it) }?.let { QJson.jsString(it) },
                        QJson.v(v, "authorId")?.takeIf { QJson.truthy(it) }?.let { QJson.jsString(it) },
                        v,
                    )
                    else -> if (QJson.truthy(v)) BookRefF(null, null, v) else null
                }
            }
            // Unknown when an entry did not map, or when an object names a bookId or authorId the
            // model lacks. Other truthy values become refs with neither id, and a ref with neither
            // id accepts any book-reference source.
            if (refs.any { b -> b == null || (b.bookId != null && !m.books.containsKey(b.bookId)) || (b.authorId != null && !m.authors.containsKey(b.authorId)) }) unknown.element = true
            // Null entries are dropped after the check, so the unknown flag is what stops the
            // query.
            f.bookRef = refs.filterNotNull()
        }

        // minTimesAsked: a non-negative integer.
        if (qf.has("minTimesAsked")) {
            // isInteger rejects NaN, infinities and fractions. 2.0 is accepted as 2, while 2.5
            // fails with INVALID_RANGE, and so does -1.
            val n = QJson.jsNumber(qf.opt("minTimesAsked"))
            if (!isInteger(n) || n < 0.0) return runFail(sort, "INVALID_RANGE")
            f.minTimesAsked = n.toLong()
        }

        // syllabus: exam id and year.
        if (qf.has("syllabus")) {
            // This local raw shadows the engine's raw paper inside the block.
            val raw = qf.opt("syllabus")
            // A falsy or non-object value becomes an empty object, which leaves examId missing and
            // marks the input unknown.
            val o = (if (QJson.truthy(raw)) raw else null) as? JSONObject ?: JSONObject()
            val exId = QJson.v(o, "examId")
            if (!(exId is String && m.exams.containsKey(exId))) unknown.element = true
            // The year is kept as a double and later compared with examYear exactly, so 2024 and
            // 2024.0 match.
            f.syllabus = Syllabus(exId, QJson.jsNumber(if (o.has("year")) o.opt("year") else null))
        }

        // time window + anchor.
        var anchor = Anchor(releaseAnchor, "release")
        /**
         * Calendars count only when an exam or institution filter is set.
         */
        val calls = coveringCalendars(f)
        if (calls.isNotEmpty()) {
            // Start years of held sittings that also pass the exam, institution and unit filters.
            val floors = calls.flatMap { cov -> cov.sittings.filter { s -> s.held && sittingInFilter(s, f) }.map { it.startYear } }
            // The anchor takes the later of the release anchor and the newest such sitting. The
            // basis becomes "calendar" even when the release anchor is larger. Example: release
            // 2022 with sittings up to 2023 gives 2023.
            anchor = Anchor(listOfNotNull(releaseAnchor, floors.maxOrNull()).maxOrNull(), "calendar")
        }
        var yearWindow: Win? = null
        if (qf.has("years")) {
            val raw = qf.opt("years")
            // Only a truthy object or array is treated structurally; anything else is read as a
            // single year.
            val yv = if (QJson.truthy(raw) && (raw is JSONObject || raw is JSONArray)) raw else null
            val isList = yv is JSONArray
            val yo = if (yv is JSONObject) yv else null
            // A scalar gives from = to = that year, and an array gives neither and fails below. An
            // object reads from, and to defaults to from when absent or JSON null, so {from: 2019}
            // means 2019..2019.
            val fromV = if (yo == null) (if (isList) null else raw) else (if (yo.has("from")) yo.opt("from") else null)
            val toV = if (yo == null) (if (isList) null else raw) else (if (yo.has("to") && yo.opt("to") != JSONObject.NULL) yo.opt("to") else fromV)
            // Both ends are parsed with the current anchor, which may already be calendar-based.
            val a = queryYear(fromV, anchor.year)
            val b = queryYear(toV, anchor.year)
            if (a == null || b == null) return runFail(sort, "INVALID_RANGE")
            // A reversed range is rejected; from equal to to is a one-year window.
            if (a > b) return runFail(sort, "INVALID_RANGE")
            yearWindow = Win(a, b)
            f.years = yearWindow
        }
        if (qf.has("lastYears")) {
            val n = QJson.jsNumber(qf.opt("lastYears"))
            // lastYears must be an integer of at least 1.
            if (!isInteger(n) || n < 1.0) return runFail(sort, "INVALID_RANGE")
            f.lastYears = n.toLong()
            // With no anchor year the window stays unset, and the query later ends as NOT_HELD.
            anchor.year?.let { base ->
                val cal = Win(base.toLong() - n.toLong() + 1, base.toLong())
                // Example: anchor 2024 and lastYears 3 give 2022..2024. With years 2020..2022 as
                // well, the window becomes the intersection 2022..2022.
                yearWindow = yearWindow?.let { y -> Win(max(y.from, cal.from), min(y.to, cal.to)) } ?: cal
                // Records the lastYears window alone, not its intersection with years.
                f.lastYearsWindow = cal
            }
        }

        /**
         * Ambiguity is reported before unknown values, so a query with both returns
         * AMBIGUOUS_ALIAS. Candidates are de-duplicated by dimension and id.
         */
        if (alias.isNotEmpty()) {
            val uniq = alias.distinctBy { "${it.dimension}:${it.id}" }
            return runFail(sort, "AMBIGUOUS_ALIAS", alternatives = uniq, filters = f, anchor = anchor)
        }
        /**
         * Unknown values yield an empty result with a reason, not an error.
         */
        if (unknown.element) return runEmpty(sort, "UNKNOWN_VALUE", filters = f, anchor = anchor)

        // syllabus resolution (after literal validation) — not_found → empty.
        var syllabusScopeRows: List<ScopeOverlay>? = null
        /**
         * Runs only after all literal validation, so an unknown exam id reports UNKNOWN_VALUE
         * rather than SYLLABUS_UNKNOWN.
         */
        f.syllabus?.let { sp ->
            val rows = scopes.filter { s -> s.examId == sp.examId && s.examYear.toDouble() == sp.year }
            // No overlay for that exam and year gives an empty SYLLABUS_UNKNOWN result. A found
            // list is non-empty, which syllabusStatus relies on.
            if (rows.isEmpty()) return runEmpty(sort, "SYLLABUS_UNKNOWN", filters = f, anchor = anchor)
            syllabusScopeRows = rows
        }
        /**
         * lastYears with no anchor year cannot form a window.
         */
        if (qf.has("lastYears") && anchor.year == null) {
            return runEmpty(sort, "NOT_HELD", filters = f, anchor = anchor)
        }

        /**
         * hasS records whether any source-level dimension is filtered, and hasO whether any
         * occurrence-level one is. execute and display choose their paths from these two flags.
         */
        val ctx = Ctx(
            f = f,
            window = yearWindow,
            scopeOverlay = syllabusScopeRows,
            hasS = S_DIMS.any { f.has(it) },
            hasO = O_DIMS.any { f.has(it) },
            partFilter = f.get("part"),
            anchor = anchor,
        )
        return execute(q, sort, ctx)
    }


    /**
     * Failure shape: the sort goes out as the intent, summary as the error and code as the
     * unsupported name.
     */
    private fun runFail(intent: String, summary: String, code: String? = null,
                        alternatives: List<AliasHit> = emptyList(), filters: Filters? = null,
                        anchor: Anchor? = null): QueryResult = result(
        f = filters, error = summary, unsupported = code, candidates = alternatives,
        sort = intent, anchor = anchor
    )

    /**
     * Empty-result shape: reason set, error null, no items.
     */
    private fun runEmpty(intent: String, summary: String, filters: Filters, anchor: Anchor?): QueryResult =
        result(f = filters, reason = summary, sort = intent, anchor = anchor)

    /**
     * Null when the dimension is absent; QJson.arr turns a present value into a list.
     */
    private fun runList(n: JSONObject, dim: String): List<Any?>? = if (n.has(dim)) QJson.arr(n.opt(dim)) else null

    /**
     * Resolves one vocabulary dimension, records its ids, and forwards the unknown flag and
     * ambiguous hits to run's collectors.
     */
    private fun runTakeIds(unknown: Ref.BooleanRef, ambiguous: ArrayList<AliasHit>, f: Filters, n: JSONObject, dim: String, knownMap: Map<String, JSONObject>) {
        val vs = runList(n, dim) ?: return
        val r = resolveIds(dim, vs, knownMap.keys, retire = vocabRetire(knownMap))
        if (r.unknown) unknown.element = true
        ambiguous.addAll(r.ambiguous)
        f.ids[dim] = r.ids
    }

    /**
     * Example: 3.0 is an integer; 3.5, NaN and infinities are not.
     */
    private fun isInteger(x: Double) = !x.isNaN() && !x.isInfinite() && x == Math.floor(x)

    // Parses a year value; one- or two-digit years (and ones with a leading apostrophe) are pivoted on the anchor year.
    private fun queryYear(v: Any?, anchorYear: Int?): Long? {
        // Null, JSON null and the empty string are not years; run turns the null result into
        // INVALID_RANGE.
        if (v == null || v == JSONObject.NULL || v == "") return null
        var s = QFold.key1(QJson.jsString(v)).trim { SearchKey.isJsSpace(it) }
        val apostrophe = s.startsWith("'")
        // One leading apostrophe is dropped, so "'24" is parsed as "24" and pivoted.
        if (apostrophe) s = s.substring(1)
        if (s.isEmpty()) return null
        // Only ASCII digits are allowed, so "-5", "20.5" and "2020a" fail.
        if (s.any { it !in '0'..'9' }) return null
        val n = BigInteger(s)
        // Values of one or two digits are pivoted by QFold.pivotYear on the anchor year; "024" has
        // three digits and stays 24.
        if (s.length <= 2) {
            if (apostrophe) return QFold.pivotYear(n.toInt(), anchorYear)?.toLong()
            if (n < BigInteger.valueOf(100)) return QFold.pivotYear(n.toInt(), anchorYear)?.toLong()
        }
        // Very long digit strings clamp to Long.MAX_VALUE instead of overflowing.
        return if (n.bitLength() < 63) n.toLong() else Long.MAX_VALUE
    }

    /**
     * Keeps calendars whose exam ids meet the exam filter, or whose institution ids meet the
     * institution filter. With neither filter there is no coverage.
     */
    private fun coveringCalendars(f: Filters): List<CalendarCoverage> {
        val ex = f.get("exam") ?: emptyList(); val ins = f.get("institution") ?: emptyList()
        if (ex.isEmpty() && ins.isEmpty()) return emptyList()
        return calendars.filter { c -> ex.any { it in c.examIds } || (ins.isNotEmpty() && ins.any { it in c.institutionIds }) }
    }

    private fun sittingInFilter(si: SittingRef, f: Filters): Boolean {
        // A sitting outside the exam filter is excluded.
        f.get("exam")?.let { if (si.examId !in it) return false }
        f.get("institution")?.let { a ->
            val sInst = si.institutionId
            // A sitting with its own institution must be in the filter. One without borrows its
            // exam's institutionIds, and a sitting whose exam is unknown is excluded.
            if (sInst != null && sInst.isNotEmpty()) { if (sInst !in a) return false }
            else {
                val exr = model.exams[si.examId] ?: return false
                if (QJson.strings(exr, "institutionIds").none { it in a }) return false
            }
        }
        // A unit is checked only when the sitting names one.
        f.get("unit")?.let { a -> val sUnit = si.unitId; if (sUnit != null && sUnit.isNotEmpty() && sUnit !in a) return false }
        return true
    }

    // ---------------------------------------------- source matching
    private fun matchSource(s: Src, ctx: Ctx): Boolean {
        val f = ctx.f; val win = ctx.window
        val preview = policy == "preview"
        // Under release policy only confirmed sources count; preview accepts every source.
        if (!(preview || s.confirmed)) return false
        val bref = f.bookRef
        // A bookRef filter switches matching to book-reference sources and returns at once. The
        // ref must agree on every id it names, and any other source-level filter makes the match
        // fail.
        if (bref != null) {
            if (s.kind != "book-reference" || s.bookRef == null) return false
            val rb = QJson.v(s.bookRef, "bookId"); val ra = QJson.v(s.bookRef, "authorId")
            // A null bookId or authorId in a ref is a wildcard for that field.
            return bref.any { (it.bookId == null || it.bookId == rb) && (it.authorId == null || it.authorId == ra) } &&
                S_DIMS.all { it == "bookRef" || !f.has(it) }
        }
        // Without bookRef only exam sources qualify, and failed ones never match.
        if (s.kind != "exam") return false
        if (s.status == "failed") return false
        val partial = s.status == "partial"
        // Partial sources cannot satisfy year, lastYears or exam-paper filters.
        if (partial && (f.years != null || f.lastYears != null || f.get("examPaper") != null)) return false

        // A field counts only when present and, for partial sources, only when the source's basis
        // lists the dimension.
        fun has(dim: String, v: Any?) = (v != null) && (!partial || s.basisHas(dim))
        // Each filter below rejects the source as soon as its field is missing or outside the
        // filter's ids.
        f.get("institution")?.let { a ->
            if (!has("institutionId", s.institutionId) || s.institutionId !in a) return false
        }
        // Kind is read from the source's institution record; no record means no match.
        f.get("institutionKind")?.let { a ->
            val inst = if (has("institutionId", s.institutionId)) model.institutions[s.institutionId] else null
            if (inst == null || QJson.str(inst, "kind") !in a) return false
        }
        f.get("exam")?.let { a -> if (!has("examId", s.examId) || s.examId !in a) return false }
        // A family matches when one member names this source's exam or institution and is valid in
        // the source's start year. A source without a start year never matches a family.
        f.get("family")?.let { a ->
            val ok = a.any { fid ->
                QJson.objects(model.families[fid], "members").any { m ->
                    val mEx = QJson.v(m, "examId"); val mInst = QJson.v(m, "institutionId")
                    val exHit = QJson.truthy(mEx) && has("examId", s.examId) && mEx == s.examId
                    val instHit = QJson.truthy(mInst) && has("institutionId", s.institutionId) && mInst == s.institutionId
                    if (exHit || instHit) {
                        val y = s.startYear
                        y != null && Companion.validAt(m, y)
                    } else false
                }
            }
            if (!ok) return false
        }
        f.get("category")?.let { a ->
            fun catOk(ex: JSONObject?): Boolean = QJson.arr(ex, "categories").any { entryAny ->
                val e = entryAny as? JSONObject
                // An entry may be a bare category id or an object carrying categoryId. An object
                // with a falsy categoryId is compared as the object itself and fails the String
                // test.
                val catId: Any? = if (e != null) { val c = QJson.v(e, "categoryId"); if (c == null || !QJson.truthy(c)) entryAny else c } else entryAny
                val y = s.startYear
                // With a start year, the entry must be valid in that year. Without one, any
                // validFrom or validTo bound disqualifies the entry.
                catId is String && catId in a && !(
                    if (y == null) QJson.truthy(QJson.v(e, "validFrom")) || QJson.truthy(QJson.v(e, "validTo"))
                    else !Companion.validAt(e, y)
                )
            }
            // The category may come from the institution record or the exam record; either one is
            // enough.
            val thr = has("institutionId", s.institutionId) && catOk(model.institutions[s.institutionId])
            val exr = has("examId", s.examId) && catOk(model.exams[s.examId])
            if (!(thr || exr)) return false
        }
        f.get("level")?.let { a -> if (!has("level", s.level) || s.level !in a) return false }
        f.get("unit")?.let { a -> if (!has("unitId", s.unitId) || s.unitId !in a) return false }
        f.get("shift")?.let { a -> if (!has("shift", s.shift) || s.shift !in a) return false }
        f.get("format")?.let { a -> if (!has("format", s.format) || s.format !in a) return false }
        // The year window is inclusive and requires a start year.
        if (win != null) { val y = s.startYear; if (y == null || y < win.from || y > win.to) return false }
        // Covers the case where lastYears is set but no window was built.
        if (f.lastYears != null && win == null) return false
        // examPaper is checked without the partial basis test, because partial sources were
        // already rejected above when this filter is set.
        f.get("examPaper")?.let { a -> if (s.examPaperId !in a) return false }
        return true
    }

    // ---------------------------------------------- occurrence matching
    private fun matchOcc(o: Occ, ctx: Ctx): Boolean {
        val f = ctx.f
        // Occurrence filters are plain membership tests; a null field fails any filter that is
        // set.
        f.get("kind")?.let { if (o.kind !in it) return false }
        f.get("subtype")?.let { if (o.subtype !in it) return false }
        f.get("origin")?.let { if (o.originId !in it) return false }
        f.get("book")?.let { if (o.bookId !in it) return false }
        f.get("edition")?.let { if (o.editionId !in it) return false }
        f.get("bookChapter")?.let { if (o.bookChapterId !in it) return false }
        // Author and language need the occurrence's book; an occurrence without one fails them.
        f.get("author")?.let { a ->
            val b = o.book ?: return false
            if (b.authorIds.none { it in a }) return false
        }
        f.get("language")?.let { a ->
            val b = o.book ?: return false
            val l = b.language
            if (l !is String || l !in a) return false
        }
        // page matches when any stem page is selected.
        f.get("page")?.let { a -> if (o.stemPages.none { it in a }) return false }
        return true
    }

    // ---------------------------------------------- link inclusion
    private fun linkOk(l: Link): Boolean = policy == "preview" || l.statusAbsent || l.confirmed


    /**
     * Only included links count. Their topic ids expand through retirement, and the result is
     * de-duplicated in first-seen order.
     */
    private fun linkNodes(links: List<Link>): List<String> =
        links.filter { linkOk(it) }
            .flatMap { l -> l.topicId?.let { topicResolve(it) } ?: emptyList() }
            .distinct()

    private fun topicNodesFor(c: Cq, occs: List<Occ>, part: String?): List<String> {
        // Results are cached only when occs is the question's full list, compared by size. The key
        // is "id#part", with an empty part for the whole question.
        if (occs.size == c.occs.size) {
            val key = c.id + "#" + (part ?: "")
            topicNodesCache[key]?.let { return it }
            return topicNodesUncached(c, occs, part).also { topicNodesCache[key] = it }
        }
        return topicNodesUncached(c, occs, part)
    }

    private fun topicNodesUncached(c: Cq, occs: List<Occ>, part: String?): List<String> {
        val allLinks = c.topicLinks + occs.flatMap { it.topicLinks }
        // Part links of every occurrence, limited to the requested part when one is given.
        val partLinks = occs
            .flatMap { o -> o.parts.filter { part == null || it.label == part }.flatMap { it.links } }
        // For a part, only that part's links are used, falling back to all question and occurrence
        // links when the part has none.
        if (part != null) return linkNodes(partLinks.ifEmpty { allLinks })
        // For the whole question, question links, occurrence links and every part's links all
        // count.
        return linkNodes(allLinks + partLinks)
    }

    /**
     * Walks from the node up to the root, trying overlays in list order at each level. The first
     * non-empty status wins, so the nearest ancestor with a status decides.
     */
    private fun syllabusStatus(nodeId0: String?, overlays: List<ScopeOverlay>): String? {
        var nodeId = nodeId0
        while (!nodeId.isNullOrEmpty()) {
            for (ov in overlays) {
                val status = ov.entries[nodeId]
                if (!status.isNullOrEmpty()) return status
            }
            nodeId = (model.nodes[nodeId] as? JSONObject)?.let { n ->
                QJson.v(n, "parentId")?.takeIf { QJson.truthy(it) }?.let { QJson.jsString(it) }
            }
        }
        // When no ancestor has a status, the first overlay's default applies; overlays must be
        // non-empty.
        return overlays[0].defaultStatus
    }

    /**
     * Item ids from answer links that pass statusOk. With a part, links labelled for another part
     * are skipped, while unlabelled links still count.
     */
    private fun answeredItems(occs: List<Occ>, part: String?): List<String> = occs
        .flatMap { o ->
            o.answeredBy.filter {
                it.statusOk && (part == null || !QJson.truthy(it.part) || it.part == part)
            }.mapNotNull { it.itemId }
        }
        .distinct()

    /**
     * Times asked over all occurrences is the number of distinct tuples of countable sources, so
     * two occurrences citing the same sitting count once.
     */
    private fun timesAllOf(c: Cq): Int = timesCache.getOrPut(c.id) {
        c.occs.flatMap { it.sources }.filter { it.countable }.map { it.tuple }.toSet().size
    }

    private fun answerState(c: Cq): AnswerState = stCache.getOrPut(c.id) {
        val printedAny = c.occs.any { it.printedAny }
        val solution = c.occs.any { it.hasSolution }
        // Occurrences named in perOccurrence support the key. If none resolve, occurrences with a
        // printed answer are used instead.
        val occs = c.perOccurrence.mapNotNull { model.occurrences[it] }.ifEmpty {
            c.occs.filter { it.hasPrintedAnswer }
        }
        // keyPassed asks the model whether the key of that book, edition and chapter passed.
        val keyPassed = occs.any { model.keyPassed(it.bookId, it.editionId, it.bookChapterId) }
        val isMcq = c.occs.any { it.kind == "mcq" }
        // A falsy agreement is treated as absent.
        val agreement = c.agreement?.takeIf { QJson.truthy(it) }?.let { QJson.jsString(it) }
        // agreement becomes "none" when there is no agreement and no printed answer, and stays
        // null when a printed answer exists without one. autoGradable needs an MCQ occurrence,
        // agree or single agreement, and a passed key; keySupport is the number of supporting
        // occurrences.
        AnswerState(
            agreement = agreement ?: if (!printedAny) "none" else null,
            printed = printedAny,
            solution = solution,
            keySupport = occs.size,
            autoGradable = isMcq && (agreement == "agree" || agreement == "single") && keyPassed,
        )
    }

    /**
     * A part label with its occurrences; a null part means the whole question.
     */
    private class PUnit(val part: String?, val occs: List<Occ>)

    /**
     * Without a part filter, the whole question is one unit.
     */
    private fun unitsOf(occs: List<Occ>, partFilter: List<String>?): List<PUnit> =
        if (partFilter != null)
            /**
             * Output follows PARTS order, not filter order; labels outside PARTS are ignored and
             * parts with no occurrences are dropped.
             */
            PARTS.filter { it in partFilter }
                .map { p -> PUnit(p, occs.filter { p in it.partLabels }) }
                .filter { it.occs.isNotEmpty() }
        else listOf(PUnit(null, occs))

    /** Whether a question unit passes every active filter of the context. */
    private fun passC(c: Cq, u: PUnit, ctx: Ctx, st: AnswerState): Boolean {
        val f = ctx.f
        // Topic filter: some topic node of the unit must be a selected topic or a descendant of
        // one.
        ctx.topicSet?.let { ts -> if (!topicNodesFor(c, u.occs, u.part).any { it in ts }) return false }
        ctx.scopeOverlay?.let { ov ->
            val any = topicNodesFor(c, u.occs, u.part).any {
                // Syllabus filter: some node must resolve, through its nearest ancestor with a
                // status, to included or short-only.
                syllabusStatus(it, ov) == "included" || syllabusStatus(it, ov) == "short-only"
            }
            if (!any) return false
        }
        // Outcome filter: some node must be among the topics linked to a selected outcome.
        ctx.outcomeSet?.let { os -> if (!topicNodesFor(c, u.occs, u.part).any { it in os }) return false }
        // Answered items are gathered once, and only when an item, formula or line filter needs
        // them.
        if (f["item"] != null || f["formula"] != null || f["line"] != null) {
            val items = answeredItems(u.occs, u.part)
            // item: some answered item must be selected.
            f["item"]?.let { vals -> if (!items.any { it in vals }) return false }
            f["formula"]?.let { fk ->
                // items without a model entry are skipped
                val any = items.any { id ->
                    val item = model.items[id] ?: return@any false
                    // An item matches when its formulaKey or its own id is among the filter
                    // values.
                    val key = QJson.v(item, "formulaKey")?.let { QJson.jsString(it) } ?: "\u0000undefined"
                    key in fk || id in fk
                }
                if (!any) return false
            }
            // line: some answered item must list a selected line id.
            f["line"]?.let { ln ->
                if (!items.any { id ->
                        QJson.arr(model.items[id], "lines").any { it is String && it in ln }
                    }) return false
            }
        }
        // answer: the unit passes when any listed state holds; agreement states compare with
        // st.agreement exactly.
        f["answer"]?.let { vals ->
            val ok = vals.any { v ->
                when (v) {
                    "conflict", "agree", "single" -> st.agreement == v
                    "auto-gradable" -> st.autoGradable
                    "has-solution" -> st.solution
                    "has-printed" -> st.printed
                    else -> false
                }
            }
            if (!ok) return false
        }
        return true
    }

  // Runs a query: collects the matching questions and their occurrences, sorts and pages the
  // resulting rows, and builds the result.
  private fun execute(q: Input, sort: String, ctx: Ctx): QueryResult {
    val f = ctx.f
    // Topic set: each resolved topic plus all of its descendants.
    ctx.topicSet = f.get("topic")?.let { topics ->
      val s = mutableSetOf<String>()
      topics.map { id -> s.addAll(descendants(id)) }; s
    }
    // Outcome set: topics whose outcomeRefs cite a selected outcome item through an included link,
    // plus their descendants.
    ctx.outcomeSet = f.get("outcome")?.let { outcomes ->
      val topics = mutableSetOf<String>()
      model.nodes.values.filter { n ->
        QJson.objects(n, "outcomeRefs").any {
          QJson.v(it, "itemId") in outcomes && linkOk(Link.of(it))
        }
      }.map { topics.addAll(descendants(QJson.jsString(QJson.v(it, "topicId")))); }
      topics
    }
    val matched = mutableListOf<Row>()
    var failTuples = 0
    // Each active question is matched in two passes, occurrences first and then sources, with part
    // units checked after each pass.
    for (c in model.active) {
      // Occurrence filters run first, so a question with no matching occurrence is skipped before
      // any source work.
      val oc = c.occs.filter { matchOcc(it, ctx) }; if (oc.isEmpty()) continue
      val st = answerState(c)
      val fails = mutableSetOf<Src>()
      // First pass over units built from the occurrence-matched set: failed sources of passing
      // units are gathered for the scope's unparsed count.
      unitsOf(oc, ctx.partFilter).map { u ->
        if (!passC(c, u, ctx, st)) return@map
        u.occs.forEach { o -> o.sources.forEach { s -> if (s.status == "failed") fails.add(s) } }
      }
      // A set per question counts each failed source once, even when its occurrence falls into
      // several part units.
      failTuples += fails.size
      val matchedOcc = mutableListOf<Occ>()
      val matchedSrcs = mutableListOf<Src>()
      for (o in oc) {
        // Without source filters, every matched occurrence is kept and its sources are not tested.
        if (!ctx.hasS) {
          matchedOcc.add(o); continue
        }
        val hit = o.sources.filter { matchSource(it, ctx) }
        // With source filters, an occurrence stays only if one of its sources matches.
        if (hit.isNotEmpty()) {
          matchedOcc.add(o); matchedSrcs.addAll(hit)
        }
      }
      if (matchedOcc.isEmpty()) continue
      // Units are rebuilt from the occurrences that survived source matching and checked again,
      // since dropping occurrences can change a unit's topics and answered items.
      for (u in unitsOf(matchedOcc, ctx.partFilter)) {
        if (!passC(c, u, ctx, st)) continue
        // Matched sources belonging to this unit's occurrences, compared by identity.
        val srcs = matchedSrcs.filter { s -> u.occs.any { it === s.occ } }
        // pool is what facets read: the matched sources under source filters, otherwise every
        // source of the unit's occurrences.
        val all = if (ctx.hasS) srcs else u.occs.flatMap { it.sources }
        val qt = all.filter { it.countable }
        val timesAll = timesAllOf(c)
        // Example: a question asked in four sittings, with an exam filter matching two, gives
        // timesIn 2 and timesAll 4; without source filters both are 4.
        val tIn = if (ctx.hasS) qt.map { it.tuple }.toSet().size else timesAll
        val minTimes = f.minTimesAsked
        // minTimesAsked compares with timesIn, so it counts only the sittings the other filters
        // kept.
        if (minTimes != null && tIn < minTimes) continue
        // newest is the latest sortYear among countable sources. The display is narrowed to the
        // unit's occurrences when occurrence filters or a part are in play.
        matched.add(
          Row(
            c, u.part, u.occs, srcs, all, st, timesAll, tIn,
            qt.mapNotNull { it.sortYear }.maxOrNull(), display(c, u.occs, ctx.hasO || u.part != null)
          )
        )
      }
    }
    // Counts reference-only rows and collects the books of displayed occurrences that are not
    // installed, both for the scope.
    val unavailable = mutableSetOf<String>(); var refOnly = 0
    matched.map { r ->
      if (r.d.referenceOnly) {
        refOnly += 1
      } else if (!installed(r.d.occ)) {
        unavailable.add(r.d.occ.bookId)
      }
    }
    var ranked = matched.toList()
    if (q.text != null) {
      // Query text is folded with key1 and tokenised; rows with no BM25 score leave the result.
      val qkey = QFold.tokens(QFold.key1(q.text)).map { it.text }
      ranked = ranked.mapNotNull { r ->
        val s = bm25(r.c.id, qkey); if (s != null) {
          r.score = s; r
        } else null
      }
    }
    // Final tie-break: question id, then part label, with the whole question compared as the empty
    // string.
    val tieBreak = Comparator<Row> { a, b ->
      var r = QFold.cmp(a.c.id, b.c.id)
      if (r == 0) r = QFold.cmp(a.part ?: "", b.part ?: "")
      r
    }
    // Rows without a year go last, and the others sort newest year first, for example 2023, then
    // 2021, then null.
    val newest = compareBy<Row>({ it.newest == null },
      { -(it.newest ?: 0) })
    // printed uses question-number or book order, and topic uses topic position then book order.
    // most-asked and relevance fall back to newest and then the tie-break.
    var cmp: Comparator<Row> =
      when (sort) {
        "most-asked" -> compareByDescending<Row> { it.timesIn }.then(newest).then(tieBreak)
        "printed" -> defaultOrder(f, tieBreak)
        "topic" -> topicOrder(tieBreak)
        "relevance" -> compareByDescending<Row> { it.score ?: 0L }.then(newest).then(tieBreak)
        else -> newest.then(tieBreak)
      }
    ranked = ranked.sortedWith(cmp).toMutableList()
    // The page holds one row per id#part key; ids stops the same key being added twice.
    val page = mutableListOf<Row>(); val ids = mutableSetOf<String>()
    ranked.map { r ->
      val key = "${r.c.id}#${r.part ?: ""}"
      if (ids.contains(key)) return@map
      val group = r.c.canonicalGroupId
      // A whole-question row of a canonical group stands for all members of that group.
      if (group != null && r.part == null) {
        // Every member of the group is placed here in groupMembers order: its own whole-question
        // row if it matched, otherwise an unmatched member row.
        model.groupMembers[group].orEmpty().map { gid ->
          val k = "$gid#"
          // This return only moves on to the next member; members already placed are skipped.
          if (ids.contains(k)) return@map
          // A member's own whole-question row is reused with matched true, even if it ranks
          // elsewhere.
          val live = ranked.lastOrNull { "${it.c.id}#${it.part ?: ""}" == k }
          if (live != null) {
            page.add(live.copy(true)); ids.add(k)
            return@map
          }
          // Members that are not active questions are skipped.
          val member = model.activeById[gid] ?: return@map
          // Unmatched member rows have no occurrences or sources, timesIn 0 and matched false.
          // They appear on the page but are excluded from facets and scope.
          page.add(
            Row(
              member, null, listOf(), listOf(), listOf(), answerState(member), timesAllOf(member),
              0,
              null, displayDefault(member), false
            )
          )
          ids.add(k)
        }
        // The row that triggered the expansion is added only through the member list.
        return@map
      }
      // Part rows and rows without a group are added as they are.
      ids.add(key); page.add(r.copy(true))
    }
    // Only matched rows feed facets and scope.
    val m = page.filter { it.matched }
    val facets = computeFacets(m, q.groupBy, ctx.hasS)
    var unreviewed = 0
    // The unreviewed count covers every page row, unmatched member rows included, and only under
    // preview.
    if (policy == "preview" && page.isNotEmpty()) {
      for (x in page) {
        if (flagsOf(x).contains("unreviewed")) {
          unreviewed += 1
        }
      }
    }
    val scope = buildScope(ctx, m, failTuples, refOnly, unavailable, unreviewed)
    var empty: String? = null
    // An empty page is EMPTY, or NOT_HELD when source filters are set and no source of any active
    // question matches them.
    if (page.isEmpty()) {
      empty = "EMPTY"
      if (ctx.hasS && model.active.none { c -> c.occs.any { it.sources.any { s -> matchSource(s, ctx) } } }) {
        empty = "NOT_HELD"
      }
    }
    // Example: limit null gives 50, 0 or a negative limit gives 1, and 500 gives 200.
    val pageSize = maxOf(1, minOf(MAX_LIMIT, q.limit ?: DEFAULT_LIMIT))
    // The cursor must be exactly "o:" followed by digits; anything else starts at 0. Offsets too
    // large for an Int become Int.MAX_VALUE, which yields an empty slice.
    val start = CURSOR.matchEntire(q.cursor ?: "")?.groupValues?.get(1).let { v ->
      if (v != null) BigInteger(v).let { if (it.bitLength() < 31) it.toInt() else Int.MAX_VALUE } else 0
    }
    // The end is computed in Long so that a start near Int.MAX_VALUE does not overflow.
    val slice = if (start >= page.size) emptyList() else page.subList(start,
      minOf(page.size.toLong(), start.toLong() + pageSize).toInt())
    // total is the full page size. The next cursor is "o:start+size" only when rows remain: with
    // 120 rows and size 50, start 0 yields "o:50" and start 100 yields none.
    return result(
      f, scope,
      reason = empty, total = page.size, facets = facets, items = slice.map { item(it) },
      sort = sort, cursor = if ((start.toLong() + pageSize < page.size)) "o:${start + pageSize}" else null,
      anchor = ctx.anchor
    )
  }


    /** Sort key from the digits of the first source's question number; cached on the row. */
    private fun questionNo(r: Row): Double = r.sortKey ?: run {
        // Question number from the first source with a truthy questionRef.
        val src = r.sources.firstOrNull { QJson.truthy(it.questionRef) }
        val d = if (src == null) Double.POSITIVE_INFINITY else {
            // All digits are concatenated, so "12(b)" gives 12 and "3.1" gives 31.
            val digits = QJson.jsString(QJson.v(src.questionRef as? JSONObject, "number"))
                .filter { it in '0'..'9' }
            // No source, or no digits, sorts last as positive infinity.
            if (digits.isEmpty()) Double.POSITIVE_INFINITY else digits.toBigDecimal().toDouble()
        }
        // sortKey is shared with topicPos; a run uses one sort, so at most one of them fills it.
        r.sortKey = d; d
    }

    /** Sort key from the earliest topic node the row belongs to; cached on the row. */
    private fun topicPos(r: Row): Double = r.sortKey ?: run {
        // Position of the earliest of the row's topic nodes in nodeOrder; no placed node gives
        // positive infinity.
        val t = topicNodesFor(r.c, r.occs, r.part)
            .mapNotNull { m.nodeOrder[it] }.minOrNull()?.toDouble()
            ?: Double.POSITIVE_INFINITY
        r.sortKey = t; t
    }

    /** Question-number order when the filter narrows to one exam paper, else book order; ties go to [tieBreak]. */
    private fun defaultOrder(filters: Filters, tieBreak: Comparator<Row>): Comparator<Row> = Comparator { a, b ->
        val papers = filters.get("examPaper")
        // Question-number order applies only when exactly one exam paper is filtered; otherwise
        // book order decides.
        val i = if (papers != null && papers.size == 1) dcmp(questionNo(a), questionNo(b))
        else cmpNumList(a.d.occ.bookOrder, b.d.occ.bookOrder)
        if (i == 0) tieBreak.compare(a, b) else i
    }

    /** Topic order, then book order; remaining ties go to [tieBreak]. */
    private fun topicOrder(tieBreak: Comparator<Row>): Comparator<Row> = Comparator { a, b ->
        dcmp(topicPos(a), topicPos(b)).takeIf { it != 0 }
            ?: cmpNumList(a.d.occ.bookOrder, b.d.occ.bookOrder).takeIf { it != 0 }
            ?: tieBreak.compare(a, b)
    }

    /**
     * Flags are computed once per row object; copy does not carry them over.
     */
    private fun flagsOf(r: Row): Set<String> = r.flags ?: flagsUncached(r).also { r.flags = it }

    private fun flagsUncached(r: Row): Set<String> {
        // Sorted by QFold.cmp so the flag order is fixed.
        val set = sortedSetOf<String>(Comparator { a, b -> QFold.cmp(a, b) })
        if (r.c.agreement == "conflict") set.add("conflict")
        // key-support-1 marks an MCQ question whose key rests on a single occurrence.
        if (r.c.occs.any { it.kind == "mcq" } && r.st.keySupport == 1) set.add("key-support-1")
        // Unmatched rows use all of the question's occurrences.
        val occs = if (r.matched) r.occs else r.c.occs
        if (occs.any { it.originId == "probable" }) set.add("origin-probable")
        if (r.c.isVariant) set.add("variant")
        // Rows without their own sources fall back to the countable sources of every occurrence.
        val sources = r.sources.ifEmpty { r.c.occs.flatMap { it.sources }.filter { it.countable } }
        if (sources.any { it.hasProfileBasis }) set.add("profile-derived")
        // Under preview, a row is unreviewed when the question is unconfirmed, any occurrence is
        // unconfirmed, or any link that carries a status is unconfirmed.
        if (policy == "preview") {
            val links = r.c.topicLinks + occs.flatMap { o -> o.topicLinks + o.parts.flatMap { it.links } }
            if (!r.c.confirmed || occs.any { !it.confirmed } ||
                links.any { !it.statusAbsent && !it.confirmed }
            ) set.add("unreviewed")
        }
        // Flagged whenever the answer state records no printed answer.
        if (!r.st.printed) set.add("no-printed-answer")
        return set
    }

    private fun item(r: Row): QueryItem {
        val d = r.d
        // Source and occurrence ids are sorted by QFold.cmp, and unmatched rows list no
        // occurrences. Shown content gets a DisplayRef and a page reference, while reference-only
        // rows get only the reference. Occurrence and distinct-book counts cover the whole
        // question, and times are null without exam papers.
        return QueryItem(
            QKey(r.c.id, r.part),
            r.c.canonicalGroupId,
            r.sources.mapNotNull { it.id }.distinct().sortedWith { a, b -> QFold.cmp(a, b) },
            (if (r.matched) r.occs.map { it.id } else emptyList()).sortedWith { a, b -> QFold.cmp(a, b) },
            if (d.referenceOnly) null else DisplayRef(d.occ.bookId, d.occ.editionId ?: "", d.occ.id),
            if (d.referenceOnly) ReferenceRow(d.occ.bookId, d.pageId ?: "", d.printedLabel ?: "") else null,
            r.c.occs.size,
            r.c.occs.map { it.bookId }.toSet().size,
            if (frequency) r.timesIn else null,
            if (frequency) r.timesAll else null,
            flagsOf(r),
            r.matched,
            if (d.referenceOnly) null else ReferenceRow(d.occ.bookId, d.pageId ?: "", d.printedLabel ?: ""),
            r.score,
        )
    }

    private fun computeFacets(rows: List<Row>, groupBy: String?, hasS: Boolean): List<Facet> {
        // With groupBy, only that dimension is counted; otherwise every facet dimension is.
        val dims = if (groupBy != null) listOf(groupBy) else FACET_DIMS
        val out = ArrayList<Facet>()
        for (dim in dims) {
            val counts = HashMap<String, Int>()
            for (row in rows) {
                // Facet exam data comes from the non-failed exam sources in the row's source list
                // or pool.
                val exams = (if (hasS) row.sources else row.pool)
                    .filter { it.kind == "exam" && it.status != "failed" }
                // year counts only parsed sources. The default branch is part, using the row's
                // part or else all part labels of its occurrences.
                val values: List<String?> = when (dim) {
                    "book" -> row.occs.map { it.bookId }
                    "exam" -> exams.map { it.examId }
                    "kind" -> row.occs.map { it.kind }
                    "year" -> exams.filter { it.status == "parsed" }.map { it.startYear?.toString() }
                    "institution" -> exams.map { it.institutionId }
                    else -> if (row.part != null) listOf(row.part) else row.occs.flatMap { it.partLabels }
                }
                // Each row counts at most once per value.
                for (v in values.filterNotNull().distinct()) counts[v] = (counts[v] ?: 0) + 1
            }
            // Values of each dimension are listed in QFold.cmp order.
            for ((value, n) in counts.entries.sortedWith { a, b -> QFold.cmp(a.key, b.key) }) {
                out.add(Facet(dim, value, n))
            }
        }
        return out
    }

    private fun buildScope(
        ctx: Ctx,
        rows: List<Row>,
        unparsed: Int,
        excludedByRights: Int,
        notInstalled: Set<String>,
        unreviewed: Int
    ): QueryScope {
        val f = ctx.f

        // group the occurrences' chapters per book edition
        val groups = LinkedHashMap<String, Triple<String, String?, LinkedHashSet<String?>>>()
        for (row in rows) {
            for (occ in row.occs) {
                groups.getOrPut("${occ.bookId}|${occ.editionId}") {
                    Triple(occ.bookId, occ.editionId, LinkedHashSet())
                }.third.add(occ.bookChapterId)
            }
        }

        val books = ArrayList<ScopeBook>()
        // Groups are sorted by book id, then by edition id with null treated as empty.
        val sortedGroups = groups.values.sortedWith { a, b ->
            var cmp = QFold.cmp(a.first, b.first)
            if (cmp == 0) {
                cmp = QFold.cmp(a.second ?: "", b.second ?: "")
            }
            cmp
        }
        for ((bookId, editionId, chapterIds) in sortedGroups) {
            // Null and empty chapter ids are dropped.
            val chapters = chapterIds.filterNotNull()
                .filter { it.isNotEmpty() }
                .sortedWith { a, b -> QFold.cmp(a, b) }
            // A group counts as installed only when every chapter's book/edition/chapter key is in
            // installedChapters.
            val installed = chapters.all { model.installedChapters.contains("$bookId/$editionId/$it") }
            // a book without chapter ids still shows up, as installed
            if (chapters.isEmpty()) {
                // Emits one entry with an empty chapter id.
                books.add(ScopeBook(ChapterKey(bookId, editionId ?: "", ""), true))
            }
            for (chapterId in chapters) {
                books.add(ScopeBook(ChapterKey(bookId, editionId ?: "", chapterId), installed))
            }
        }

        // Copy of the context without years, lastYears and examPaper and with no window. The scope
        // can then list every year the other source filters allow.
        val unwindowed = Ctx(
            f.copyWithoutWindow(), null, ctx.scopeOverlay, ctx.hasS, ctx.hasO,
            ctx.partFilter, ctx.anchor
        )
        // years the filtered sources cover, ignoring the date window
        val years: List<Int> =
            if (listOf("institution", "institutionKind", "exam", "family", "category", "unit", "level")
                    .any { f.has(it) }
            ) {
                // Years are listed only when one of these source filters is set. They come from
                // countable sources of all active questions, sorted and de-duplicated.
                model.active.flatMap { cq ->
                    cq.occs.flatMap { occ ->
                        occ.sources
                            .filter { it.countable && matchSource(it, unwindowed) }
                            .mapNotNull { it.startYear }
                    }
                }.distinct().sorted()
            } else {
                emptyList()
            }

        // An exam paper is kept when its tuple fits the exam, institution and unit filters and, if
        // a window is set, its session start year lies inside it.
        val papers: List<Pair<String, String>> = raw.examPapers?.filter { paper ->
            val tuple = QJson.obj(paper, "tuple") ?: JSONObject()
            val exams = f.get("exam")
            if (exams != null && !exams.contains(QJson.v(tuple, "examId"))) return@filter false
            val institutions = f.get("institution")
            if (institutions != null && !institutions.contains(QJson.v(tuple, "institutionId"))) return@filter false
            val units = f.get("unit")
            if (units != null && !units.contains(QJson.v(tuple, "unitId"))) return@filter false
            val startYear = QJson.obj(tuple, "session")?.let { QJson.int(it, "startYear") }
            val window = ctx.window
            !(window != null && (startYear == null || startYear < window.from || startYear > window.to))
        }?.map { paper ->
            val paperId = QJson.v(paper, "examPaperId")?.let { QJson.jsString(it) } ?: ""
            // Completeness defaults to "unknown", and the paper id defaults to an empty string.
            val completeness = QJson.obj(paper, "completeness")?.let { c ->
                QJson.v(c, "value")?.takeIf { QJson.truthy(it) }?.let { QJson.jsString(it) }
            } ?: "unknown"
            paperId to completeness
        }?.sortedWith { a, b -> QFold.cmp(a.first, b.first) } ?: emptyList()

        val calendars = coveringCalendars(f)
        val missing = ArrayList<MissingSitting>()
        if (calendars.isNotEmpty()) {
            // Countable sources of every active question, not just the matched rows.
            val countable = model.active.flatMap { cq ->
                cq.occs.flatMap { occ -> occ.sources.filter { it.countable } }
            }
            for (calendar in calendars) {
                for (ref in calendar.sittings) {
                    val window = ctx.window
                    // Sittings that were not held, fall outside the filters, or lie outside the
                    // window are never reported missing.
                    if (!ref.held || !sittingInFilter(ref, f) ||
                        (window != null && (ref.startYear < window.from || ref.startYear > window.to))
                    ) continue
                    // a held sitting is missing when no countable source comes from it
                    val found = countable.any { src ->
                        src.examId == ref.examId && src.startYear == ref.startYear &&
                            (ref.institutionId.isNullOrEmpty() || src.institutionId == ref.institutionId) &&
                            (ref.unitId.isNullOrEmpty() || src.unitId == ref.unitId)
                    }
                    if (found) continue
                    missing.add(
                        MissingSitting(
                            ref.examId,
                            ref.institutionId?.takeIf { it.isNotEmpty() },
                            ref.startYear,
                            ref.endYear,
                            ref.unitId?.takeIf { it.isNotEmpty() }
                        )
                    )
                }
            }
            // Sorted by exam, then institution with null treated as empty, then start year.
            missing.sortWith { a, b ->
                QFold.cmp(a.examId, b.examId).takeIf { it != 0 }
                    ?: QFold.cmp(a.institutionId ?: "", b.institutionId ?: "").takeIf { it != 0 }
                    ?: a.startYear.compareTo(b.startYear)
            }
        }

        // Calendar coverage goes out as a flag next to the missing sittings.
        return QueryScope(
            books, papers, calendars.isNotEmpty(), missing,
            notInstalled.sortedWith { a, b -> QFold.cmp(a, b) },
            unparsed, unreviewed, excludedByRights, years
        )
    }

    /**
     * Scope for failed and early-empty results: only calendar coverage is computed, and only when
     * filters exist.
     */
    private fun emptyScope(f: Filters?): QueryScope =
        QueryScope(
            emptyList(), emptyList(),
            f != null && coveringCalendars(f).isNotEmpty(), emptyList(),
            emptyList(), 0, 0, 0, emptyList()
        )

    private fun result(
        f: Filters? = null,
        scope: QueryScope? = null,
        reason: String? = null,
        error: String? = null,
        unsupported: String? = null,
        candidates: List<AliasHit> = emptyList(),
        total: Int = 0,
        facets: List<Facet> = emptyList(),
        items: List<QueryItem> = emptyList(),
        sort: String,
        cursor: String? = null,
        anchor: Anchor? = null
    ): QueryResult {
        // Without an explicit anchor, the release anchor and basis are reported.
        val usedAnchor = anchor ?: Anchor(releaseAnchor, "release")
        // Filters are serialised with toJson; no filters gives "{}".
        val filtersJson = f?.toJson() ?: "{}"
        val usedScope = scope ?: emptyScope(f)
        val aliasCandidates = candidates.map { AliasCandidate(it.dimension, it.id, it.label) }
        return QueryResult(
            filtersJson, usedScope, reason, error, aliasCandidates, total, facets, items, cursor,
            frequency, usedAnchor.year, usedAnchor.basis, sort, unsupported
        )
    }


    // ================================================================================
    // Types
    // ================================================================================

    private class Ctx(val f: Filters, val window: Win?, val scopeOverlay: List<ScopeOverlay>?,
                      val hasS: Boolean, val hasO: Boolean, val partFilter: List<String>?, val anchor: Anchor) {
        /**
         * Both sets are filled by execute before matching; null means the filter is not set.
         */
        var outcomeSet: Set<String>? = null
        var topicSet: Set<String>? = null
    }
    private class Row(val c: Cq, val part: String?, val occs: List<Occ>, val sources: List<Src>,
                      val pool: List<Src>, val st: AnswerState, val timesAll: Int, val timesIn: Int,
                      val newest: Int?, val d: Display, var matched: Boolean = true) {
        /**
         * Memo for flagsOf.
         */
        var flags: Set<String>? = null
        /**
         * BM25 score, set only for text queries.
         */
        var score: Long? = null
        /**
         * Memo for questionNo or topicPos.
         */
        var sortKey: Double? = null

        /**
         * Copies with a new matched value, keeping score and sortKey but not flags.
         */
        fun copy(matched: Boolean): Row {
            val row = Row(c, part, occs, sources, pool, st, timesAll, timesIn, newest, d, matched)
            row.score = score
            row.sortKey = sortKey
            return row
        }
    }
    /**
     * examId stays raw so filtersJson echoes it; year is compared with examYear as a double.
     */
    private class Syllabus(val examId: Any?, val year: Double)

    // ================================================================================
    // Filters
    // ================================================================================

    private class Filters {
        /**
         * Resolved ids per dimension in resolution order; toJson re-orders them by ALL_DIMS.
         */
        val ids = LinkedHashMap<String, List<String>>()
        var minTimesAsked: Long? = null
        var lastYears: Long? = null
        var lastYearsWindow: Win? = null
        var syllabus: Syllabus? = null
        var years: Win? = null
        var bookRef: List<BookRefF>? = null

        /**
         * Scalar filters are named fields. Any other dimension is present when it has an ids
         * entry, even an empty one.
         */
        fun has(d: String) = when (d) {
            "minTimesAsked" -> minTimesAsked != null; "lastYears" -> lastYears != null
            "lastYearsWindow" -> lastYearsWindow != null; "syllabus" -> syllabus != null
            "years" -> years != null; "bookRef" -> bookRef != null
            else -> ids.containsKey(d)
        }
        operator fun get(d: String): List<String>? = ids[d]
        /**
         * Drops years, lastYears, lastYearsWindow and examPaper, and keeps the rest, including
         * syllabus, bookRef and minTimesAsked.
         */
        fun copyWithoutWindow(): Filters {
            val n = Filters(); n.ids.putAll(ids); n.ids.remove("examPaper")
            n.bookRef = bookRef; n.minTimesAsked = minTimesAsked; n.syllabus = syllabus
            return n
        }
        /**
         * Emits set dimensions in ALL_DIMS order, with lastYearsWindow appended last.
         */
        fun toJson(): String {
            val o = LinkedHashMap<String, Any?>()
            for (d in ALL_DIMS) when (d) {
                "minTimesAsked" -> minTimesAsked?.let { o[d] = it }
                "lastYears" -> lastYears?.let { o[d] = it }
                "syllabus" -> syllabus?.let { s ->
                    val m = LinkedHashMap<String, Any?>()
                    // examId is omitted when null; year is always written.
                    s.examId?.let { m["examId"] = it }; m["year"] = s.year; o[d] = m
                }
                "years" -> years?.let { o[d] = LinkedHashMap<String, Any?>().apply { put("from", it.from); put("to", it.to) } }
                "bookRef" -> bookRef?.let { o[d] = it.map { bf -> bf.out } }
                else -> ids[d]?.let { o[d] = it }
            }
            lastYearsWindow?.let { o["lastYearsWindow"] = LinkedHashMap<String, Any?>().apply { put("from", it.from); put("to", it.to) } }
            return QJson.write(o)
        }
    }

    /**
     * Holds shared constants, the model cache and the numeric helpers.
     */
    companion object {
        // BM25 parameters.
        private const val B = 0.75
        /**
         * BM25 saturation and length-normalisation constants, used as shown on bm25.
         */
        private const val K1 = 1.2

        /**
         * Page size when no limit is given, and the cap any limit is clamped to.
         */
        private const val DEFAULT_LIMIT = 50
        private const val MAX_LIMIT = 200

        const val QUERY_VERSION: String = "query-1"

        /**
         * Cursor format: "o:" followed by a decimal offset.
         */
        private val CURSOR = Regex("^o:([0-9]+)$")

        /**
         * Source-level dimensions; setting any of them makes execute test each source.
         */
        private val S_DIMS = listOf(
            "institution","institutionKind","exam","family","category","level","unit",
            "shift","format","years","lastYears","examPaper","bookRef",
        )
        /**
         * Occurrence-level dimensions; setting any of them makes the display come from the matched
         * occurrences.
         */
        private val O_DIMS = listOf("kind","subtype","origin","book","edition","bookChapter","author","language","page")
        private val P_DIMS = listOf("part")
        /**
         * Question-level dimensions, checked per unit in passC or against counts.
         */
        private val C_DIMS = listOf("topic","syllabus","outcome","formula","line","item","minTimesAsked","answer","paper")
        /**
         * This order fixes the order of supportedDimensions and filtersJson; text comes last.
         */
        private val ALL_DIMS = S_DIMS + O_DIMS + P_DIMS + C_DIMS + "text"

        /**
         * Always reported as unsupported.
         */
        private val ALWAYS_UNSUPPORTED = setOf("marks")

        private val KINDS = listOf("mcq", "cq", "short", "written")
        /**
         * Part labels in the order units are produced.
         */
        internal val PARTS = listOf("ক", "খ", "গ", "ঘ")
        private val LEVELS = listOf("ssc", "hsc")
        private val INSTITUTION_KINDS =
            listOf("board", "university", "medical-college", "school-college", "cadet", "other")
        private val ANSWER_STATES =
            listOf("agree", "single", "conflict", "has-printed", "has-solution", "auto-gradable")
        private val LANGUAGES = listOf("bn", "en")
        private val SORTS = listOf("newest", "most-asked", "printed", "topic", "relevance")
        private val GROUP_BY = listOf("institution","exam","year","book","part","kind")
        private val FACET_DIMS = listOf("institution","exam","year","book","part","kind")
        /**
         * Dimensions resolved by value-set predicates instead of by ids or aliases.
         */
        private val VALUE_SET_DIMS = listOf(
            "institutionKind","level","format","shift","examPaper","kind","subtype","origin",
            "book","edition","bookChapter","language","page","part","outcome","item","formula",
            "line","answer","paper",
        )


        /**
         * The annual release boundary of [paper]: the newest sortYear on a countable
         * source in the active corpus.
         */
        fun releaseAnchor(paper: PaperData, policy: String? = null): Int? {
            // Computes the anchor without an engine, using the same default policy rule as the
            // constructor but no index.
            val raw = RawPaper.of(paper)
            return anchorOf(modelFor(paper, raw, policy ?: if (raw.channel == "preview") "preview" else "release"))
        }

        // Models are cached per paper and policy only while the raw paper is the one
        // attached to the paper; typed or detached raws get a fresh Model each time.
        private val models: MutableMap<PaperData, MutableMap<String, Model>> = java.util.WeakHashMap()

        private fun modelFor(paper: PaperData, raw: RawPaper, policy: String): Model {
            // A typed or detached raw paper gets a new, uncached Model.
            if (raw.typed || RawPaper.attached(paper) !== raw) return Model(raw, paper, policy)
            // The cache is shared by all engines, so access is guarded. WeakHashMap lets an entry
            // go once its paper is no longer reachable.
            synchronized(models) {
                return models.getOrPut(paper) { HashMap() }.getOrPut(policy) { Model(raw, paper, policy) }
            }
        }

        /**
         * Newest sortYear on a countable source. For example, countable years 2021 and 2023 with
         * an uncountable 2024 give 2023.
         */
        private fun anchorOf(m: Model): Int? {
            var anchor: Int? = null
            for (q in m.active) for (oc in q.occs) for (s in oc.sources) {
                val sy = s.sortYear ?: continue
                if (s.countable && (anchor == null || sy > anchor)) anchor = sy
            }
            return anchor
        }

        // Sign of x - y; NaN differences count as equal.
        private fun dcmp(x: Double, y: Double): Int {
            // Example: infinity minus infinity is NaN, so two unranked values tie.
            val d = x - y
            return if (d.isNaN() || d == 0.0) 0 else if (d > 0.0) 1 else -1
        }

        // Element-wise comparison; a missing element counts as negative infinity.
        private fun cmpNumList(a: DoubleArray, b: DoubleArray): Int {
            // Example: [1, 2] against [1, 2, 3] compares -infinity with 3 at index 2 and returns
            // -1. A NaN element on either side returns 1.
            val n = maxOf(a.size, b.size)
            for (i in 0 until n) {
                val av = if (i < a.size) a[i] else Double.NEGATIVE_INFINITY
                val bv = if (i < b.size) b[i] else Double.NEGATIVE_INFINITY
                if (av != bv || av.isNaN()) return if (av < bv) -1 else 1
            }
            return 0
        }

        /**
         * "p1#l3" gives "p1"; a ref without '#' is its own page.
         */
        internal fun pageOfRef(r: String): String = r.substringBefore('#')

        /**
         * Reads a plain number, or an object's startYear and else its year, or coerces anything
         * else through jsNumber.
         */
        internal fun yearOf(v: Any?): Double? {
            if (v == null || v == JSONObject.NULL) return null
            return when (v) {
                is Number -> v.toDouble()
                is JSONObject -> (QJson.v(v, "startYear") ?: QJson.v(v, "year"))?.let { QJson.jsNumber(it) }
                else -> QJson.jsNumber(v)
            }
        }

        /**
         * Bounds are inclusive and optional: validFrom 2018 with validTo 2020 accepts 2020 and
         * rejects 2021.
         */
        internal fun validAt(x: JSONObject?, year: Int): Boolean {
            val from = yearOf(QJson.v(x, "validFrom"))
            val to = yearOf(QJson.v(x, "validTo"))
            return (from == null || year >= from) && (to == null || year <= to)
        }
    }
}

package com.ixdevia.student.spike.learn.qbank

import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.MyBook
import com.ixdevia.student.spike.learn.bookdata.PaperData
import com.ixdevia.student.spike.learn.index.LearnIndex
import java.util.Collections
import java.util.WeakHashMap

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
     * Built first because policy, model, aliasIndex and paperId all read from it.
     */
    private val raw = RawPaper.of(paper, index)
    val policy: String = policy ?: if (raw.channel == "preview") "preview" else "release"
    /**
     * `this.policy` is the resolved value; the bare parameter may still be null here.
     */
    private val model: Model = modelFor(paper, raw, this.policy)
    private val aliasIndex: AliasIndex = AliasIndex.build(raw.vocab, raw.topicMap)

    /** The topic map's `paper.id`, else its `paperId`. */
    private val paperId: String? =
        QJson.obj(raw.topicMap, "paper")?.let { QJson.v(it, "id") }?.let { QJson.jsString(it) }
            ?: QJson.v(raw.topicMap, "paperId")?.let { QJson.jsString(it) }

    /** Set when the paper carries its exam papers. */
    private val frequency: Boolean = raw.examPapers != null

    val releaseAnchor: Int? = anchorOf(model)

    // The reader's own books first, then current occurrences, then "nctb" books, then book rank, then id.
    private val displayOrder: Comparator<Occ> = Comparator { a, b ->
        val mine = (if (inMyBooks(b)) 1 else 0) - (if (inMyBooks(a)) 1 else 0)
        // Each step subtracts a's flag from b's, so the occurrence with the flag set sorts first.
        if (mine != 0) return@Comparator mine
        val current = (if (b.current) 1 else 0) - (if (a.current) 1 else 0)
        if (current != 0) return@Comparator current
        // Role decides only when both have a book; otherwise rank decides, and a missing book
        // ranks as infinity, so it sorts last.
        if (a.book != null && b.book != null) {
            val role = (if (b.book.role == "nctb") 1 else 0) - (if (a.book.role == "nctb") 1 else 0)
            if (role != 0) return@Comparator role
        }
        val rank = dcmp(
            a.book?.rank ?: Double.POSITIVE_INFINITY,
            b.book?.rank ?: Double.POSITIVE_INFINITY,
        )
        // Ties on rank fall back to id, so the order is total and repeatable.
        if (rank == 0) QFold.cmp(a.id, b.id) else rank
    }

    private val defaultDisplay = HashMap<String, Display>()

    // --- corpus for the `text` dimension: per question, its default occurrence's lines ---
    private val corpus = HashMap<String, Doc>()
    private val df = HashMap<String, Int>()
    private val corpusN: Int
    private val avgdl: Double

    init {
        // Long, so summing many document lengths cannot overflow Int.
        var totalLen = 0L
        for (cq in model.active) {
            val display = displayDefault(cq)
            // Only questions whose default occurrence shares content and is installed join the
            // corpus, and only they count toward corpusN, df and avgdl.
            if (!display.referenceOnly && installed(display.occ)) {
                val termFreqs = LinkedHashMap<String, Int>()
                var len = 0
                for (ref in display.occ.textRefs) {
                    // Line refs that resolve to no line are skipped and add nothing to the length.
                    val line = paper.lines.line(LineRef(ref)) ?: continue
                    for (token in QFold.tokens(line.textKey)) {
                        termFreqs[token.text] = (termFreqs[token.text] ?: 0) + 1
                        len++
                    }
                }
                corpus[cq.id] = Doc(len, termFreqs)
                totalLen += len
                // Map keys are unique, so df grows by one per document containing the term,
                // however often it appears there.
                for (term in termFreqs.keys) {
                    df[term] = (df[term] ?: 0) + 1
                }
            }
        }
        corpusN = corpus.size
        // An empty corpus gives avgdl 0.0 rather than dividing by zero.
        avgdl = if (corpusN > 0) totalLen.toDouble() / corpusN else 0.0
    }

    private val allSources: List<Src> = model.occurrences.values.flatMap { it.sources }

    // Every dimension, minus those this paper's data cannot answer.
    private val supported: Set<String> = LinkedHashSet(ALL_DIMS).also { set ->
        fun drop(s: String, z: Boolean) {
            if (z) set.remove(s)
        }
        drop("subtype", model.subtypes.isEmpty())
        drop("examPaper", !frequency)
        drop("minTimesAsked", !frequency)
        drop("syllabus", scopes.isEmpty())
        drop("unit", model.units.isEmpty())
        drop("family", model.families.isEmpty())
        drop("category", model.categories.isEmpty())
        drop("author", model.authors.isEmpty())
        // Shift is supported only if at least one source carries a shift; format and bookRef
        // follow the same rule.
        drop("shift", allSources.none { it.shift != null })
        drop("format", allSources.none { it.format != null })
        drop("bookRef", allSources.none { it.kind == "book-reference" })
        drop("outcome", model.nodes.values.none { QJson.arr(it, "outcomeRefs").isNotEmpty() })
        drop("formula", model.items.values.none { QJson.truthy(QJson.v(it, "formulaKey")) })
        drop("item", model.items.isEmpty())
        // Line filtering is dropped together with item whenever the paper has no items.
        drop("line", model.items.isEmpty())
        drop("language", model.books.values.none { QJson.truthy(it.language) })
    }

    // --- cache slots ---
    private val valueSetCache = HashMap<String, (Any?) -> Boolean>()
    private val topicResolveCache = HashMap<String, List<String>>()
    private val topicNodesCache = HashMap<String, List<String>>()
    private val timesCache = HashMap<String, Int>()
    private val stCache = HashMap<String, AnswerState>()

    /**
     * Returns a new set in ALL_DIMS order, so callers cannot change supported.
     */
    fun supportedDimensions(): Set<String> = ALL_DIMS.filterTo(mutableSetOf()) { supported.contains(it) }

    private class Doc(
        val len: Int,
        val termFreqs: Map<String, Int>,
    )

    private class AnswerState(
        val agreement: String?,
        val printed: Boolean,
        val solution: Boolean,
        val keySupport: Int,
        val autoGradable: Boolean,
    )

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
         * A missing book or missing rights falls back to RightsM.NONE.
         */
        val rights = o.book?.rights ?: RightsM.NONE
        /**
         * An excerpt is allowed only under a set limit, e.g. maxLinesPerItem 3 allows 3 lines but
         * not 4.
         */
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

    companion object {
        // BM25 parameters.
        private const val B = 0.75
        private const val K1 = 1.2

        private const val DEFAULT_LIMIT = 50
        private const val MAX_LIMIT = 200

        const val QUERY_VERSION: String = "query-1"

        /**
         * Accepts only "o:" followed by digits, e.g. "o:40"; anything else fails to match.
         */
        private val CURSOR = Regex("^o:([0-9]+)$")

        private val S_DIMS = listOf(
            "institution","institutionKind","exam","family","category","level","unit",
            "shift","format","years","lastYears","examPaper","bookRef",
        )
        private val O_DIMS = listOf("kind","subtype","origin","book","edition","bookChapter","author","language","page")
        private val P_DIMS = listOf("part")
        private val C_DIMS = listOf("topic","syllabus","outcome","formula","line","item","minTimesAsked","answer","paper")
        /**
         * Order here sets the order of supportedDimensions().
         */
        private val ALL_DIMS = S_DIMS + O_DIMS + P_DIMS + C_DIMS + "text"

        private val ALWAYS_UNSUPPORTED = setOf("marks")

        private val KINDS = listOf("mcq", "cq", "short", "written")
        private val PARTS = listOf("ক", "খ", "গ", "ঘ")
        private val LEVELS = listOf("ssc", "hsc")
        private val INSTITUTION_KINDS =
            listOf("board", "university", "medical-college", "school-college", "cadet", "other")
        private val ANSWER_STATES =
            listOf("agree", "single", "conflict", "has-printed", "has-solution", "auto-gradable")
        private val LANGUAGES = listOf("bn", "en")
        private val SORTS = listOf("newest", "most-asked", "printed", "topic", "relevance")
        private val GROUP_BY = listOf("institution","exam","year","book","part","kind")
        private val FACET_DIMS = listOf("institution","exam","year","book","part","kind")
        private val VALUE_SET_DIMS = listOf(
            "institutionKind","level","format","shift","examPaper","kind","subtype","origin",
            "book","edition","bookChapter","language","page","part","outcome","item","formula",
            "line","answer","paper",
        )

        // Built models per paper, held weakly.
        private val models: MutableMap<PaperData, Map<String, Model>> =
            Collections.synchronizedMap(WeakHashMap())
    }
}

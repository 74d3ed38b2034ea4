package com.ixdevia.student.spike.learn.qbank

import com.ixdevia.student.spike.learn.bookdata.ChapterKey
import com.ixdevia.student.spike.learn.bookdata.PaperData
import com.ixdevia.student.spike.learn.bookdata.PaperFiles
import com.ixdevia.student.spike.learn.bookdata.PaperParser
import com.ixdevia.student.spike.learn.bookdata.PracticeMerge
import com.ixdevia.student.spike.learn.bookdata.ReleaseDoc
import com.ixdevia.student.spike.learn.index.LearnIndex
import java.util.Collections
import java.util.WeakHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * The raw paperlet views of a [PaperData]. Two assemblies: [read] (from the delivered bytes) and [fromTyped]
 * (projected back from the typed corpus). [of] consults the registry first; [parse] parses and attaches.
 */
class RawPaper internal constructor(
    internal val release: JSONObject,
    internal val topicMap: JSONObject,
    internal val vocab: JSONObject,
    internal val bookDoc: JSONObject?,
    private val bankSource: () -> ByteArray?,
    internal val examPapers: List<JSONObject>?,
    internal val items: Map<String, JSONObject>,
    /** "book/edition/chapter" keys of the chapters that have a content or knowledge doc installed. */
    internal val installedChapters: Set<String>,
    /** Corpus-built view (see [fromTyped]), not read from delivered bytes. */
    val typed: Boolean,
    /** The chapter practice fragments, merged into [bank]. */
    internal val practice: List<Pair<ChapterKey, JSONObject>> = emptyList(),
) {
    /** The question bank as a full doc, read on each call, with the chapter practice merged in. */
    internal fun bank(): JSONObject {
        // Unparseable bank bytes give an empty doc instead of throwing. Nothing is cached, so
        // every call reads the file again.
        val parsed = bankSource()?.let { b ->
            try { QJson.parseObject(String(b, Charsets.UTF_8)) } catch (e: IllegalArgumentException) { null }
        }
        val doc = parsed ?: JSONObject()
        return if (practice.isEmpty()) doc else PracticeMerge.merge(doc, practice)
    }
    val releaseId: String? get() = QJson.str(release, "releaseId")
    val channel: String get() = QJson.str(release, "channel") ?: "preview"

    companion object {
        // Weak keys: a registered view stays collectable together with its PaperData.
        private val registry: MutableMap<PaperData, RawPaper> = Collections.synchronizedMap(WeakHashMap())

        /**
         * The pattern is anchored, and each segment excludes "/", so nested paths never match.
         */
        private val CHAPTER_FILE = Regex("^book-chapter/([^/]+)/([^/]+)/([^/]+)/(book-content-1|knowledge-1|practice-1)\\.json$")

        /**
         * Build the raw views from bytes. Iterates the release manifest's paths by syntax; a chapter counts as
         * installed from any of its content or knowledge docs, and missing files are simply absent. JSON that
         * fails to parse is treated as absent.
         */
        fun read(files: PaperFiles, releaseJson: ByteArray): RawPaper {
            val release = ReleaseDoc.parse(releaseJson).json
            fun doc(p: String): JSONObject? = files.read(p)?.let {
                try { QJson.parseObject(String(it, Charsets.UTF_8)) } catch (e: IllegalArgumentException) { null }
            }
            val examPaper = doc("paper-core/exam-paper-1.json")
            val items = mutableMapOf<String, JSONObject>(); val chapters = mutableSetOf<String>()
            val practiceDocs = mutableListOf<Pair<ChapterKey, JSONObject>>()
            // Paths are deduplicated and sorted with QFold.cmp so each file is read once and in a
            // fixed order. When two knowledge docs share an itemId, the later one in this order
            // wins at the items map.
            for (p in QJson.objects(release, "contains").mapNotNull { QJson.str(it, "path") }.distinct().sortedWith { a, b -> QFold.cmp(a, b) }) {
                val m = CHAPTER_FILE.matchEntire(p) ?: continue
                val d = doc(p) ?: continue
                // A practice fragment does not mark its chapter as installed. It is only collected
                // here and filtered after the loop, because its path may sort before the chapter's
                // content or knowledge doc.
                if (m.groupValues[4] == "practice-1") {
                    practiceDocs.add(ChapterKey(m.groupValues[1], m.groupValues[2], m.groupValues[3]) to d)
                    continue
                }
                chapters.add("${m.groupValues[1]}/${m.groupValues[2]}/${m.groupValues[3]}")
                // A book-content doc marks the chapter installed but contributes no items.
                if (m.groupValues[4] != "knowledge-1") continue
                // Items without an itemId are skipped. Ids are keyed by their JS string form, so
                // equal numeric and string ids collide.
                for (it in firstList(d, "items")) QJson.v(it, "itemId")?.let { id -> items[QJson.jsString(id)] = it }
            }
            // A missing topic map still yields a "nodes" array, so readers of nodes never meet an
            // absent key.
            val topicMap = doc("paper-core/topic-map-1.json") ?: JSONObject().put("nodes", JSONArray())
            val vocab = doc("paper-core/vocab-1.json") ?: JSONObject()
            val book = doc("paper-core/book-1.json")
            // The bank is not read here; [bank] reads it on demand.
            val bankSource = { files.read("paper-core/question-bank-1.json") }
            // "examPapers" is preferred over "papers". A missing exam-paper doc gives null, while
            // a doc with neither array gives an empty list.
            val papers = examPaper?.let { firstList(it, "examPapers", "papers") }
            // Keep a practice fragment only if its chapter has a content or knowledge doc installed.
            val practiceShipped = practiceDocs.filter { "${it.first.bookId}/${it.first.editionId}/${it.first.bookChapterId}" in chapters }
            return RawPaper(release, topicMap, vocab, book, bankSource, papers, items, chapters, false, practiceShipped)
        }

        /** Parse and attach the raw view read from the same bytes. */
        fun parse(files: PaperFiles, releaseJson: ByteArray): PaperData =
            PaperParser.parse(files, releaseJson).also { attach(it, files, releaseJson) }
        /**
         * Registering again replaces any earlier view for the same paper.
         */
        fun attach(paper: PaperData, files: PaperFiles, releaseJson: ByteArray) = attach(paper, read(files, releaseJson))

        /** Prefers the registry; else reads and attaches the paper's delivered bytes; else the corpus-built view. */
        fun of(paper: PaperData, index: LearnIndex? = null): RawPaper =
            registry[paper]
                ?: paper.delivered?.let { read(it.files, it.releaseJson).also { r -> attach(paper, r) } }
                ?: fromTyped(paper, index)

        /** Register a [read] result under the paper it came from. */
        fun attach(paper: PaperData, raw: RawPaper) { registry[paper] = raw }

        /** The registered view, without building one. */
        fun attached(paper: PaperData): RawPaper? = registry[paper]

        /** The objects of the first of [keys] that holds an array; empty if none does. */
        internal fun firstList(doc: JSONObject, vararg keys: String): List<JSONObject> =
            keys.firstNotNullOfOrNull { QJson.v(doc, it) as? JSONArray }?.let { a ->
                (0 until a.length()).mapNotNull { a.opt(it) as? JSONObject } } ?: emptyList()

        /** The view reconstructed from the typed corpus, with the question bank taken from [index]. */
        fun fromTyped(paper: PaperData, index: LearnIndex? = null): RawPaper = TypedDocs(paper, index).build()
    }
}

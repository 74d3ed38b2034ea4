package com.ixdevia.student.spike.reader

import com.ixdevia.student.spike.learn.bookdata.LineMigration
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.bookdata.MapResolver
import com.ixdevia.student.spike.learn.store.MapStore
import org.json.JSONObject

/** Asks [first], falling back to [second] where [first] gives no answer. */
class ReaderMapResolver(private val first: MapResolver, private val second: MapResolver?) : MapResolver {
    override fun canonical(id: String, keyOccurrenceId: String?): String {
        val firstResult = first.canonical(id, keyOccurrenceId)
        // An unchanged id counts as no answer from first, so second is asked; with no second, the
        // id comes back as is.
        return if (firstResult != id) firstResult else second?.canonical(id, keyOccurrenceId) ?: id
    }

    override fun line(ref: LineRef, fromRevision: Int): LineMigration {
        val firstResult = first.line(ref, fromRevision)
        // Second is always asked, even when first has an answer; pick decides which one wins.
        val secondResult = second?.line(ref, fromRevision)
        return pick(firstResult, secondResult)
    }

    override fun edition(ref: LineRef, toEditionId: String): LineMigration {
        val firstResult = first.edition(ref, toEditionId)
        val secondResult = second?.edition(ref, toEditionId)
        return pick(firstResult, secondResult)
    }

    /** A migration is informative unless it is [LineMigration.Same] or [LineMigration.Unresolved]. */
    private fun informative(m: LineMigration) = m !is LineMigration.Same && m !is LineMigration.Unresolved

    /** Takes [b] when [a] is uninformative and [b] is informative, or [a] is unresolved and [b] is the same line. */
    private fun pick(a: LineMigration, b: LineMigration?): LineMigration =
        if (b != null && !informative(a) && (informative(b) || (a !is LineMigration.Same && b is LineMigration.Same))) b else a

    companion object {
        /** File stem and map kind of each map a delivery may carry. */
        private val PRODUCTS = listOf(
            "anchor-map-1" to "anchor-map",
            "edition-map-1" to "edition-map",
            "canonical-map-1" to "canonical-map",
            "revision-map-1" to "revision-map",
        )

        /**
         * Build the reader's resolver from the learn-store-backed one plus every present delivered map
         * file. Returns [store] itself when no paper carries maps, and identity when neither does.
         */
        fun of(store: MapResolver?, papers: List<LoadedPaper>): MapResolver {
            // Delivered maps go first and the store second, so a delivered map overrides the store
            // for the same ref.
            val delta = fromPapers(papers)
            return when {
                store == null -> delta ?: MapResolver.IDENTITY
                delta == null -> store
                else -> ReaderMapResolver(delta, store)
            }
        }

        /**
         * An in-memory [MapStore] built from the delivered maps present on [papers], or null when no
         * delivery carries any or the store cannot be built. Unreadable or malformed map files are skipped.
         */
        fun fromPapers(papers: List<LoadedPaper>): MapResolver? {
            val expected = ArrayList<Triple<String, String, JSONObject>>()
            for (paper in papers) {
                val sourceId = paper.paper.releaseId
                // Papers without delivered files add nothing.
                val files = paper.paper.delivered?.files ?: continue
                PRODUCTS.forEach { (file, kind) ->
                    val claim = runCatching { files.read("maps/$file.json") }.getOrNull() ?: return@forEach
                    val document = runCatching { JSONObject(String(claim, Charsets.UTF_8)) }.getOrNull() ?: return@forEach
                    // Each map is keyed by the paper's release id, so several papers may each add
                    // a map of the same kind.
                    expected.add(Triple(sourceId, kind, document))
                }
            }
            if (expected.isEmpty()) return null
            // If the store cannot be built from these maps, all delivered maps are dropped and of
            // falls back to the store alone.
            return runCatching { MapStore.inMemory(expected) }.getOrNull()
        }
    }
}

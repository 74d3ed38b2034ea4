package com.ixdevia.student.spike.ask

import java.util.concurrent.CancellationException

/**
 * Insights resolution for a chapter: serve the on-device copy, and revalidate a copy with its ETag
 * so a NotModified keeps it and a new body replaces it. A failed fetch yields null, leaving the
 * caller with the value it was already serving.
 */
class AskInsightsLoader(private val cache: AskInsightsCache) {

    /** The parsed insights with the ETag that validated them — the pair a caller hands to [fetch]. */
    data class Copy(val insights: ChapterInsights, val etag: String?)

    /** On-device copy of this chapter's insights, or null. A corrupt or foreign file is not a copy. */
    suspend fun cached(bookChapterId: String): Copy? {
        /**
         * A read that throws counts the same as a missing file: no copy.
         */
        val (json, etag) = runCatching { cache.read(bookChapterId) }.getOrNull() ?: return null
        val insights = AskInsightsJson.parse(json)?.takeIf { it.bookChapterId == bookChapterId }
            ?: return null
        return Copy(insights, etag)
    }

    /**
     * The fresh copy, with [current] revalidated when there is one to revalidate. Null means
     * nothing usable — the caller keeps whatever it was already serving and does not surface an error.
     */
    suspend fun fetch(
        bookChapterId: String,
        current: Copy?,
        source: AskInsightsGraph.Source,
        install: String,
    ): Copy? = try {
        when (val outcome = source.fetch(bookChapterId, current?.etag, install)) {
            AskInsightsGraph.Fetch.NotModified -> current?.also {
                // The etag still matches; record that the cached copy was checked.
                runCatching { cache.touch(bookChapterId) }
            } // without a current copy there is nothing to keep
            is AskInsightsGraph.Fetch.Body -> {
                val parsed = AskInsightsJson.parse(outcome.text)
                // A body that fails to parse or names another chapter is dropped before the write,
                // so it never replaces this chapter's stored file.
                if (parsed == null || parsed.bookChapterId != bookChapterId) {
                    null
                } else {
                    // A failed write is ignored; the fresh copy is still returned, just not kept
                    // on disk.
                    runCatching { cache.write(bookChapterId, outcome.text, outcome.etag) }
                    Copy(parsed, outcome.etag)
                }
            }
        }
    } catch (cancelled: CancellationException) {
        // Cancellation must propagate; otherwise the Exception catch below would turn it into
        // null.
        throw cancelled
    } catch (e: Exception) {
        // Keep the value already served.
        null
    }
}

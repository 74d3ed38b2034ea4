package com.ixdevia.student.spike.ask

import android.content.Context
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Chapter Insights for the open chapter, two-tier: paint from the disk cache
    on arrival, then revalidate. One observable entry per chapter. */
object AskInsightsGraph {
    /** the revalidation window */
    const val REFRESH_MS: Long = 10 * 60_000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val entries = ConcurrentHashMap<String, Entry>()

    /** the revalidation clock in milliseconds; replaceable */
    @Volatile var clock: () -> Long = { System.nanoTime() / 1_000_000 }

    internal class Entry {
        val state = MutableStateFlow<ChapterInsights?>(null)
        @Volatile var etag: String? = null
        @Volatile var loaded = false
        @Volatile var fetchedAt = 0L // 0 = never fetched
        @Volatile var job: Job? = null
    }

    /** The one observable entry; triggers the guarded two-tier load. */
    fun chapter(context: Context, bookChapterId: String): StateFlow<ChapterInsights?> {
        val entry = entry(bookChapterId)
        if (AskInsightsGate.on()) refresh(context, bookChapterId, force = false)
        return entry.state.asStateFlow()
    }

    /** Whatever is already known right now — never fetches, never gates. */
    fun peek(bookChapterId: String): ChapterInsights? = entries[bookChapterId]?.state?.value

    /** Revalidate: at most one load in flight; skipped when already loaded and
        fetched within REFRESH_MS, unless forced. */
    fun refresh(context: Context, bookChapterId: String, force: Boolean) {
        // Gate first.
        if (!AskInsightsGate.on()) return
        // Application context, so the launched load holds no activity.
        val app = context.applicationContext
        val entry = entry(bookChapterId)
        // A call while a load is running is dropped, forced or not; it is not queued.
        if (entry.job?.isActive == true) return
        // Never fetched counts as stale; fetched at 1_000_000 ms, it is stale after 1_600_000 ms.
        val stale = entry.fetchedAt == 0L || clock() - entry.fetchedAt > REFRESH_MS
        if (entry.loaded && !force && !stale) return
        entry.job = scope.launch {
            val loader = AskInsightsLoader(cacheOf(app))
            if (!entry.loaded) {
                // one-time tier-1: the disk paint
                entry.loaded = true
                loader.cached(bookChapterId)?.let {
                    // the cache paint is only honored when nothing beat it
                    if (entry.state.value == null) entry.state.value = it.insights
                    entry.etag = it.etag
                }
            }
            // The network is only reached when forced or stale.
            if (!force && !stale) return@launch
            // No source (an instrumented build without a test source, or no
            // `http`): the cached paint keeps showing.
            val source = (testSource ?: if (AskAiGraph.isInstrumented()) null else http)
                ?: return@launch
            // The current value and etag go along as the previous copy for a conditional fetch; a
            // null result leaves state and fetchedAt untouched, so the next call retries.
            val fetched = loader.fetch(
                bookChapterId = bookChapterId,
                current = entry.state.value?.let { AskInsightsLoader.Copy(it, entry.etag) },
                source = source,
                install = AskAsker.current(app) ?: return@launch,
            ) ?: return@launch
            entry.state.value = fetched.insights
            entry.etag = fetched.etag
            // fetchedAt only moves on a successful fetch.
            entry.fetchedAt = clock()
        }
    }

    /**
     * Entries are never removed here, so each chapter keeps the same flow instance.
     */
    private fun entry(bookChapterId: String): Entry = entries.getOrPut(bookChapterId) { Entry() }

    /** The result of one conditional fetch: a new body, or unchanged. */
    sealed interface Fetch {
        data class Body(val text: String, val etag: String?) : Fetch

        data object NotModified : Fetch
    }

    @Volatile var http: Source? = null

    interface Source {
        suspend fun fetch(bookChapterId: String, etag: String?, install: String): Fetch
    }

    @Volatile private var cache: AskInsightsCache? = null
    @Volatile private var testCache: AskInsightsCache? = null

    fun overrideForTest(source: Source?, cacheDir: File? = null) {}

    @Volatile internal var testSource: Source? = null

    /** the test cache if set, else the lazily created files-dir cache */
    internal fun cacheOf(app: Context): AskInsightsCache = testCache ?: cache ?: synchronized(this) {
        // Rechecked under the lock so only one files-dir cache is created.
        cache ?: AskInsightsCache.forFilesDir(app.filesDir).also { cache = it }
    }
}

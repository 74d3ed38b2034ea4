package com.ixdevia.student.spike.resources

import android.content.Context
import com.ixdevia.student.spike.app.ContentProtection
import com.ixdevia.student.spike.ask.AskCapability
import com.ixdevia.student.spike.delivery.ContentHttpException
import com.ixdevia.student.spike.learn.store.ContentFiles
import com.ixdevia.student.spike.learn.store.PlainContentFiles
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Paper-scoped resource cache. Keeps one current set per paper and replaces it wholesale when
 * the [Source] returns a newer one:
 *
 * - A typed [Fetch] outcome drives everything. [Fetch.None] is authoritative absence: the
 *   augmented none set is shown and the disk cache dropped. A thrown fetch is
 *   non-authoritative: nothing changes and the last-known set keeps being served.
 * - Entry jobs are tracked; concurrent refresh() calls for the same id collapse to one fetch.
 * - The ETag is cached on disk; [Fetch.NotModified] keeps the current set without parsing.
 * - [augment] is applied to every emission, including cache hits and the none set.
 * - Set-less papers refetch after [NONE_MS], versioned sets after [REFRESH_MS].
 */
object ResourceGraph {

    private class Entry {
        val state = MutableStateFlow<ResourceSet?>(null)

        /** Cached ETag for conditional GET. Loaded from disk on first touch. */
        @Volatile
        var etag: String? = null

        /** [clock] time of the last fetch that returned an outcome; 0 = never fetched. */
        @Volatile
        var fetchedAt: Long = 0L

        /** One refresh at a time per paper. */
        @Volatile
        var job: Job? = null

        @Volatile
        var loaded: Boolean = false
    }

    const val DIR = "resources/sets"

    /** One entry per paper id. */
    private val entries = ConcurrentHashMap<String, Entry>()

    /**
     * Post-process every emitted set, including cache hits and the none set.
     * Identity by default. Must be cheap — it runs on every emission.
     */
    var augment: (paperId: String, set: ResourceSet?) -> ResourceSet? = { _, set -> set }

    /** Re-applies [augment] to every loaded set. */
    fun refreshPins() {
        // augment receives its own earlier output here, so it must give the same result when
        // applied again.
        entries.forEach { (id, entry) -> entry.state.value = augment(id, entry.state.value) }
    }

    fun paper(context: Context, paperId: String): StateFlow<ResourceSet?> {
        attach(context)
        val entry = entry(paperId)
        refresh(context, paperId, force = false)
        return entry.state.asStateFlow()
    }

    /** Read-without-trigger: null while not loaded. */
    fun peek(paperId: String): ResourceSet? = augment(paperId, entries[paperId]?.state?.value)

    /** In-memory set, else the on-disk cache; never fetches. */
    fun known(context: android.content.Context, paperId: String): ResourceSet? =
        peek(paperId) ?: augment(paperId, cached(context.applicationContext, paperId)?.first)

    /** Snapshot of loaded sets. */
    fun all(): List<ResourceSet> = entries.values.mapNotNull { it.state.value }

    /** Wires the capability observer once per process and attaches the progress recorder. */
    fun attach(context: Context) {
        // The first caller's application context is kept and reused for capability-driven
        // refreshes.
        if (app == null) app = context.applicationContext
        ResourceProgress.attach(context)
        // Double-checked with the volatile flag so only one collector is ever launched per
        // process.
        if (watching) return
        synchronized(this) {
            if (watching) return
            watching = true
            // Whenever the resources capability is enabled, refresh every known paper.
            scope.launch {
                // Refreshes use force = false, so papers still inside their freshness window are
                // not refetched.
                AskCapability.resourcesFlow.collect { cap ->
                    if (cap.enabled) entries.keys.forEach { app?.let { c -> refresh(c, it, force = false) } }
                }
            }
        }
    }

    /** Idempotent: concurrent callers share one in-flight fetch; only `force` bypasses the freshness window. */
    fun refresh(context: android.content.Context, paperId: String, force: Boolean) {
        val appCtx = context.applicationContext
        val entry = entry(paperId)
        // The check and the assignment below are separate steps, so this collapses calls that
        // arrive after a job has started.
        if (entry.job?.isActive == true) return   // de-dupe: in-flight refresh already owns the work
        entry.job = scope.launch {
            // Show the last-known set from disk first; also what renders offline on a cold boot.
            val hadAny = entry.loaded
            // The disk cache is read at most once per entry, because loaded is set before the
            // read.
            if (!hadAny) {
                entry.loaded = true
                cached(appCtx, paperId)?.let {
                    // The disk copy fills the entry only if nothing is shown yet, so a set already
                    // in memory is never replaced by older cached data.
                    if (entry.state.value == null) { entry.state.value = augment(paperId, it.first); entry.etag = it.second }
                }
            }
            // Anchors expire on the clock, not only on refetches, so every refresh re-checks the shown set.
            entry.state.value?.let { expire(appCtx, paperId, it) }
            val age = clock() - entry.fetchedAt
            // Set-less papers (version 0) recheck at NONE_MS, versioned sets at REFRESH_MS.
            val current = entry.state.value
            // A null set is not set-less here, so an entry with nothing shown falls under
            // REFRESH_MS.
            val setless = current?.setVersion == 0
            val ttl = if (setless) NONE_MS else REFRESH_MS
            // Example: a versioned set fetched at clock 1_000 and rechecked at 50_000 has age
            // 49_000, below REFRESH_MS (60_000), so it is skipped unless forced. fetchedAt 0 never
            // counts as fresh.
            val unchanged = entry.fetchedAt != 0L && age < ttl
            // Capability off, or still fresh and not forced: keep what is shown.
            if (!ResourceCapability.on() || (unchanged && !force)) return@launch
            val source = testSource ?: http ?: return@launch
            // A thrown fetch yields null here and leaves fetchedAt untouched, so the next refresh
            // tries again instead of waiting out a freshness window.
            val fetch = runCatching { source.fetch(paperId, entry.etag) }.getOrNull() ?: return@launch
            // Stamped before parsing, so an unparseable body still counts as fetched and its retry
            // waits for the ttl.
            entry.fetchedAt = clock()
            when (fetch) {
                Fetch.NotModified -> entry.state.value?.let { expire(appCtx, paperId, it) }
                // Authoritative absence: render the none set and drop the disk cache.
                Fetch.None -> {
                    // Runs before the state update so this paper's media not referenced by the
                    // none set is pruned, keepMedia aside.
                    apply(appCtx, paperId, ResourceSet.none(paperId))
                    entry.state.value = augment(paperId, ResourceSet.none(paperId))
                    entry.etag = null
                    store(appCtx, paperId, null, null)
                }
                is Fetch.Body -> {
                    // Unparseable body: keep serving what we have, retry later.
                    val parsed = ResourceSetJson.parse(fetch.bytes, paperId) ?: return@launch
                    entry.state.value = augment(paperId, parsed)
                    entry.etag = fetch.etag
                    // The raw bytes and ETag are stored before apply, so the disk cache already
                    // matches the shown set when media is pruned.
                    store(appCtx, paperId, fetch.bytes, fetch.etag)
                    apply(appCtx, paperId, parsed)
                }
            }
        }
    }

    /**
     * Media lifecycle for a fresh set: expired resources lose their heavy media, this paper's
     * media no longer referenced by [set] is pruned unless [keepMedia] holds it, and on Wi-Fi
     * the light assets of the non-expired resources are prefetched.
     */
    internal fun apply(context: android.content.Context, paperId: String, set: ResourceSet) {
        val media = Media.attach(context)
        val live = HashSet<String>()
        set.resources.forEach { live.addAll(shas(it)) }
        val expired = expire(context, paperId, set)
        // Only this paper's media is considered. Shas listed by any of its current resources
        // survive.
        media.entries.value
            .filter { it.paperId == paperId && it.sha !in live && !keepMedia(it.sha) }
            .forEach { media.remove(it.sha) }
        // Expired resources are skipped so their light assets are not fetched again.
        if (NetworkState.now == Net.WIFI) prefetch(context, set, skip = expired)
    }

    /**
     * Purges the video and sim media of resources whose anchor has expired (unless [keepMedia]
     * holds them), posts a [notice] when any were dropped, and returns the expired resource ids.
     */
    fun expire(context: android.content.Context, paperId: String, set: ResourceSet): Set<String> {
        val media = Media.attach(context)
        val now = ResourceClock.now(context)
        val expired = set.resources.filter { ResourceAnchors.expired(set, it, now) }
        var dropped = 0
        expired.forEach { resource ->
            shas(resource).forEach { sha ->
                val purpose = media.entry(sha)?.purpose
                // Only video and sim media are purged. Captions, posters and figures stay, and so
                // does anything keepMedia holds.
                if ((purpose != MediaPurpose.VIDEO && purpose != MediaPurpose.SIM) || keepMedia(sha)) return@forEach
                // Stops any in-flight download before its media entry is removed.
                ResourceDownloads.cancel(sha)
                media.remove(sha)
                dropped++
            }
        }
        // notice is a StateFlow, so an identical message posted twice in a row is not emitted
        // again.
        if (dropped > 0) notice.value = ResourceCopy.toastsGone(ResourceText.n(dropped))
        return expired.map { it.id }.toSet()
    }

    /** Re-checks every cached set against the clock so expired media goes without opening the paper. */
    fun expireCached(context: android.content.Context) {
        // listFiles returns null when the directory does not exist, which is handled as an empty
        // array.
        val dir = dirOf(context)
        (dir.listFiles { f -> f.isFile && f.name.endsWith(".json") && !f.name.endsWith(".tmp") }
            ?: emptyArray()).forEach { file ->
            val paperId = file.name.removeSuffix(".json")
            // In-memory set first, else the disk cache.
            val set = peek(paperId) ?: cached(context, paperId)?.first ?: return@forEach
            expire(context, paperId, set)
        }
    }

    /** Queues the light assets (captions, posters, diagrams) of every resource not in [skip]. */
    fun prefetch(context: android.content.Context, set: ResourceSet, skip: Set<String> = emptySet()) {
        ResourceDownloads.attach(context)
        for (res in set.resources) {
            if (res.id in skip) continue
            when (val p = res.payload) {
                is ResPayload.Video -> {
                    p.captions.forEach { ResourceDownloads.enqueue(DlRequest(it.sha256, it.bytes, MediaPurpose.CAPTIONS, set.paperId, res.id, null, true)) }
                    p.poster?.let { ResourceDownloads.enqueue(DlRequest(it.sha256, it.bytes, MediaPurpose.POSTER, set.paperId, res.id, null, true)) }
                }
                is ResPayload.Diagram -> listOfNotNull(p.light, p.dark).forEach {
                    ResourceDownloads.enqueue(DlRequest(it.sha256, it.bytes, MediaPurpose.FIGURE, set.paperId, res.id, null, true))
                }
                else -> {}
            }
        }
    }

    /** Every media sha a resource depends on — the prune lookup + reachability contract. */
    fun shas(r: Res): List<String> = when (val p = r.payload) {
        is ResPayload.Video -> p.files.map { it.sha256 } + p.captions.map { it.sha256 } + listOfNotNull(p.poster?.sha256)
        is ResPayload.HtmlSim -> listOf(p.sha256)
        // Both theme variants count, so neither is pruned.
        is ResPayload.Diagram -> listOfNotNull(p.light.sha256, p.dark?.sha256)
        else -> emptyList()
    }

    /** Drop everything we know about this paper. */
    fun forget(context: android.content.Context, paperId: String) {
        // Cancels any in-flight refresh along with dropping the entry.
        entries.remove(paperId)?.job?.cancel()
        val dir = dirOf(context.applicationContext)
        File(dir, "$paperId.json").delete()
        File(dir, "$paperId.etag").delete()
    }

    /** Plain files while a test dir is set, protected storage otherwise. */
    private fun storage(context: android.content.Context): ContentFiles =
        if (testDir != null) PlainContentFiles else ContentProtection.files(context)

    /** Migrates the cached set files (.json and .tmp) into the current storage. */
    fun protectCache(context: android.content.Context) {
        storage(context).migrate(dirOf(context)) { it.name.endsWith(".json") || it.name.endsWith(".tmp") }
    }

    /** Reads the disk cache (at most 2 MiB) and its ETag; null when absent or unparseable. */
    private fun cached(context: android.content.Context, paperId: String): Pair<ResourceSet, String?>? {
        val dir = dirOf(context)
        val file = File(dir, "$paperId.json")
        // Runs before every read so files in the older storage are moved first.
        protectCache(context)
        val files = storage(context)
        // Larger files than the parser accepts are treated as absent.
        if (!file.isFile || files.length(file) > ResourceSetJson.MAX_BYTES) return null
        val set = ResourceSetJson.parse(files.read(file), paperId) ?: return null
        val tag = File(dir, "$paperId.etag").takeIf { it.isFile }?.readText()?.trim()
            ?.takeIf { it.length in 2..200 }
        return set to tag
    }

    /** Writes the raw body bytes so cache matches server exactly. null body = authoritative "no set". */
    private fun store(context: android.content.Context, paperId: String, bytes: ByteArray?, etag: String?) {
        val dir = dirOf(context)
        runCatching {
            dir.mkdirs()
            val file = File(dir, "$paperId.json")
            // This return leaves store, so nothing is written when the set is authoritatively
            // absent.
            if (bytes == null) { file.delete(); File(dir, "$paperId.etag").delete(); return }
            val tmp = File(dir, "$paperId.json.tmp")
            protectCache(context)
            storage(context).write(tmp, bytes)
            // If the rename fails, for example because the target exists, the old file is deleted
            // and the rename retried once.
            if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
            if (etag != null) File(dir, "$paperId.etag").writeText(etag) else File(dir, "$paperId.etag").delete()
        }
    }

    /**
     * A test directory always wins. Otherwise the path is resolved once and reused.
     */
    private fun dirOf(context: android.content.Context): File =
        testDir ?: dir ?: File(context.applicationContext.filesDir, DIR).also { dir = it }

    private fun entry(id: String) = entries.getOrPut(id) { Entry() }

    // ---- Test hooks ----

    /** No-op in this build. */
    fun overrideForTest(source: Source?, cacheDir: File? = null) {}

    @Volatile private var app: android.content.Context? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var watching = false

    /** Injectable monotonic millis clock so tests drive the freshness gates (NONE_MS/REFRESH_MS) deterministically. */
    var clock: () -> Long = { System.nanoTime() / 1_000_000 }

    /** Media shas exempt from pruning. */
    var keepMedia: (sha: String) -> Boolean = { false }
    var keepResource: (Res) -> Boolean = { false }

    /** Expiry feedback — the host observes and renders. */
    val notice = MutableStateFlow<String?>(null)
    @Volatile private var testSource: Source? = null
    @Volatile private var testDir: File? = null
    @Volatile private var dir: File? = null
    @Volatile var http: Source? = null

    /** Freshness windows: set-less papers and versioned sets. */
    const val NONE_MS = 10 * 60_000L
    /**
     * NONE_MS is 600_000 ms (10 minutes) and REFRESH_MS is 60_000 ms (1 minute).
     */
    const val REFRESH_MS = 60_000L

    /** Typed outcome: distinguishes "authoritatively absent" from "we don't know". */
    sealed interface Fetch {
        /**
         * ByteArray equality is by reference, so two Body values with the same bytes are not
         * equal.
         */
        data class Body(val bytes: ByteArray, val etag: String?) : Fetch
        data object NotModified : Fetch
        data object None : Fetch   // typed absence, no fabricated set
    }

    /**
     * Implementations either throw or return an outcome. A throw is treated as "unknown" and
     * changes nothing.
     */
    interface Source {
        /** null etag = no cached ETag to send. */
        @Throws(ContentHttpException::class)
        suspend fun fetch(paperId: String, etag: String?): Fetch
    }

}

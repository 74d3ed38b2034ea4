package com.ixdevia.student.spike.book

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.ixdevia.student.spike.delivery.CatalogueEntry
import com.ixdevia.student.spike.delivery.CatalogueException
import com.ixdevia.student.spike.delivery.CatalogueV2
import com.ixdevia.student.spike.delivery.CatalogueV2Parser
import com.ixdevia.student.spike.delivery.ContentHttpException
import com.ixdevia.student.spike.delivery.ContentState
import com.ixdevia.student.spike.delivery.CoverRef
import com.ixdevia.student.spike.delivery.DisplayBlock
import com.ixdevia.student.spike.delivery.InstallException
import com.ixdevia.student.spike.delivery.InstalledPart
import com.ixdevia.student.spike.delivery.PartKind
import com.ixdevia.student.spike.learn.bookdata.ChapterKey
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.bookdata.MyBook
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ShelfViewModel(
    private val deps: ShelfDeps,
) : ViewModel() {

    /** The catalogue as the library policy shows it; null until one is parsed. */
    @Volatile private var catalogue: CatalogueV2? = null

    /** Raw catalogue bytes — the display-metadata source ([DisplayExtras.parse]). */
    @Volatile private var catalogueBytes: ByteArray? = null

    /** Cover prefetch — cancelled and restarted on every prefetch. */
    @Volatile private var coverJob: Job? = null

    /**
     * Starts at 0, so a first reselect carrying token 0 is ignored.
     */
    private var lastReselect = 0L

    @Volatile private var refreshJob: Job? = null

    @Volatile private var syncedAt: Long? = null

    private val base = MutableStateFlow<Base?>(null)

    /** Per-paper downloader state. Never touches [base] — progress is not a reload. */
    internal val runs = MutableStateFlow<Map<String, DownloadRun>>(emptyMap())

    /** The most recent failure per paper, keyed by paperId; cleared when a run starts again. */
    internal val failures = MutableStateFlow<Map<String, PaperFailure>>(emptyMap())

    /** Books that failed within a paper in this session, keyed by paperId. Not persisted. */
    internal val blocked = MutableStateFlow<Map<String, Set<String>>>(emptyMap())

    private val refreshing = MutableStateFlow(false)
    private val levels = MutableStateFlow<List<ShelfLevel>>(emptyList())
    private val offline = MutableStateFlow(false)
    private val jobs = HashMap<String, Job>()

    /** Bumped when a downloaded cover lands on disk; repaints without a reload. */
    internal val coverTick = MutableStateFlow(0)

    val covers: StateFlow<Int> = coverTick.asStateFlow()
    private val loadMutex = Mutex()

    /** Config manifests read this session, keyed by configReleaseId; each is read once. */
    private val configMetas = ConcurrentHashMap<String, ConfigMeta>()

    /** The navigation path below the shelf; empty at the shelf itself. */
    val path: StateFlow<List<ShelfLevel>> = levels.asStateFlow()

    /** The open paper's id, or null when no paper is open. */
    val route: StateFlow<String?> = levels.map { path ->
        (path.lastOrNull() as? ShelfLevel.Paper)?.paperId
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * The typed combine overloads take at most five flows, and six are combined here, so four are
     * grouped into a Quad first. The UI shows Loading until the first Base is set.
     */
    val ui: StateFlow<ShelfUi> = combine(
        combine(base, runs, failures, blocked) { base, runs, failures, blocked ->
            Quad(base, runs, failures, blocked)
        },
        refreshing,
        offline,
    ) { quad, refreshing, offline ->
        quad.base?.build(quad.runs, quad.failures, quad.blocked, refreshing, offline) ?: ShelfUi.Loading
    }.flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.Eagerly, ShelfUi.Loading)

    init {
        refresh()
    }

    /**
     * Opens a paper on top of the path. From the shelf itself, the paper's subject (when known)
     * is placed beneath it, so back returns through the subject.
     */
    fun openPaper(paperId: String) {
        val path = levels.value
        val onPaper = path.lastOrNull() as? ShelfLevel.Paper
        // Reopening the paper already on top adds no duplicate level.
        if (onPaper?.paperId == paperId) return
        val loaded = base.value
        val meta = loaded?.display?.papers?.firstOrNull { it.first == paperId }
        // Empty when the paper is not displayed. From the shelf, paper p1 under subject s1 gives
        // [Subject(s1), Paper(s1, p1)], so back() lands on s1.
        val subjectId = meta?.second ?: ""
        levels.value = when {
            path.isNotEmpty() -> path + ShelfLevel.Paper(subjectId, paperId)
            subjectId.isEmpty() -> listOf(ShelfLevel.Paper(subjectId, paperId))
            else -> listOf(ShelfLevel.Subject(subjectId), ShelfLevel.Paper(subjectId, paperId))
        }
    }

    /** One level towards the shelf; false when already at the shelf. */
    fun back(): Boolean = levels.value.isNotEmpty().also { moved ->
        if (moved) levels.value = levels.value.dropLast(1)
    }

    /**
     * Pushes a navigation level. A subject found on the shelf is entered at the level
     * [ShelfNavigation.subjectLevel] picks for it.
     */
    fun push(level: ShelfLevel) {
        val landing = when (level) {
            is ShelfLevel.Subject -> {
                val subject = (ui.value as? ShelfUi.Ready)
                    ?.shelf?.subjects?.firstOrNull { it.subjectId == level.subjectId }
                // While the shelf is not Ready, or the subject is not on it, the level is pushed
                // as given.
                subject?.let(ShelfNavigation::subjectLevel) ?: level
            }
            else -> level
        }
        levels.value = levels.value + landing
    }

    /** Collapses the path to the given depth — used to pop several levels in one step. */
    fun popTo(depth: Int) {
        // A negative depth clears the path; a depth beyond its size leaves it unchanged.
        levels.value = levels.value.take(depth.coerceAtLeast(0))
    }

    /** Second tap on the already-selected tab collapses the path; a repeated [token] is ignored. */
    fun onReselect(token: Long) {
        if (token == lastReselect) return
        lastReselect = token
        popTo(0)
    }

    fun reload() {
        viewModelScope.launch(Dispatchers.IO) { load(fetch = false) }
    }

    /**
     * Fetches the catalogue, rebuilds the shelf and then syncs the installed papers. Coalesces
     * while one is in flight — a second call gets the running job.
     */
    @Synchronized
    fun refresh(): Job {
        // The check and the assignment both run under @Synchronized, so two concurrent callers
        // never launch two refreshes.
        refreshJob?.let { if (it.isActive) return it }
        refreshing.value = true
        return viewModelScope.launch(Dispatchers.IO) {
            try {
                load(fetch = true)
                syncInstalledPapers()
            } finally {
                // Always clears — even when cancelled — so the pull indicator can never stick.
                refreshing.value = false
            }
        }.also { refreshJob = it }
    }

    /**
     * Behind a live, accepted catalogue: downloads, one paper at a time and without publishing
     * each part, whatever each installed and not deleted paper is still missing.
     */
    private suspend fun syncInstalledPapers() {
        val loaded = base.value ?: return
        if (loaded.connection != ShelfConnection.Live || loaded.rejected || deps.source == null) return
        loaded.installed
            .filter { it.entry.kind == PartKind.PAPER_CORE }
            .map { it.entry.identity.paperId }
            .distinct()
            // A deleted paper is not brought back by a sync.
            .filterNot(loaded.state.deletedPapers::contains)
            .forEach { paperId ->
                // A sync forgives earlier failures: the paper's blocked books are tried again.
                blocked.update { it - paperId }
                // Joining makes the papers download one after another. start may hand back an
                // already running job, and that job is joined too.
                start(paperId, bookId = null, all = false, publishEachPart = false)?.join()
            }
    }

    /**
     * Syncs the catalogue and reports whether it is live and which papers have an update,
     * a gap or a failure.
     */
    suspend fun refreshNow(): RefreshResult {
        // A refresh already in flight is joined rather than restarted. The result waits for both
        // the load and the installed-paper sync.
        refresh().join()
        val shelf = shelfNow() ?: return RefreshResult(live = false, updates = emptySet())
        val loaded = base.value
        val live = loaded?.connection == ShelfConnection.Live
        val updates = shelf.papers.filter { paper ->
            paper.status is PaperStatus.UpdateAvailable || paper.status is PaperStatus.Incomplete || paper.failure != null
        }.map(ShelfPaper::paperId).toSet()
        return RefreshResult(live = live, updates = updates)
    }

    /** The paper as a freshly built shelf shows it, or null. */
    suspend fun paperNow(paperId: String): ShelfPaper? = shelfNow()?.paper(paperId)

    private suspend fun shelfNow(): Shelf? {
        val loaded = base.value ?: return null
        // Built without runs, failures, blocked books or refresh flags, so it reflects only the
        // library and the catalogue.
        return withContext(Dispatchers.Default) {
            (loaded.build(emptyMap(), emptyMap(), emptyMap(), false, false) as? ShelfUi.Ready)?.shelf
        }
    }

    /** Downloads a paper, or only the given book of it. */
    fun download(paperId: String, bookId: String? = null): Job? =
        start(paperId, bookId, all = false)

    /** Downloads everything the paper offers. */
    fun downloadAll(paperId: String): Job? =
        start(paperId, bookId = null, all = true)

    @Synchronized
    private fun start(
        paperId: String,
        bookId: String?,
        all: Boolean,
        publishEachPart: Boolean = true,
    ): Job? {
        // One active job per paper: a second call gets the running job. Finished jobs stay in the
        // map and are replaced on the next start.
        jobs[paperId]?.let { if (it.isActive) return it }
        // Without a source nothing starts, and the earlier failure is kept.
        val source = deps.source ?: return null
        // The old failure is cleared before the run, so the error disappears while the retry runs.
        failures.update { it - paperId }
        // Naming a book unblocks only that book; the paper's other blocked books stay skipped.
        if (bookId != null) {
            blocked.update { current ->
                current + (paperId to (current[paperId].orEmpty() - bookId))
            }
        }
        val job = viewModelScope.launch(Dispatchers.IO) {
            val loaded = base.value ?: return@launch
            val hasRelease = DownloadPlanner.installedRelease(loaded.installed, paperId) != null
            // Books that failed earlier are skipped unless one is asked for by name.
            val excluded = if (bookId != null) emptySet() else blocked.value[paperId].orEmpty()
            // Update-only applies when a release is installed and neither a single book nor
            // everything is asked for. download(p) on an installed paper is update-only;
            // downloadAll(p) never is.
            val updateOnly = hasRelease && bookId == null && !all
            val wanted = DownloadPlanner.plan(
                paperId,
                loaded.listed,
                loaded.installed,
                loaded.state,
                loaded.myBooks,
                loaded.extras,
                updateOnly,
                bookId,
                loaded.configs,
                updateOnly,
            ).filterNot { it.identity.bookId in excluded }
            // This returns before the try, so an empty plan skips the finally: no contentChanged
            // and no reload.
            if (wanted.isEmpty()) return@launch
            try {
                // The first callback rebuilds the shelf after each part only when publishEachPart
                // is set. The second publishes progress into runs alone.
                val outcome = PaperDownloader(deps.library, source).run(
                    paperId,
                    wanted,
                    hasRelease,
                    { if (publishEachPart) load(fetch = false) },
                    { run -> runs.update { it + (paperId to run) } },
                )
                runs.update { it - paperId }
                outcome?.failure?.let { failure -> failures.update { it + (paperId to failure) } }
                // New blocked books are added to the paper's existing set, not swapped in for it.
                outcome?.blockedBooks?.takeIf { it.isNotEmpty() }?.let { more ->
                    blocked.update { current -> current + (paperId to (current[paperId].orEmpty() + more)) }
                }
            } catch (caught: Throwable) {
                // The progress entry is dropped on failure or cancellation as well, then the error
                // is rethrown.
                runs.update { it - paperId }
                throw caught
            } finally {
                // Runs even when the download was cancelled.
                withContext(NonCancellable) { afterChange() }
            }
        }
        jobs[paperId] = job
        return job
    }

    @Synchronized
    fun cancel(paperId: String) {
        jobs.remove(paperId)?.cancel()
    }

    /** Removes one book — its chapters across every edition on this device. */
    fun removeBook(paperId: String, bookId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // This reads the library, not base, so chapters installed since the last rebuild are
            // removed too.
            val keys = deps.library.installed().filter {
                it.entry.kind == PartKind.BOOK_CHAPTER &&
                    it.entry.identity.paperId == paperId &&
                    it.entry.identity.bookId == bookId
            }.map {
                ChapterKey(bookId, it.entry.identity.editionId.orEmpty(), it.entry.identity.bookChapterId.orEmpty())
            }.distinct()
            keys.forEach { deps.library.removeChapter(it) }
            afterChange()
        }
    }

    /** Cancels the paper's download and removes the paper from the library. */
    fun removePaper(paperId: String) {
        // Cancellation is only requested here; removal does not wait for the download to stop.
        cancel(paperId)
        viewModelScope.launch(Dispatchers.IO) {
            deps.library.removePaper(paperId)
            failures.update { it - paperId }
            afterChange()
        }
    }

    /** Saves the paper's chosen book and edition, then rebuilds the shelf. */
    fun chooseMyBook(paperId: String, bookId: String, editionId: String?) {
        viewModelScope.launch(Dispatchers.IO) {
            deps.saveMyBook(MyBook(paperId, bookId, editionId))
            load(fetch = false)
        }
    }

    /** Library content changed: notifies the facility, then rebuilds the shelf without a fetch. */
    internal suspend fun afterChange() {
        runCatching { deps.contentChanged() }
        load(fetch = false)
    }

    private suspend fun load(fetch: Boolean) = loadMutex.withLock {
        var connection: ShelfConnection = ShelfConnection.Installed
        var rejected = false
        var catalogueChanged = false
        val http = deps.http
        // Without a fetch, the parsed catalogue is reused and the last connection is kept; Live is
        // assumed when no Base exists yet.
        if (!fetch && catalogue != null) {
            connection = base.value?.connection ?: ShelfConnection.Live
        } else {
            val cached = runCatching { deps.library.cachedCatalogue() }.getOrNull()
            // With no HTTP client or no fetch, only the cache is used; the connection stays
            // Installed when the cache is missing or unparseable.
            if (http == null || !fetch) {
                useCached(cached)?.let { connection = it }
            } else {
                try {
                    val fetched = http.catalogue(cached?.second?.takeIf { cached.first.isNotEmpty() })
                    val fresh = fetched.first
                    // When the fetch returns no bytes, the cached bytes are parsed again and the
                    // connection still counts as Live.
                    val bytes = fresh ?: cached?.first
                    if (bytes != null) {
                        // Parsing runs before saving, so bytes that fail to parse throw into the
                        // catches below and leave the saved catalogue unchanged.
                        val parsed = CatalogueV2Parser.parse(bytes)
                        if (fresh != null) {
                            // Changed only when there was no cache or the bytes differ, so an
                            // identical download does not notify the facility.
                            catalogueChanged = cached == null || !cached.first.contentEquals(fresh)
                            deps.library.saveCatalogue(fresh, fetched.second)
                        }
                        setCatalogue(parsed, bytes)
                        connection = ShelfConnection.Live
                        syncedAt = deps.now()
                    }
                } catch (failed: CatalogueException) {
                    useCached(cached)?.let { connection = it }
                    // A catalogue that fails to parse is rejected even though the cached one is
                    // still shown.
                    rejected = true
                } catch (rejectedError: ContentHttpException) {
                    // Only a non-retryable HTTP error counts as a rejection. A retryable one is
                    // treated like a network outage: the cache is used and nothing is rejected.
                    rejected = !rejectedError.retryable
                    useCached(cached)?.let { connection = it }
                } catch (network: IOException) {
                    useCached(cached)?.let { connection = it }
                } catch (dataError: IllegalArgumentException) {
                    useCached(cached)?.let { connection = it }
                }
            }
        }
        // Read after the branches, so it can be the catalogue from an earlier load when nothing
        // new was parsed this time.
        val parsed = catalogue
        if (catalogueChanged) runCatching { deps.contentChanged() }
        val installed = deps.library.installed()
        val state = deps.library.state()
        val myBooks = runCatching { deps.myBooks() }.getOrDefault(emptyList())
        // Papers are read only when something is installed. A null result means they are not ready
        // yet and becomes PENDING; a throw becomes an empty list.
        val loadedPapers = if (installed.isEmpty()) emptyList() else runCatching { deps.papers() }.getOrDefault(emptyList())
        val papers = loadedPapers.orEmpty()
        val index = when {
            loadedPapers == null -> ShelfIndex.PENDING
            papers.isEmpty() -> ShelfIndex.EMPTY
            else -> runCatching { ShelfIndexBuilder.build(papers, myBooks) }.getOrDefault(ShelfIndex.EMPTY)
        }
        val display = ShelfBuilder.displayForShelf(parsed, papers)
        val listed = parsed?.let { deps.library.policy.listed(it) }.orEmpty()
        // Empty means no paper is displayed, and either a catalogue exists or only config parts
        // are installed.
        val empty = display.papers.isEmpty() && (parsed != null || installed.none { it.entry.kind != PartKind.CONFIG })
        offline.value = empty && connection != ShelfConnection.Live
        val configs = configMeta(listed, installed, online = connection == ShelfConnection.Live)
        base.value = Base(
            display, DisplayExtras.parse(catalogueBytes), listed,
            installed, state, myBooks, connection, rejected,
            syncedAt.takeIf { connection == ShelfConnection.Live }, empty, configs,
            papers = papers,
            index = index,
        )
        if (parsed != null) syncConfig(listed, installed, configs)
        // Covers are fetched only behind a live catalogue.
        if (connection == ShelfConnection.Live) prefetchCovers(base.value?.extras)
    }

    /**
     * Downloads missing covers in the background and repaints when they land. Cancels the
     * previous prefetch first.
     */
    private fun prefetchCovers(extras: DisplayExtras?) {
        val covers = deps.covers ?: return
        // Covers that share a sha256 are downloaded once.
        val wanted = extras?.covers?.values.orEmpty().distinctBy(CoverRef::sha256)
        coverJob?.cancel()
        coverJob = viewModelScope.launch(Dispatchers.IO) {
            val http = deps.http ?: return@launch
            wanted.forEach { cover ->
                if (covers.exists(cover.sha256)) return@forEach
                try {
                    if (covers.download(cover.sha256) { sha256 -> http.cover(sha256) }) {
                        coverTick.update { it + 1 }
                    }
                } catch (cancelled: CancellationException) {
                    // Cancellation is rethrown so a newer prefetch stops this loop instead of it
                    // being swallowed with the errors below.
                    throw cancelled
                } catch (io: IOException) {
                    // A broken cover never breaks the shelf.
                } catch (rejected: ContentHttpException) {
                    // A refused cover is skipped like a broken one.
                } catch (invalid: IllegalArgumentException) {
                    // A cover this client refuses to fetch is a broken cover, not a stopped shelf.
                }
            }
        }
    }

    /**
     * Reads each installed config release's manifest and, when online, fetches any listed
     * release not read yet. A failed read is simply absent from the map.
     */
    private suspend fun configMeta(
        listed: List<CatalogueEntry>,
        installed: List<InstalledPart>,
        online: Boolean,
    ): Map<String, ConfigMeta> {
        installed.forEach { part ->
            val id = part.entry.configReleaseId ?: return@forEach
            // Each config release is read once per session; a part carrying a release id that is
            // not CONFIG is skipped.
            if (part.entry.kind != PartKind.CONFIG || configMetas.containsKey(id)) return@forEach
            runCatching {
                ConfigMeta.parse(
                    deps.library.files(part.entry.partId).read("config-release.json"), id,
                )
            }.getOrNull()?.let { configMetas[id] = it }
        }
        val source = deps.source
        if (online && source != null) {
            listed.filter { it.kind == PartKind.CONFIG }
                .mapNotNull { it.configReleaseId }.distinct().forEach { id ->
                    if (!configMetas.containsKey(id)) {
                        try {
                            // A null parse or a failed fetch leaves the id absent, so the next
                            // online load tries again.
                            configMetas[id] = ConfigMeta.parse(source.configManifest(id), id) ?: return@forEach
                        } catch (caught: CancellationException) {
                            throw caught
                        } catch (unavailable: Exception) {
                            return@forEach
                        }
                    }
                }
        }
        // A copy, so the map held by a Base does not change when later loads add manifests.
        return HashMap(configMetas)
    }

    private fun useCached(cached: Pair<ByteArray, String?>?): ShelfConnection? {
        val bytes = cached?.first ?: return null
        val parsed = runCatching { CatalogueV2Parser.parse(bytes) }.getOrNull() ?: return null
        setCatalogue(parsed, bytes)
        return ShelfConnection.Cached
    }

    private fun setCatalogue(parsed: CatalogueV2, bytes: ByteArray) {
        // Only the policy-visible part of the catalogue is kept, while the raw bytes stay whole
        // for DisplayExtras.
        this.catalogue = deps.library.policy.visible(parsed)
        this.catalogueBytes = bytes
    }

    /**
     * Installs the newest config release that one of the installed papers calls for, then
     * refreshes the shelf's installed list. A failed install keeps the current config.
     */
    private suspend fun syncConfig(
        listed: List<CatalogueEntry>,
        installed: List<InstalledPart>,
        configs: Map<String, ConfigMeta>,
    ) {
        val source = deps.source ?: return
        val installedPapers = installed
            .filter { it.entry.kind == PartKind.PAPER_CORE }
            .map { it.entry.identity.paperId }
            .distinct()
        val candidate = installedPapers.mapNotNull { paperId ->
            DownloadPlanner.config(paperId, listed, installed, configs)
        }.distinctBy { it.configReleaseId }.let { DownloadPlanner.newestConfig(it, configs) } ?: return
        // Install-failed = keep the old release silently: CAUGHT, never propagated.
        try {
            deps.library.install(candidate, source)
        } catch (caught: CancellationException) {
            throw caught
        } catch (failed: InstallException) {
            return
        }
        runCatching { deps.contentChanged() }

        // Only the installed list is replaced; every other field stays from the build that started
        // this sync.
        val current = base.value ?: return
        val active = deps.library.installed()
        base.value = Base(
            current.display, current.extras, current.listed,
            active,
            current.state, current.myBooks, current.connection, current.rejected, current.syncedAt, current.empty,
            current.configs,
            papers = current.papers,
            index = current.index,
        )
    }

    private class Base(
        val display: DisplayBlock,
        val extras: DisplayExtras,
        val listed: List<CatalogueEntry>,
        val installed: List<InstalledPart>,
        val state: ContentState,
        val myBooks: List<MyBook>,
        val connection: ShelfConnection,
        val rejected: Boolean,
        val syncedAt: Long?,
        val empty: Boolean,
        val configs: Map<String, ConfigMeta>,
        val papers: List<LoadedPaper>,
        val index: ShelfIndex,
    )

    private data class Quad(
        val base: Base?,
        val runs: Map<String, DownloadRun>,
        val failures: Map<String, PaperFailure>,
        val blocked: Map<String, Set<String>>,
    )

    private fun Base.build(
        runs: Map<String, DownloadRun>,
        failures: Map<String, PaperFailure>,
        blocked: Map<String, Set<String>>,
        refreshing: Boolean,
        offline: Boolean,
    ): ShelfUi {
        val built = ShelfBuilder.build(
            ShelfInput(display, extras, listed, installed, state, myBooks, runs, failures, blocked, configs),
        )
        /**
         * An empty shelf speaks once, in the screen body: offline when the server was not
         * reached, else no content. A shelf that built nothing otherwise has no catalogue to
         * show, which the screen shows as offline too.
         */
        return when {
            empty && offline -> ShelfUi.Offline
            empty -> ShelfUi.NoContent
            built.papers.isEmpty() -> ShelfUi.Offline
            else -> ShelfUi.Ready(built, connection, refreshing, rejected, syncedAt, index)
        }
    }

    companion object {
        /**
         * deps() runs on each create, so dependencies are resolved only when the ViewModel is
         * made.
         */
        fun factory(deps: () -> ShelfDeps): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T = ShelfViewModel(deps()) as T
            }
    }

    /** What a pull showed: whether the catalogue is live, and the papers worth a look. */
    data class RefreshResult(val live: Boolean, val updates: Set<String>)
}

/** Activity-scoped shelf model, shared under a fixed key. */
fun shelfModel(owner: ComponentActivity): ShelfViewModel =
    ViewModelProvider(
        owner,
        ShelfViewModel.factory { ShelfDeps.forApp(owner.applicationContext) },
    )[SHELF_MODEL_KEY, ShelfViewModel::class.java]

/** Walks a ContextWrapper chain to the backing Activity (null if none). */
fun Context.findActivity(): ComponentActivity? = when (this) {
    is ComponentActivity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

private const val SHELF_MODEL_KEY = "book-shelf"

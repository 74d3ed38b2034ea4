package com.ixdevia.student.spike.book

import com.ixdevia.student.spike.delivery.CatalogueEntry
import com.ixdevia.student.spike.delivery.ContentState
import com.ixdevia.student.spike.delivery.DownloadOrder
import com.ixdevia.student.spike.delivery.InstalledPart
import com.ixdevia.student.spike.delivery.PartKind
import com.ixdevia.student.spike.learn.bookdata.MyBook
import kotlin.comparisons.compareBy
import kotlin.comparisons.nullsFirst
import kotlin.comparisons.thenBy

// The delivery "data planner". It is pure, so it can be tested on the JVM. For one paper it
// decides WHAT to download:
//  • the paper's current release (its base parts),
//  • the newest config, unless it or a newer one is already installed,
//  • the book parts and ONLY the chosen or installed editions' chapters for the paper's books,
//  • nothing the student has removed (when asked), and never anything already installed.
object DownloadPlanner {

    // what always accompanies a paper: its content, its index/map, and the student overlay
    private val BASE = setOf(PartKind.PAPER_CORE, PartKind.LEARN_INDEX, PartKind.MAPS, PartKind.STUDENT_OVERLAY)
    private val BOOK = setOf(PartKind.BOOK_CHAPTER, PartKind.PAPER_LINES, PartKind.CONCEPT_LINES)

    // the paper release to fetch: the last listed core release that no other core release
    // supersedes, else the last listed one; null if the paper has no core release
    fun target(listed: List<CatalogueEntry>, paperId: String): String? {
        val cores = listed.filter { it.kind == PartKind.PAPER_CORE && it.identity.paperId == paperId }
        val superseded = cores.mapNotNull { it.supersedes }.toSet()
        return (cores.lastOrNull { it.releaseId !in superseded } ?: cores.lastOrNull())?.releaseId
    }

    // The paper release already installed, so planning can judge "genuinely newer?".
    fun installedRelease(installed: List<InstalledPart>, paperId: String): String? =
        installed.filter { it.entry.kind == PartKind.PAPER_CORE && it.entry.identity.paperId == paperId }
            .maxByOrNull { it.installedAt }?.entry?.releaseId

    // the edition to fetch for a book: the student's chosen edition if it is listed, else the
    // current one, else the first listed; null if the book has no editions at all
    fun chosenEdition(bookId: String, chapters: List<CatalogueEntry>, mine: MyBook?, extras: DisplayExtras): String? {
        val editions = chapters.filter { it.kind == PartKind.BOOK_CHAPTER && it.identity.bookId == bookId }
            .mapNotNull { it.identity.editionId }.distinct()
        if (editions.isEmpty()) return null
        if (mine?.bookId == bookId && mine.editionId in editions) return mine.editionId
        return editions.firstOrNull { extras.current(bookId, it) == true } ?: editions.first()
    }

    // The set to download for one paper, in priority order (the queue pulls in this order).
    // onlyBook confines an "add book" install to that one book. configs gives each config's
    // release recency: a newer config supersedes an older one instead of being fetched alongside it.
    internal fun plan(
        paperId: String,
        listed: List<CatalogueEntry>,
        installed: List<InstalledPart>,
        state: ContentState,
        myBooks: List<MyBook>,
        extras: DisplayExtras,
        excludeRemoved: Boolean,
        onlyBook: String? = null,
        configs: Map<String, ConfigMeta> = emptyMap(),
        phoneBooksOnly: Boolean = false,
    ): List<CatalogueEntry> {
        val release = target(listed, paperId) ?: return emptyList()
        val paperListed = listed.filter { it.identity.paperId == paperId }
        val base = paperListed.filter { it.releaseId == release && it.kind in BASE }
        val configs = listOfNotNull(config(paperId, listed, installed, configs))
        val books = paperListed.filter { it.releaseId == release && it.kind in BOOK && it.identity.bookId != null }
        val book = myBooks.firstOrNull { it.paperId == paperId }
        // with phoneBooksOnly, only books that already have chapters on the phone are planned;
        // bookIds still come from the listed chapters
        val phoneBookIds = if (phoneBooksOnly)
            installed.filter { it.entry.kind == PartKind.BOOK_CHAPTER && it.entry.identity.paperId == paperId }
                .mapNotNull { it.entry.identity.bookId }.toSet() else null
        val bookIds = books.mapNotNull { it.identity.bookId }.distinct()
            .filter { onlyBook == null || it == onlyBook }
            .filter { phoneBookIds == null || it in phoneBookIds }
        // editions already installed for a book are kept alongside the chosen one
        val bookChapters = bookIds.flatMap { bid ->
            val editions = installed
                .filter { it.entry.kind == PartKind.BOOK_CHAPTER && it.entry.identity.paperId == paperId
                        && it.entry.identity.bookId == bid }
                .mapNotNull { it.entry.identity.editionId }.toSet() +
                setOfNotNull(chosenEdition(bid, books, book, extras))
            books.filter { it.identity.bookId == bid &&
                    (it.kind != PartKind.BOOK_CHAPTER || it.identity.editionId in editions) }
        }
        // an explicit "add book" confines the install to that one book: no configs
        var plan = (if (onlyBook == null) base + configs else base) + bookChapters
        if (excludeRemoved) plan = plan.filterNot { removed(state, it) }
        // never re-fetch what this device already holds: skip an offered entry matched by its
        // slot key and sha256
        val installedKeys = installed.map { slotKey(it.entry) to it.entry.partSha256 }.toSet()
        plan = plan.filter { (slotKey(it) to it.partSha256) !in installedKeys }
        return DownloadOrder.sort(plan.distinctBy { slotKey(it) })
    }

    // the newest config by ConfigMeta.ORDER (configs without meta rank lowest); ties go to the
    // later candidate
    fun newestConfig(candidates: List<CatalogueEntry>, configs: Map<String, ConfigMeta>): CatalogueEntry? =
        candidates.withIndex().maxWithOrNull(compareBy<IndexedValue<CatalogueEntry>, ConfigMeta?>(
            nullsFirst(ConfigMeta.ORDER)) { configs[it.value.configReleaseId] }.thenBy { it.index })?.value

    // the config to fetch for the paper: the newest listed one, unless it or a config at least as
    // new is already installed; null when the paper has no config
    fun config(paperId: String, listed: List<CatalogueEntry>, installed: List<InstalledPart>,
               configs: Map<String, ConfigMeta>): CatalogueEntry? {
        val listedPs = listed.filter { it.kind == PartKind.CONFIG && it.identity.paperId == paperId
                && it.configReleaseId != null }.distinctBy { it.configReleaseId }
        val p = newestConfig(listedPs, configs) ?: return null
        val held = installed.filter { it.entry.kind == PartKind.CONFIG }
            .mapNotNull { it.entry.configReleaseId }.toSet()
        if (p.configReleaseId in held) return null
        // meta of the candidate; without it the candidate is always fetched
        val heldMeta = configs[p.configReleaseId] ?: return p
        // an installed config at least as new supersedes the candidate
        return if (held.any { ConfigMeta.ORDER.compare(configs[it] ?: return@any false, heldMeta) >= 0 }) null else p
    }

    // student removals only: a deleted chapter drops from the plan, and a book with any deleted
    // chapter loses its concept lines
    internal fun removed(state: ContentState, e: CatalogueEntry): Boolean = when (e.kind) {
        PartKind.BOOK_CHAPTER -> state.deletedChapters.any {
            it.bookId == e.identity.bookId && it.editionId == e.identity.editionId &&
                    it.bookChapterId == e.identity.bookChapterId }
        PartKind.CONCEPT_LINES -> state.deletedChapters.any { it.bookId == e.identity.bookId }
        else -> false
    }

    // slot key: an overlay and its base part are different slots; configs are keyed by release
    private fun slotKey(entry: CatalogueEntry): String = when (entry.kind) {
        PartKind.CONFIG -> "config:${entry.configReleaseId}"
        else -> entry.kind.code + (if (entry.overlay) "+overlay" else "") + ":" + entry.partId
    }
}

/*
 * Holds the reader screen's Compose state for one session and routes every change of reading
 * position through it. goTo handles explicit jumps, enterPage handles scroll-driven page
 * crossings, and openAnchor restores a saved anchor. Each page change closes the current dwell
 * visit and saves a resume anchor for the outgoing page before pageId moves. Answer reveals and
 * page visits are written to the repository in the background. toSaved and SAVER pack the
 * restorable fields into plain strings, and askSheet rebuilds an open Ask sheet from its
 * pipe-joined form.
 */
package com.ixdevia.student.spike.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver

import com.ixdevia.student.spike.app.PilotAnalytics
import com.ixdevia.student.spike.ask.AskEvents
import com.ixdevia.student.spike.ask.VideoAsk
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.MapResolver
import com.ixdevia.student.spike.learn.bookdata.MyBook
import com.ixdevia.student.spike.learn.store.AnchorStore
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.SavedAnchor

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Constructed from a ReaderSaved snapshot, either restored through SAVER or INITIAL; selection,
 * banner, notice and topRef always start empty.
 */
class BookReaderState(
    val repo: LearningRepository,
    val shelf: BookShelf,
    val maps: MapResolver,
    val today: String,
    val myBooks: List<MyBook>,
    saved: ReaderSaved,
) {
    /** প্রতিটা goTo-তে এক বাড়ে */
    var jumpSerial by mutableIntStateOf(0)

    var resolved by mutableStateOf(saved.resolved)
    var pageId by mutableStateOf(saved.pageId)
    var view by mutableStateOf(saved.view)
    val revealed = mutableStateListOf<String>().apply { addAll(saved.revealed) }
    var selection by mutableStateOf<List<LineRef>>(emptyList())
    /**
     * mapNotNull drops saved highlight strings that LineRef.parse rejects.
     */
    var highlight by mutableStateOf(saved.highlight.mapNotNull { LineRef.parse(it) })
    var focus: LineRef? by mutableStateOf(saved.focus?.let { LineRef.parse(it) })
    var banner by mutableStateOf<BannerState?>(null)
    var sheet by mutableStateOf<ReaderSheet?>(askSheet(saved.askOpen))
    var askReturn by mutableStateOf<String?>(null)
    var lastSearch by mutableStateOf("")

    /** say() দিয়ে বসানো ভাসমান জানান */
    var notice: String? by mutableStateOf<String?>(null)
    /**
     * The serial changes on every say(), so an observer can show the same text twice in a row.
     */
    var noticeSerial by mutableIntStateOf(0)

    /** স্ক্রলে এখন সবার ওপরের লাইন — resume নোঙর এখান থেকে বানানো হয় */
    var topRef: LineRef? by mutableStateOf<LineRef?>(null)

    /**
     * Tracks the open page visit; visitView records the view that was active when that visit
     * opened.
     */
    private val dwell = PageDwell()
    private var visitView = ReaderView.TEXT

    /**
     * Looked up from the shelf on each read, so it is null when pageId is null or not on the
     * shelf.
     */
    val page: ShelfPage? get() = pageId?.let { shelf.shelfPage(it) }

    /**
     * Null Ask fields become empty segments, so threadId null, anchor "a", topic "t" gives "|a|t",
     * with "|<json>" appended only when a video is present.
     */
    fun toSaved(): ReaderSaved = ReaderSaved(
        resolved = resolved,
        pageId = pageId,
        view = view,
        revealed = revealed.toList(),
        highlight = highlight.map { it.value },
        focus = focus?.value,
        askOpen = (sheet as? ReaderSheet.Ask)?.let { a ->
            listOf(a.threadId.orEmpty(), a.anchor.orEmpty(), a.topicId.orEmpty())
                .joinToString("|") + (a.video?.let { "|" + it.messageJson() }.orEmpty())
        },
    )

    /** একই canonical প্রশ্নের সব occurrence খুলে রাখো */
    fun revealAsked(canonicalQuestionId: String) {
        // Scans every loaded paper, so one canonical question can reveal occurrences across
        // several papers.
        shelf.papers.forEach { loaded ->
            loaded.paper.bank.occurrences.values.forEach { occ ->
                if (occ.canonicalQuestionId == canonicalQuestionId && occ.occurrenceId !in revealed)
                    revealed += occ.occurrenceId
            }
        }
    }

    /** খোলা উত্তরগুলো = ভান্ডারের canonical প্রশ্ন */
    fun revealedQuestions(): Set<String> {
        if (revealed.isEmpty()) return emptySet()
        // Copied into a set so the membership test over all occurrences is not a list scan.
        val opened = revealed.toSet()
        return buildSet {
            shelf.papers.forEach { loaded ->
                loaded.paper.bank.occurrences.values.forEach { occ ->
                    if (occ.occurrenceId in opened) add(occ.canonicalQuestionId)
                }
            }
        }
    }

    /** জানান বসাও, serial এক বাড়াও */
    fun say(text: String) {
        notice = text
        noticeSerial++
    }

    /** পড়ার জায়গা বদলানো এক জায়গাতেই */
    fun goTo(target: String, focusRef: LineRef? = null, highlightRefs: List<LineRef> = emptyList()) {
        // Visit closing and saveResume must run before pageId changes, because both read the
        // current page.
        if (target != pageId) { closeVisit(); saveResume(); topRef = null; selection = emptyList() }
        // Bumped even when the target is the current page, so jumping to the same page again still
        // signals a scroll.
        jumpSerial++
        pageId = target; focus = focusRef; highlight = highlightRefs; resolved = true
    }

    /** স্ক্রল করে-করে পৃষ্ঠা-পার — পড়ার জায়গা বদলায় কিন্তু স্ক্রলের নোঙর ভাঙে না */
    fun enterPage(target: String) {
        // Unlike goTo, this leaves jumpSerial, focus, highlight and topRef untouched, so the
        // scroll position is not reset.
        if (target == pageId) return
        closeVisit(); saveResume(); pageId = target; openVisit()
    }

    /** নোঙর খুলে বসানোটা এক জায়গাতেই */
    fun openAnchor(a: SavedAnchor) {
        val editionId = shelf.books(myBooks).firstOrNull { it.book.bookId == a.bookId }?.editionId
        var r = ReaderAnchors.open(a, maps, editionId)
        // If every resolved line has vanished from its page, the anchor is treated as unresolved
        // and not opened at those lines.
        if (r.banner == null && r.refs.isNotEmpty() && r.refs.all(::isMissing)) {
            r = r.copy(pageId = null, refs = emptyList(), banner = AnchorBanner.UNRESOLVED)
        }
        // Fallback order: the resolved page if it is on the shelf, then the anchor's own page,
        // then the first page of the book's edition.
        val target = r.pageId?.takeIf { shelf.shelfPage(it) != null }
            ?: shelf.shelfPage(a.pageId)?.pageId
            ?: shelf.firstPage(a.bookId, editionId)?.pageId
        // Lines are highlighted only when the banner reports CHANGED; otherwise the jump just
        // focuses the first ref.
        if (target != null) goTo(target, r.refs.firstOrNull(),
            if (r.banner == AnchorBanner.CHANGED) r.refs else emptyList())
        val now = a.lineRefs.mapNotNull { shelf.line(it) }
        // Current only if every stored line is still found and their hash still equals the saved
        // textHash; the banner's last flag is the negation.
        val current = now.isNotEmpty() && now.size == a.lineRefs.size &&
            AnchorStore.textHash(now) == a.textHash
        banner = r.banner?.let { BannerState(it, a.lineRefs, r.refs, !current) }
    }

    /** লাইনটা তার পৃষ্ঠায় আর নেই, আলাদা করেও পাওয়া যায় না */
    private fun isMissing(ref: LineRef): Boolean {
        // An unknown page or a page with no lines never counts as missing.
        val page = shelf.shelfPage(ref.pageId) ?: return false
        val lines = page.page?.lines ?: shelf.looseLines(ref.pageId)
        return lines.isNotEmpty() && lines.none { it.ref == ref } && shelf.line(ref) == null
    }

    /**
     * উত্তর-আড়াল খুলে-ফেলাটা শিক্ষার ফ্যাক্ট — রেকর্ড আগে, খোলা তারপর।
     * রেকর্ডে আটকালেও পড়াটা থাকে খোলা, জানান আসে ভদ্রভাবে।
     */
    fun reveal(groups: List<AnswerGroup>, scope: CoroutineScope) {
        scope.launch {
            // The call comes before && stored, so after a failed record the remaining events are
            // still attempted.
            var stored = true
            groups.forEach { g ->
                BookReaderEvents.shown(repo.clock, g)?.let { ev ->
                    stored = runCatching { repo.recordReveal(ev) }.getOrDefault(false) && stored
                }
                // The answer is revealed whether or not recording succeeded.
                if (g.key !in revealed) revealed += g.key
            }
            if (!stored) say("শেখার রেকর্ড ভরে গেছে · উত্তরটা দেখানো হলো, কিন্তু রেকর্ডে জমা হলো না")
        }
    }

    /** পৃষ্ঠায় ঢোকার সময় এই। ReaderView বদলালে আবার খোলে। */
    fun openVisit(now: Long = repo.clock.now()) {
        val id = pageId ?: return
        // Returns early when the same page is already open in the same view; a view change closes
        // and reopens the visit.
        if (dwell.page == id && visitView == view) return
        closeVisit(now)
        dwell.open(id, now)
        PilotAnalytics.action("reader_page", id)
        visitView = view
        shelf.shelfPage(id)?.let { PilotAnalytics.readerContent(it.stub.bookId) }
    }

    fun interact() {
        dwell.interact(repo.clock.now())
    }

    /** ছেড়ে-যাওয়া পৃষ্ঠার সময়টা রেকর্ড করো */
    fun closeVisit(now: Long = repo.clock.now()) {
        // Returns with nothing recorded when no visit is open.
        val visit = dwell.close(now) ?: return
        val page = shelf.shelfPage(visit.pageId) ?: return
        val event = BookReaderEvents.page(repo.clock, page, visitView, visit)
        readerIo.launch { runCatching { repo.record(listOf(event)) } }
        // Wrapped in runCatching so a failure here does not escape closeVisit.
        runCatching {
            AskEvents.readVisit(page.pageId, page.stub.bookId, page.paper.paper.releaseId, visit.activeMs)
        }
    }

    fun saveResume() {
        val page = page ?: return
        val store = repo.anchors ?: return
        // The top line is used only if it belongs to this page; otherwise the anchor is made with
        // no lines.
        val top = topRef?.takeIf { it.pageId == page.pageId }
        val lines = page.page?.lines ?: shelf.looseLines(page.pageId)
        // The id depends only on book and edition, so each save replaces that book's earlier
        // resume anchor.
        val saved = ReaderAnchors.make("resume", ReaderAnchors.resumeId(page.stub.bookId, page.stub.editionId),
            page, listOfNotNull(top), lines, repo.clock.now())
        readerIo.launch { runCatching { store.save(saved) } }
    }

    fun bookmark(refs: List<LineRef>, onDone: (Boolean) -> Unit) {
        // With no page, onDone is never called; with no anchor store it receives false at once.
        val page = page ?: return
        val store = repo.anchors ?: return onDone(false)
        val lines = page.page?.lines ?: shelf.looseLines(page.pageId)
        val saved = ReaderAnchors.make("bookmark", "bookmark~${UUID.randomUUID()}",
            page, refs, lines, repo.clock.now())
        // onDone runs inside the readerIo coroutine, not necessarily on the caller's thread.
        readerIo.launch { onDone(runCatching { store.save(saved) }.isSuccess) }
    }

    companion object {
        /**
         * Packs seven strings; restore also accepts six, where askOpen is null, and non-string
         * items become empty strings.
         */
        val SAVER: Saver<ReaderSaved, Any> = Saver(
            save = {
                arrayListOf(
                    it.resolved.toString(), it.pageId.orEmpty(), it.view.code,
                    it.revealed.joinToString("\n"), it.highlight.joinToString("\n"),
                    it.focus.orEmpty(), it.askOpen.orEmpty(),
                )
            },
            restore = { packed ->
                val items = packed as? List<*> ?: return@Saver null
                val parts = items.map { it as? String ?: "" }
                if (parts.size != 6 && parts.size != 7) return@Saver null
                ReaderSaved(
                    resolved = parts[0] == "true",
                    pageId = parts[1].ifEmpty { null },
                    view = if (parts[2] == ReaderView.SCAN.code) ReaderView.SCAN else ReaderView.TEXT,
                    revealed = parts[3].split('\n').filter { it.isNotEmpty() },
                    highlight = parts[4].split('\n').filter { it.isNotEmpty() },
                    focus = parts[5].ifEmpty { null },
                    askOpen = parts.getOrNull(6)?.ifEmpty { null },
                )
            },
        )

        val INITIAL = ReaderSaved(false, null, ReaderView.TEXT, emptyList(), emptyList(), null)

        /** `threadId|anchor|topicId[|<message-json>]` */
        fun askSheet(saved: String?): ReaderSheet.Ask? {
            if (saved == null) return null
            // limit = 4 keeps any '|' inside the message JSON; for example "t1||top" gives
            // threadId t1, no anchor, topic top and no video.
            val parts = saved.split('|', limit = 4)
            if (parts.size !in 3..4) return null
            return ReaderSheet.Ask(
                threadId = parts[0].ifEmpty { null },
                anchor = parts[1].ifEmpty { null },
                topicId = parts[2].ifEmpty { null },
                video = parts.getOrNull(3)?.let { VideoAsk.parse(it) },
            )
        }
    }
}

/** The sheet setter in the call form the tap handling and the sheets use. */
fun BookReaderState.setSheet(s: ReaderSheet?) { sheet = s }

/** The topmost line setter in the call form the tap handling and the document use. */
fun BookReaderState.setTopRef(ref: LineRef?) { topRef = ref }

/** The selection setter in the call form the tap handling uses. */
fun BookReaderState.setSelection(refs: List<LineRef>) { selection = refs }

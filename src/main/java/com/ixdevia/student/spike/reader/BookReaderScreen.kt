/*
 * Runs the book reader screen: it resolves the starting page from the route arguments, then builds
 * the page's lines, answer groups, topic spans and ends, tryable worked examples, resources and
 * Ask heat, and serializes them to a JSON document that a native view hosted in AndroidView
 * renders. All reading state lives in one BookReaderState, seeded from a saveable snapshot and
 * written back to it after every composition. Taps from the native view come back through
 * handleTap, which changes that state, opens sheets or navigates. A lifecycle observer opens and
 * closes page visits and saves the resume point. When the current page has a text window in its
 * chapter, a run of neighbouring pages is rendered as one chapter document; otherwise a single
 * page, or a card explaining why it can't be shown.
 */
package com.ixdevia.student.spike.reader

import android.content.Context
import android.graphics.Color
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.ixdevia.student.spike.app.BOOK_VIEW_SCAN
import com.ixdevia.student.spike.app.LocalBookReaderReturn
import com.ixdevia.student.spike.app.LocalBookReaderView
import com.ixdevia.student.spike.app.MainTab
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.ReaderHeat
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.app.rememberBookTextSize
import com.ixdevia.student.spike.app.rememberReaderHeat
import com.ixdevia.student.spike.ask.AskCapability
import com.ixdevia.student.spike.ask.AskEvents
import com.ixdevia.student.spike.ask.AskInsightsGate
import com.ixdevia.student.spike.ask.AskInsightsGraph
import com.ixdevia.student.spike.ask.AskThreads
import com.ixdevia.student.spike.ask.ChapterInsights
import com.ixdevia.student.spike.ask.VideoAsk
import com.ixdevia.student.spike.learn.book.BookEngine
import com.ixdevia.student.spike.learn.bookdata.ChapterKey
import com.ixdevia.student.spike.learn.bookdata.Line
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.bookdata.Occurrence
import com.ixdevia.student.spike.learn.engine.SessionRequest
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.LearningSnapshot
import com.ixdevia.student.spike.resources.PageRes
import com.ixdevia.student.spike.resources.ReaderHooks
import com.ixdevia.student.spike.resources.ResScope
import com.ixdevia.student.spike.resources.ResSheet
import com.ixdevia.student.spike.resources.ResourceGraph
import com.ixdevia.student.spike.resources.ResourceUi
import com.ixdevia.student.spike.resources.rememberResScope
import com.ixdevia.student.spike.resources.topicTitle
import com.ixdevia.student.spike.ui.motion.LocalReducedMotion
import com.ixdevia.student.spike.ui.state.LoadingSkeleton
import com.ixdevia.student.spike.ui.state.SkeletonKind
import com.ixdevia.student.spike.ui.theme.Bl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val WINDOW_AHEAD = 6
private const val WINDOW_BACK = 4

/**
 * Composes the reader for one book route. The route arguments (lineRef, bookId, editionId) are
 * applied only once, when the state is first resolved; an optional video question opens the Ask
 * sheet right after. Everything else is derived from the snapshot and recomputed as the page, view
 * or chapter changes.
 */
@Composable
fun BookReaderScreen(
    nav: Navigator,
    repo: LearningRepository,
    snap: LearningSnapshot,
    lineRef: String?,
    bookId: String?,
    editionId: String?,
    video: VideoAsk? = null,
    askTopicId: String? = null,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The shelf is rebuilt only when the snapshot's papers change, and a new shelf also builds a
    // new reader state below.
    val shelf = remember(snap.papers) { BookShelf(snap.papers) }
    val engine = repo.engine()
    // The map resolver depends on both the papers and the engine's world maps, so it is keyed on
    // both.
    val resolver = remember(snap.papers, engine) {
        ReaderMapResolver.of(engine.world.maps, snap.papers)
    }
    // Today's day, by the rights clock when it can be read, else by the plain clock.
    val today = remember(ctx) {
        // Remembered per context, so the day is read once and does not roll over while the screen
        // stays composed.
        val now = repo.clock.now()
        BookShelf.isoDay(
            runCatching { RightsClock.forFilesDir(ctx.filesDir).observe(now) }.getOrDefault(now),
            repo.clock.zone(),
        )
    }

    // The saveable snapshot survives configuration changes through BookReaderState.SAVER; INITIAL
    // is used on first entry.
    var saved by rememberSaveable(stateSaver = BookReaderState.SAVER) {
        mutableStateOf(BookReaderState.INITIAL)
    }
    // A new state is built only for a new shelf, and it starts from the latest saved snapshot, so
    // the reading position carries over when the papers reload.
    val state = remember(shelf) {
        BookReaderState(repo, shelf, resolver, today, snap.profile.myBooks, saved)
    }
    // Writes the state back after every successful composition, so both the saver and a rebuilt
    // state see the current position.
    SideEffect { saved = state.toSaved() }

    // The view the route asked for ("text" or "scan"); applied once, at the start.
    val requestedView = LocalBookReaderView.current
    // Keyed on the state instance, so it runs again only when the shelf, and with it the state, is
    // replaced.
    LaunchedEffect(state) {
        // A state that is already resolved keeps its page; the route arguments are applied only to
        // an unresolved one.
        if (state.resolved) return@LaunchedEffect
        // The scan request is set on the state before resolving; whether it is honoured is decided
        // later by scanOn.
        if (requestedView == BOOK_VIEW_SCAN) state.view = ReaderView.SCAN
        BookReaderStart.resolve(state, lineRef, bookId, editionId)
        if (video != null) {
            // A video question without lines of its own falls back to the opening line.
            val refs = video.refs.ifEmpty { listOfNotNull(lineRef?.let { LineRef.parse(it) }) }
            // When no refs are left, the Ask sheet opens with a null anchor and only the topic and
            // video.
            state.sheet = ReaderSheet.Ask(
                refs.takeIf { it.isNotEmpty() }?.let { BookPassage.askAnchor(it) },
                askTopicId,
                video = video,
            )
        }
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Re-attached when the state or the lifecycle changes; the old observer is removed by the
    // effect's dispose.
    DisposableEffect(state, lifecycle) { observeReading(ctx, lifecycle, state) }

    val page = state.page
    // Access and scan permission are judged against the day computed above; with no page both are
    // absent.
    val access = if (page != null) shelf.access(page, today) else null
    val scanOn = page != null && shelf.scanAllowed(page, today)
    // A requested scan falls back to text when scan is not allowed for this page; state.view
    // itself is left unchanged.
    val effectiveView = if (state.view == ReaderView.SCAN && scanOn) ReaderView.SCAN else ReaderView.TEXT

    // Opens a visit each time the page or the effective view changes, but only after the start
    // page has been resolved.
    LaunchedEffect(state.pageId, effectiveView, state.resolved) {
        if (state.resolved) state.openVisit()
    }
    val lines = remember(page?.pageId, snap.papers) {
        // Takes the page's own lines, else the shelf's loose lines for that page id, else an empty
        // list when there is no page.
        page?.page?.lines ?: page?.let { shelf.looseLines(it.pageId) } ?: emptyList()
    }
    val groups = remember(page?.pageId, snap.papers) {
        // Mirrors the lines above: pages with their own content use the shelf's answer groups,
        // others the loose ones.
        when {
            page == null -> emptyList()
            page.page != null -> shelf.answerGroups(page.pageId)
            else -> shelf.looseAnswerGroups(page.pageId)
        }
    }

    var spans by remember { mutableStateOf(emptyList<TopicSpan>()) }
    // Spans are computed off the main thread; until the new result arrives the previous chapter's
    // spans stay in place.
    LaunchedEffect(page?.chapter, shelf) {
        val chapter = page?.chapter
        spans = if (chapter == null) emptyList()
        else withContext(Dispatchers.Default) { chapterSpans(shelf, chapter) }
    }
    // Held as a MutableState object rather than a delegate, so the helpers below (endsOn, resOn,
    // handleTap) can read its current value.
    val ends = remember { mutableStateOf(emptyMap<String, TopicEnd>()) }
    // Topic ends are recomputed when the spans or the derived learning data change; no spans means
    // no ends.
    LaunchedEffect(spans, snap.derived) {
        ends.value = if (spans.isEmpty()) emptyMap()
        else withContext(Dispatchers.Default) { topicEnds(spans, engine, snap, shelf) }
    }

    val paperId = page?.paper?.paper?.paperId
    // The resource scope is rebuilt with the current set of revealed answer groups.
    val resScope = rememberResScope(paperId, snap.papers, state.revealed.toSet())
    LaunchedEffect(paperId, page?.chapter) {
        // Refreshes the resource graph for the paper whenever the paper or the chapter changes;
        // nothing is refreshed without a paper.
        if (paperId != null) ResourceGraph.refresh(ctx, paperId, false)
    }
    val starts = remember(spans, shelf) { ResourceReader.starts(spans, shelf) }
    // A counter rather than a flag: each resource jump increments it, which restarts the effect
    // below.
    val resFlash = remember { mutableIntStateOf(0) }
    // A resource jump's highlight clears after a short while.
    LaunchedEffect(resFlash.intValue) {
        // Restarting cancels the pending delay, so the highlight clears 2.5 seconds after the
        // latest jump; the initial zero does nothing.
        if (resFlash.intValue > 0) {
            delay(2500L)
            state.highlight = emptyList()
        }
    }
    // One hooks object per state and shelf, registered with ResourceUi while it is composed.
    val hooks = remember(state, shelf) { readerHooks(shelf, state, resFlash, scope) }
    DisposableEffect(hooks) {
        ResourceUi.setReader(hooks)
        // Clears with the same instance, so only this reader's own registration is removed.
        onDispose { ResourceUi.clearReader(hooks) }
    }

    var tryable by remember { mutableStateOf(emptySet<String>()) }
    LaunchedEffect(snap.papers, snap.derived, engine) {
        // The set of worked-example ids that can be tried now, recomputed off the main thread when
        // papers, derived data or engine change.
        tryable = withContext(Dispatchers.Default) { tryableTopics(snap, engine) }
    }

    val textSize = rememberBookTextSize()
    // Collects the rendering look: dark theme, system font scale, reduced motion and the reader's
    // text size.
    val look = DocLook(
        Bl.colors.dark,
        LocalDensity.current.fontScale,
        LocalReducedMotion.current,
        textSize.scale,
    )
    val features by AskCapability.featuresFlow.collectAsState()
    val insightsEnabled = AskInsightsGate.on(features)
    val chapterId = page?.stub?.bookChapterId
    val insightsFlow = remember(chapterId, insightsEnabled) {
        // A chapter insights flow exists only when the Ask insights gate is on and the page has a
        // chapter id; otherwise insights stay null.
        if (insightsEnabled && chapterId != null) AskInsightsGraph.chapter(ctx, chapterId) else null
    }
    val insights = insightsFlow?.collectAsState()?.value
    LaunchedEffect(chapterId, insightsEnabled) {
        if (insightsEnabled && chapterId != null) AskInsightsGraph.refresh(ctx, chapterId, true)
    }
    // Heat needs both the reader setting and the insights gate.
    val heatOn = rememberReaderHeat() && insightsEnabled
    val anyAsked = insights?.anyAsked == true

    // The heat key is shown once per chapter, starting from the page it was first due on.
    var keySeen by remember(chapterId) { mutableStateOf<Int?>(null) }
    var keyFrom by remember(chapterId) { mutableStateOf<String?>(null) }
    var keyCounted by remember(chapterId) { mutableStateOf(false) }
    LaunchedEffect(chapterId, heatOn, anyAsked) {
        // Reads the key-seen count once per chapter, when heat is on and something was asked;
        // keyFrom records the page the key first became due on.
        if (heatOn && anyAsked && chapterId != null && keySeen == null) {
            keyFrom = page?.pageId
            keySeen = ReaderHeat.keySeen(ctx, chapterId)
        }
    }
    // The key is computed for the text view; it stays null until the seen count has been read.
    val heatKey = keySeen?.let { ReaderHeatRules.key(heatOn, ReaderView.TEXT, anyAsked, it) }

    val topRef = state.topRef
    val topicTitle = remember(page?.pageId, topRef, snap.papers) {
        // A failing lookup yields null instead of breaking composition, so the bar falls back to
        // the book title.
        page?.let { runCatching { ReaderTopics.title(snap.papers, it.pageId, topRef) }.getOrNull() }
    }
    val topicId = remember(page?.pageId, topRef, snap.papers) {
        page?.let { runCatching { ReaderTopics.topicAt(snap.papers, it.pageId, topRef)?.second }.getOrNull() }
    }
    val videobook = rememberReaderVideobook(resScope, topicId, page?.chapter)
    // The page label is the book title with the printed label, or a fixed fallback label when no
    // page is open.
    val pageLabel = page?.let {
        BookReaderCopy.bookPage(shelf.bookTitle(it.stub.bookId), it.stub.printedLabel)
    } ?: "\u09ac\u0987"
    // The bar title prefers the topic at the top line, then a non-empty book title, then the same
    // fixed fallback label.
    val barTitle = topicTitle
        ?: page?.let { shelf.bookTitle(it.stub.bookId).ifEmpty { null } }
        ?: "\u09ac\u0987"
    // Answer groups of this page not yet revealed, passed on to the sheets.
    val hidden = groups.filter { it.key !in state.revealed }
    val showsText = access == PageAccess.TEXT || access == PageAccess.EXCERPT_LINES

    // The revealed set is keyed as a fresh list, so the key compares its contents at this
    // composition.
    val pageJson = remember(
        page?.pageId, effectiveView, look, lines, groups, state.revealed.toList(), ends.value, tryable,
        state.selection, state.highlight, state.focus, scanOn, heatOn, insights, heatKey, resScope?.key,
    ) {
        // A single-page document is built only when a page is open and its access allows text or
        // excerpt lines; otherwise it is null.
        if (page != null && showsText) {
            BookPageJson.page(
                PageDoc(
                    effectiveView, look, page, pageLabel, lines, page.page?.blocksJson,
                    shelf.rights(page.stub.bookId)!!, groups, state.revealed.toSet(),
                    if (effectiveView == ReaderView.TEXT) endsOn(ends, page.pageId) else emptyList(),
                    state.selection, state.highlight, state.focus, scanOn,
                    workedExamples(page, lines).filter { it.second in tryable },
                    exampleLines(page, lines),
                    shelf.lineMarks(page.pageId),
                    heatOf(heatOn, insights, page.pageId, lines, effectiveView),
                    if (effectiveView == ReaderView.TEXT) heatKey else null,
                    resOn(resScope, state, starts, ends, page, lines, groups),
                )
            )
        } else {
            null
        }
    }

    val chapterPages = remember(page?.chapter, snap.papers) {
        page?.let { shelf.chapterPages(it.chapter) } ?: emptyList()
    }
    // The chapter's pages that can be shown in the current view.
    val textPages = remember(chapterPages, today, effectiveView) {
        chapterPages.filter {
            val pageAccess = shelf.access(it, today)
            (pageAccess == PageAccess.TEXT || pageAccess == PageAccess.EXCERPT_LINES) &&
                (effectiveView != ReaderView.SCAN || shelf.scanAllowed(it, today))
        }
    }
    // The window is reset to null whenever the chapter or the view changes, and is then recomputed
    // by the effect below.
    var window by remember(page?.chapter, effectiveView) { mutableStateOf<IntRange?>(null) }
    // The current page's position among the showable pages, or -1 when it is not one of them.
    val here = textPages.indexOfFirst { it.pageId == page?.pageId }
    LaunchedEffect(page?.chapter, effectiveView, here) {
        // The previous window and whether the view is scan are passed along with the current index
        // and the last index.
        window = ReaderPageWindow.range(here, textPages.lastIndex, window, effectiveView == ReaderView.SCAN)
    }
    // The page id is captured only when the chapter, view or jump serial changes, not on every
    // page change from scrolling.
    val jumpPage = remember(page?.chapter, effectiveView, state.jumpSerial) { page?.pageId }
    val windowPages = remember(window, textPages) {
        // The end is clamped to the list: with a window of 3..9 and six showable pages (last index
        // 5), pages 3..5 are taken.
        window?.let { textPages.slice(it.first..minOf(it.last, textPages.lastIndex)) } ?: emptyList()
    }
    // The first page from keyFrom on that carries heat gets the key, else the first page from there.
    val keyPage = remember(heatKey, keyFrom, windowPages, insights, heatOn, page?.pageId) {
        when {
            heatKey == null -> null
            windowPages.isNotEmpty() -> {
                // When keyFrom is not in the window, the search starts at the window's first page:
                // index -1 is raised to 0.
                val from = windowPages.indexOfFirst { it.pageId == keyFrom }.coerceAtLeast(0)
                (from until windowPages.size).firstOrNull { i ->
                    val candidate = windowPages[i]
                    val candidateLines = candidate.page?.lines ?: shelf.looseLines(candidate.pageId)
                    heatOf(heatOn, insights, candidate.pageId, candidateLines, ReaderView.TEXT).isNotEmpty()
                }?.let { windowPages[it].pageId } ?: windowPages[from].pageId
            }
            else -> page?.pageId
        }
    }
    LaunchedEffect(keyPage, page?.pageId, chapterId) {
        // Counts the key as seen once per chapter, and only once the key page is the page being
        // read; keyCounted resets with the chapter.
        if (!keyCounted && chapterId != null && keyPage != null && page?.pageId == keyPage) {
            keyCounted = true
            ReaderHeat.markKeySeen(ctx, chapterId)
        }
    }

    val chapterMode = showsText && windowPages.isNotEmpty()
    val immersive = chapterMode && state.banner == null
    val reduced = LocalReducedMotion.current
    // The current page is showable but its window has not been computed yet; the skeleton is shown
    // instead of a single-page document.
    val windowPending = showsText && here >= 0 && windowPages.isEmpty()

    val chapterDoc = remember(
        windowPages, look, state.revealed.toList(), ends.value, tryable, state.selection, state.highlight,
        state.focus, chapterMode, heatOn, insights, heatKey, keyPage, resScope?.key, effectiveView, jumpPage,
        state.jumpSerial, immersive,
    ) {
        if (!chapterMode) {
            null
        } else {
            // A window page whose book has no rights entry is dropped from the chapter document.
            val docs = windowPages.mapNotNull { windowPage ->
                val rights = shelf.rights(windowPage.stub.bookId) ?: return@mapNotNull null
                val pageLines = windowPage.page?.lines ?: shelf.looseLines(windowPage.pageId)
                val pageGroups = if (windowPage.page != null) shelf.answerGroups(windowPage.pageId)
                else shelf.looseAnswerGroups(windowPage.pageId)
                PageDoc(
                    effectiveView, look, windowPage,
                    BookReaderCopy.bookPage(shelf.bookTitle(windowPage.stub.bookId), windowPage.stub.printedLabel),
                    pageLines, windowPage.page?.blocksJson, rights, pageGroups, state.revealed.toSet(),
                    endsOn(ends, windowPage.pageId),
                    state.selection, state.highlight, state.focus, shelf.scanAllowed(windowPage, today),
                    workedExamples(windowPage, pageLines).filter { it.second in tryable },
                    exampleLines(windowPage, pageLines),
                    shelf.lineMarks(windowPage.pageId),
                    heatOf(heatOn, insights, windowPage.pageId, pageLines, ReaderView.TEXT),
                    if (windowPage.pageId == keyPage) heatKey else null,
                    resOn(resScope, state, starts, ends, windowPage, pageLines, pageGroups),
                )
            }
            // Safe because chapterMode requires a non-empty window.
            val chapter = windowPages.first().chapter
            // The document id is built from book, edition and chapter id, for example
            // chapter-b1-e2-c3; the scan document prefixes it with "scan-".
            val docId = "chapter-" + chapter.bookId + "-" + chapter.editionId + "-" + chapter.bookChapterId
            // The scan chapter also gets the captured jump page and serial; the text chapter gets
            // neither.
            if (effectiveView == ReaderView.SCAN) {
                BookPageJson.scanChapter(
                    docs, look, "scan-$docId", barTitle, state.selection, state.highlight, state.focus,
                    jumpPage, state.jumpSerial, if (immersive) 52 else 0,
                )
            } else {
                BookPageJson.chapter(
                    docs, look, docId, barTitle, state.selection, state.highlight, state.focus,
                    if (immersive) 52 else 0,
                )
            }
        }
    }

    // Whether the floating top bar and page chip are shown in immersive mode; taps can toggle it.
    val chromeVisible = remember { mutableStateOf(true) }
    // The native view keeps one listener, so the latest lambda with the current lines, document
    // and groups is read through this updated state.
    val onTap by rememberUpdatedState<(BookTap) -> Unit> { tap ->
        handleTap(state, lines, chapterDoc, groups, nav, paperId, resScope, scope, ends, shelf, chromeVisible, tap)
    }
    val returnMarker = LocalBookReaderReturn.current
    // Saveable, so a closed return chip stays closed across recreation.
    var returnShown by rememberSaveable { mutableStateOf(true) }
    var returnHeight by remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    // Room kept free at the bottom for the return chip row.
    val bottomInset = if (returnMarker != null && returnShown && state.resolved) {
        // Uses the measured height of the return row; it is zero until the row has been measured.
        with(density) { returnHeight.toDp() }
    } else {
        0.dp
    }
    // Shared guard that stops finishRead from running twice.
    val finishing = remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize()) {
        // In immersive mode the column pads for the status bar itself, since the floating bar is
        // drawn over the document.
        Column(
            Modifier.fillMaxSize()
                .then(if (immersive) Modifier.windowInsetsPadding(WindowInsets.statusBars) else Modifier)
        ) {
            if (!immersive) {
                ReaderTopBar(
                    barTitle,
                    { nav.pop() },
                    { state.sheet = ReaderSheet.More },
                    if (showsText && scanOn) effectiveView else null,
                    { v: ReaderView ->
                        if (v == ReaderView.TEXT || scanOn) {
                            state.view = v
                            state.selection = emptyList()
                        }
                    },
                    videobook,
                )
            }
            state.banner?.let { banner ->
                AnchorBannerCard(
                    banner,
                    {
                        // The old place is offered only while it still exists; the new place is
                        // always offered.
                        if (!banner.oldGone) {
                            banner.oldRefs.firstOrNull()?.let { ref -> state.goTo(ref.pageId, ref, banner.oldRefs) }
                        }
                    },
                    { banner.newRefs.firstOrNull()?.let { ref -> state.goTo(ref.pageId, ref, banner.newRefs) } },
                    { state.banner = null },
                )
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The chapter document wins over the single-page one; its first element is the
                // JSON.
                val doc = chapterDoc?.first ?: pageJson
                // Shows the loading skeleton until the start page is resolved and any pending
                // window is ready.
                if (state.resolved && !windowPending) {
                    if (doc != null) {
                        BookDocument(doc, look.dark, shelf, today, onTap, state)
                    } else if (page == null) {
                        NotFoundCard()
                    } else {
                        // A page whose access allows text but which yields no document falls
                        // through to the empty branch and shows nothing.
                        when (access) {
                            PageAccess.EXPIRED -> ExpiredCard()
                            PageAccess.REFERENCE_ONLY ->
                                ReferenceOnlyCard(shelf.bookTitle(page.stub.bookId), page.stub.printedLabel)
                            PageAccess.STUB ->
                                StubCard(shelf.bookTitle(page.stub.bookId), page.stub.printedLabel) {
                                    nav.push(Route.Tab(MainTab.Book))
                                }
                            else -> {}
                        }
                    }
                } else {
                    LoadingSkeleton(SkeletonKind.List)
                }
            }
            if (returnMarker != null && returnShown && state.resolved) {
                Row(
                    Modifier.fillMaxWidth()
                        .navigationBarsPadding()
                        .onSizeChanged { returnHeight = it.height }
                        .padding(12.dp, 8.dp, 12.dp, 4.dp),
                    horizontalArrangement = Arrangement.End,
                ) {
                    // The "question" and "ask" kinds just pop and can be closed; "board-read" and
                    // "session" finish the read and stay active.
                    when (returnMarker.kind) {
                        "question" -> ReaderReturnChip(
                            "\u09aa\u09cd\u09b0\u09b6\u09cd\u09a8\u09c7 \u09ab\u09bf\u09b0\u09c7 \u09af\u09be\u0993",
                            "\u09aa\u09cd\u09b0\u09b6\u09cd\u09a8\u09c7 \u09ab\u09bf\u09b0\u09c7 \u09af\u09be\u0993",
                            "reader-return-cite",
                            { nav.pop() },
                            onClose = { returnShown = false },
                        )
                        "board-read" -> ReaderReturnChip(
                            "\u09aa\u09dc\u09be \u09b6\u09c7\u09b7 \u00b7 \u09ac\u09cb\u09b0\u09cd\u09a1\u09c7 \u09ab\u09bf\u09b0\u09bf",
                            "\u09aa\u09dc\u09be \u09b6\u09c7\u09b7, \u099f\u09aa\u09bf\u0995 \u09ac\u09cb\u09b0\u09cd\u09a1\u09c7 \u09ab\u09bf\u09b0\u09c7 \u09af\u09be\u0993",
                            "reader-board-read",
                            { finishRead(state, scope, finishing, nav, repo, returnMarker.topicId) },
                            active = true,
                        )
                        "session" -> ReaderReturnChip(
                            "\u09b8\u09c7\u09b6\u09a8\u09c7 \u09ab\u09bf\u09b0\u09c7 \u09af\u09be\u0993",
                            "\u09aa\u09dc\u09be \u09b6\u09c7\u09b7, \u09b8\u09c7\u09b6\u09a8\u09c7 \u09ab\u09bf\u09b0\u09c7 \u09af\u09be\u0993",
                            "reader-session-return",
                            { finishRead(state, scope, finishing, nav, repo, returnMarker.topicId) },
                            active = true,
                        )
                        "ask" -> ReaderReturnChip(
                            "\u0986\u09b2\u09be\u09aa\u09c7 \u09ab\u09bf\u09b0\u09c7 \u09af\u09be\u0993",
                            "\u0986\u09b2\u09be\u09aa\u09c7 \u09ab\u09bf\u09b0\u09c7 \u09af\u09be\u0993",
                            "reader-return-ask",
                            { nav.pop() },
                            onClose = { returnShown = false },
                        )
                        else -> {}
                    }
                }
            }
        }

        // In chapter mode the top bar floats over the document and can be hidden by a tap.
        if (immersive) {
            // The bar slides in and out by its own height over 180 ms, or without animation under
            // reduced motion.
            AnimatedVisibility(
                chromeVisible.value,
                Modifier.align(Alignment.TopCenter),
                enter = if (reduced) EnterTransition.None else slideInVertically(tween(180)) { -it },
                exit = if (reduced) ExitTransition.None else slideOutVertically(tween(180)) { -it },
            ) {
                ReaderTopBar(
                    barTitle,
                    { nav.pop() },
                    { state.sheet = ReaderSheet.More },
                    if (showsText && scanOn) effectiveView else null,
                    { v: ReaderView ->
                        if (v == ReaderView.TEXT || scanOn) {
                            state.view = v
                            state.selection = emptyList()
                        }
                    },
                    videobook,
                )
            }
        }
        // The page chip shows when the chrome is visible or the screen is not immersive.
        if (page != null && (chromeVisible.value || !immersive)) {
            val index = chapterPages.indexOfFirst { it.pageId == page.pageId }
            // Previous and next buttons exist only outside chapter mode; with index -1, previous
            // is absent and next opens the chapter's first page.
            val onPrevious: (() -> Unit)? = if (chapterMode) null
            else chapterPages.getOrNull(index - 1)?.let { previous -> { state.openPage(previous) } }
            val onNext: (() -> Unit)? = if (chapterMode) null
            else chapterPages.getOrNull(index + 1)?.let { next -> { state.openPage(next) } }
            ReaderPageChip(
                page.stub.printedLabel,
                onPrevious,
                onNext,
                Modifier.align(Alignment.BottomEnd).padding(end = 12.dp, bottom = 14.dp + bottomInset),
            )
        }
        ReaderNotice(
            state.notice,
            state.noticeSerial,
            Modifier.align(Alignment.BottomCenter).padding(bottom = bottomInset),
        ) { state.notice = null }
        if (state.resolved) {
            // The Ask back pill appears only after the start page has been resolved.
            AskBackPill(
                state,
                Modifier.align(Alignment.BottomStart).padding(start = 12.dp, bottom = 14.dp + bottomInset),
            )
        }
    }

    LaunchedEffect(state.sheet) {
        // Opening any sheet drops the pending Ask return and dismisses finished Ask threads.
        if (state.sheet != null) {
            state.askReturn = null
            AskThreads.dismissDone()
        }
    }
    // Topics for the sheets: the chapter's spans plus resources anchored on the chapter's pages.
    val sheetTopics = remember(spans, resScope?.key, page?.chapter) {
        // Resources count as on the chapter when any of their spots has a ref on one of the
        // chapter's pages; topic ids are deduplicated.
        val chapterPageIds = chapterPages.map { it.pageId }.toSet()
        val onChapter = (resScope?.views ?: emptyList()).filter { resView ->
            resView.spots.any { spot -> spot.refs.any { it.pageId in chapterPageIds } }
        }
        (spans.map { it.topicId } + onChapter.flatMap { it.topics }).distinct()
    }
    // Present only when a videobook is available for this topic and chapter.
    val onVideobookMore: (() -> Unit)? = videobook?.let { book -> { book.open("more") } }
    ReaderSheets(
        nav, repo, state, shelf, groups, hidden, scope, topicId, resScope, sheetTopics, onVideobookMore,
    )
}

/** Watches the screen's lifecycle: a start opens the page visit; a stop or leaving composition
 *  closes it and saves the resume point. Runs inside the screen's DisposableEffect. */
private fun DisposableEffectScope.observeReading(
    context: Context,
    lifecycle: Lifecycle,
    state: BookReaderState,
): DisposableEffectResult {
    // Attached on every run of the effect, before the observer is added.
    AskEvents.attach(context)
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> state.openVisit()
            // Leaving the screen closes the visit, persists the resume point and nudges Ask events.
            Lifecycle.Event.ON_STOP -> {
                state.closeVisit()
                state.saveResume()
                AskEvents.kick(0L)
            }
            else -> Unit
        }
    }
    // A newly added observer also receives the events up to the lifecycle's current state, so a
    // started screen opens its visit right away.
    lifecycle.addObserver(observer)
    // Disposal also closes the visit and saves the resume point, so leaving composition without a
    // stop still records them.
    return onDispose { lifecycle.removeObserver(observer); state.closeVisit(); state.saveResume() }
}

private fun savedState(holder: MutableState<ReaderSaved>): ReaderSaved = holder.value

private fun topicSpans(holder: MutableState<List<TopicSpan>>): List<TopicSpan> = holder.value

/**
 * Reads the current topic ends out of the holder shared with the composable.
 */
private fun topicEnds(holder: MutableState<Map<String, TopicEnd>>): Map<String, TopicEnd> = holder.value

/** The docs of the topics whose span ends on [pageId]. */
private fun endsOn(holder: MutableState<Map<String, TopicEnd>>, pageId: String): List<TopicEndDoc> =
    topicEnds(holder).values.filter { it.span.end.pageId == pageId }.map { it.doc }

private fun readIntState(holder: MutableIntState): Int = holder.intValue

/**
 * The viewed page's resources; null when there is no resource scope or it has no views.
 */
private fun resOn(
    resources: ResScope?,
    state: BookReaderState,
    refs: Map<String, LineRef>,
    topicEndsHolder: MutableState<Map<String, TopicEnd>>,
    page: ShelfPage,
    lines: List<Line>,
    answers: List<AnswerGroup>,
): PageRes? {
    if (resources == null) return null
    if (resources.views.isEmpty()) return null
    // Also passes the topics whose span ends on this page, so their resources can be placed with
    // the topic end.
    return ResourceReader.page(
        resources,
        page,
        lines,
        answers,
        state.revealed.toSet(),
        refs,
        endsOn(topicEndsHolder, page.pageId).map { it.topicId }.toSet(),
    )
}

private fun revealedSet(holder: MutableState<Set<String>>): Set<String> = holder.value

private fun integerValue(holder: MutableState<Int?>): Int? = holder.value

private fun stringValue(holder: MutableState<String>): String = holder.value

private fun booleanValue(holder: MutableState<Boolean>): Boolean = holder.value

private fun setBoolean(holder: MutableState<Boolean>, value: Boolean) { holder.value = value }

/** The heat map for the given lines, keyed by line key. */
private fun heatOf(
    heatOn: Boolean,
    insights: ChapterInsights?,
    pageId: String,
    lines: List<Line>,
    view: ReaderView,
): Map<String, Int> {
    // Heat is asked for by the line keys of the given lines, in their order.
    return ReaderHeatRules.heat(heatOn, view, insights, pageId, lines.map { it.ref.lineKey })
}

private fun rangeValue(holder: MutableState<IntRange>): IntRange = holder.value

private fun flagValue(holder: MutableState<Boolean>): Boolean = holder.value

private fun setFlag(holder: MutableState<Boolean>, value: Boolean) { holder.value = value }

/** Routes a book tap to its effect. */
private fun handleTap(
    state: BookReaderState,
    lines: List<Line>,
    chapterDoc: Pair<String, Map<String, AnswerGroup>>?,
    chapterAnswers: List<AnswerGroup>,
    navigator: Navigator,
    paperId: String?,
    resScope: ResScope?,
    scope: CoroutineScope,
    topicEndsHolder: MutableState<Map<String, TopicEnd>>,
    shelf: BookShelf,
    chrome: MutableState<Boolean>,
    tap: BookTap,
) {
    // Every tap counts as interaction before it is handled.
    state.interact()
    when (tap) {
        is BookTap.Line -> {
            // A tap on a line enters its page, selects just that line and opens the passage sheet.
            state.enterPage(tap.ref.pageId)
            state.setSelection(listOf(tap.ref))
            state.setSheet(ReaderSheet.Passage)
        }

        is BookTap.Select -> {
            // A drag selection becomes the lines from tap.from to tap.to; an empty range changes
            // nothing.
            val refs = BookPassage.range(lines, tap.from, tap.to)
            if (refs.isNotEmpty()) {
                state.setSelection(refs)
                state.setSheet(ReaderSheet.Passage)
            }
        }

        // Reveals only the tapped group; a group already revealed is left alone.
        is BookTap.Reveal -> {
            // The group is looked up in the chapter document's group map first, then among the
            // current page's groups.
            val group = chapterDoc?.second?.get(tap.group)
                ?: chapterAnswers.firstOrNull { it.id == tap.group }
            if (group != null && group.key !in state.revealed) {
                state.reveal(listOf(group), scope)
            }
        }

        // Opens the partial reveal sheet when any of the named groups is still hidden,
        // entering the page of the first group's first line.
        is BookTap.RevealMany -> {
            // Ids found in neither the chapter document nor the page's groups are dropped.
            val groups = tap.groups.mapNotNull { chapterDoc?.second?.get(it) ?: chapterAnswers.firstOrNull { g -> g.id == it } }
            if (groups.isNotEmpty()) {
                if (groups.all { it.key in state.revealed }) return
                groups.firstOrNull()?.refs?.firstOrNull()?.let { state.enterPage(it.pageId) }
                state.setSheet(ReaderSheet.RevealPart(groups.map { it.id }))
            }
        }

        BookTap.RevealAll -> {
            // Considers only the current page's groups; the sheet is not opened when all of them
            // are already revealed.
            if (chapterAnswers.all { it.key in state.revealed }) return
            state.setSheet(ReaderSheet.RevealAll)
        }

        is BookTap.RevealAllOn -> {
            state.enterPage(tap.pageId)
            state.setSheet(ReaderSheet.RevealAll)
        }

        // Starts a quick check on the topic, only when its end has questions.
        is BookTap.TopicCheck -> {
            // Topics without a computed end are ignored.
            topicEnds(topicEndsHolder)[tap.topicId]?.let { end ->
                if (end.doc.questions > 0) {
                    // The visit is closed and the resume point saved before leaving for the
                    // session, so the read is recorded first.
                    state.closeVisit(); state.saveResume()
                    // The quick check carries the chapter's book chapter id, the span's anchor
                    // values and its topic id.
                    navigator.push(Route.Session(SessionRequest.QuickCheck(end.span.chapter.bookChapterId, end.span.anchors.map { it.value }, end.span.topicId, null).toJson()))
                }
            }
        }

        is BookTap.TopicBank -> {
            // The bank opens only for topics that have a computed end here.
            if (tap.topicId in topicEnds(topicEndsHolder)) {
                state.closeVisit(); state.saveResume()
                navigator.push(Route.QuestionBank(ReaderTopics.bankPreset(tap.topicId)))
            }
        }

        // Jumps to the next topic, only when its page is on the shelf.
        is BookTap.NextTopic -> {
            // Nothing happens when there is no next topic or its page is not on the shelf.
            topicEnds(topicEndsHolder)[tap.topicId]?.next?.let { next ->
                if (shelf.shelfPage(next.at.pageId) != null) state.goTo(next.at.pageId, next.at)
            }
        }

        is BookTap.At -> {
            // Scrolling to a line sets the top ref before entering its page.
            state.setTopRef(tap.ref)
            state.enterPage(tap.ref.pageId)
        }

        is BookTap.PageAt -> { state.enterPage(tap.pageId); state.setTopRef(null) }

        is BookTap.Try -> {
            state.closeVisit(); state.saveResume()
            navigator.push(Route.Session(SessionRequest.ExampleTry(tap.cq).toJson()))
        }

        // "show" and "hide" set the chrome; any other action toggles it.
        is BookTap.Chrome -> {
            // For example "show" sets true, "hide" false, and any other action flips the current
            // value.
            setFlag(chrome, when (tap.action) { "show" -> true; "hide" -> false; else -> !flagValue(chrome) })
        }

        BookTap.More -> state.setSheet(ReaderSheet.More)

        is BookTap.Resource -> {
            if (paperId != null && resScope != null) {
                // Opens only a view the scope knows, passing whether it is locked.
                resScope.view(tap.id)?.let { v ->
                    ResourceUi.open(paperId, v, tap.from, resScope.locked(v))
                }
            }
        }

        // The key's prefix picks the sheet's kind.
        is BookTap.ResourcePick -> {
            paperId?.let {
                // For example a key starting with "rc" opens a chip pick, "rt" a scan pick, and
                // anything else a marker pick.
                val kind = when (tap.key.take(2)) { "rc" -> "chip"; "rt" -> "scan"; else -> "marker" }
                ResourceUi.show(ResSheet.Pick(it, tap.ids, kind))
            }
        }

        is BookTap.ResourceTopic -> {
            if (paperId != null && resScope != null) {
                // The topic list gets the topic's title from the resource scope and the "strip"
                // source.
                ResourceUi.show(ResSheet.TopicList(paperId, listOf(tap.topicId),
                    topicTitle(resScope, tap.topicId), "strip"))
            }
        }
    }
}

private fun toggleValue(holder: MutableState<Boolean>): Boolean = holder.value

private fun setToggle(holder: MutableState<Boolean>, value: Boolean) { holder.value = value }

private fun countValue(holder: MutableIntState): Int = holder.intValue

private fun finishedFlag(holder: MutableState<Boolean>): Boolean = holder.value

private fun setFinishedFlag(holder: MutableState<Boolean>, value: Boolean) { holder.value = value }

/** Finishes the read once: closes the visit, records it as done for the topic and pops the screen. */
private fun finishRead(
    state: BookReaderState,
    scope: CoroutineScope,
    finished: MutableState<Boolean>,
    navigator: Navigator,
    repository: LearningRepository,
    topicId: String?,
) {
    // The first call sets the guard; later taps return at once.
    if (finishedFlag(finished)) return
    setFinishedFlag(finished, true)
    state.closeVisit(); state.saveResume()
    scope.launch {
        // Without a topic id nothing is recorded; a failure while recording is swallowed.
        if (topicId != null) runCatching {
            repository.record(
                listOf(ReaderEvents.readDone(repository.clock, topicId, null)),
            )
        }
        // Pops even when recording failed.
        navigator.pop()
    }
}

/**
 * Opening a page from the page chip is a plain jump to that page id.
 */
private fun BookReaderState.openPage(p: ShelfPage) { goTo(p.pageId) }
private fun openPageFromRow(state: BookReaderState, p: ShelfPage) { state.goTo(p.pageId) }

/** Worked examples with a line shown on [p], as (line key, canonical question id) pairs,
 *  anchored at the example's last shown line on the page. An example with a line on a
 *  later page is left out. Only the first example per question id is kept. */
fun workedExamples(
    p: ShelfPage,
    lines: List<Line>,
): List<Pair<String, String>> {
    // Shown lines by ref, mapped to their reading order on the page.
    val order = lines.associate { it.ref to it.order }
    return p.paper.paper.bank.occurrences.values
        .filter { it.originId == "worked-example" }
        .mapNotNull { o ->
            val refs = exampleRefs(o)
            // The anchor is the shown line on this page with the highest order, that is the
            // example's last visible line here.
            val local = refs.filter { it.pageId == p.pageId && it in order }
                .maxByOrNull { order.getValue(it) }
                ?: return@mapNotNull null
            // A ref on another page whose stub sequence is greater than this page's means the
            // example continues later; an unknown stub counts as Int.MIN_VALUE and so never counts
            // as later.
            val relocated = refs.any {
                it.pageId != p.pageId &&
                    (p.paper.paper.lines.stub(it.pageId)?.sequence ?: Int.MIN_VALUE) > p.stub.sequence
            }
            if (relocated) null else local.lineKey to o.canonicalQuestionId
        }
        .distinctBy { (_, id) -> id }
}

/** The chapter's topic spans, in reading order of their ends. */
private fun chapterSpans(shelf: BookShelf, chapter: ChapterKey): List<TopicSpan> = ReaderTopics.spans(shelf, chapter)

/** Each span's topic end, keyed by topic id; a span whose end can't be drawn is left out. */
private fun topicEnds(
    spans: List<TopicSpan>,
    engine: BookEngine,
    snap: LearningSnapshot,
    shelf: BookShelf,
): Map<String, TopicEnd> =
    spans.mapNotNull { ReaderTopics.end(engine, snap.derived, it, shelf, snap.profile.myBooks) }
        .associateBy { it.span.topicId }

/** The worked examples whose cell holds a question to try now. */
private fun tryableTopics(snap: LearningSnapshot, engine: BookEngine): Set<String> =
    tryableExamples(snap.papers) { engine.exampleTryAvailable(snap.derived, it, snap.profile.myBooks) }

/**
 * The reader side of the resources bridge: a resource gate reveals an answer here, a "back to
 * the book" lands on its lines with a short highlight, and an ask opens the reader's Ask sheet.
 */
private fun readerHooks(
    shelf: BookShelf,
    state: BookReaderState,
    flash: MutableIntState,
    scope: CoroutineScope,
): ReaderHooks = object : ReaderHooks {
    // Returns false when no answer group matches the occurrence on the current page; a group
    // already revealed is not revealed again.
    override fun reveal(occurrenceId: String): Boolean {
        val group = ResourceReader.group(shelf, state.page, occurrenceId) ?: return false
        if (group.key !in state.revealed) state.reveal(listOf(group), scope)
        return true
    }

    override fun back(refs: List<LineRef>): Boolean {
        // Returns false for an empty ref list or a first page not on the shelf, so the caller can
        // handle the jump itself.
        val first = refs.firstOrNull() ?: return false
        if (shelf.shelfPage(first.pageId) == null) return false
        state.goTo(first.pageId, first, refs)
        // Bumping the counter restarts the highlight timer in the screen.
        flash.intValue++
        return true
    }

    override fun ask(refs: List<LineRef>, topicId: String, video: VideoAsk?) {
        // The ask opens the reader's Ask sheet, anchored on the refs when there are any.
        state.sheet = ReaderSheet.Ask(refs.takeIf { it.isNotEmpty() }?.let { BookPassage.askAnchor(it) }, topicId, video = video)
    }
}

/** Canonical ids of the worked examples in [papers] that [available] accepts; a check
 *  that throws counts as unavailable. */
fun tryableExamples(
    papers: List<LoadedPaper>,
    available: (String) -> Boolean,
): Set<String> = papers
    .flatMap { p ->
        p.paper.bank.occurrences.values
            .filter { it.originId == "worked-example" }
            .map { it.canonicalQuestionId }
    }
    .toSortedSet()
    .filter { runCatching { available(it) }.getOrDefault(false) }
    .toSet()

/** "▶ Try this" anchors: visible line key → canonical question id, first example wins. */
fun exampleLines(p: ShelfPage, lines: List<Line>): Map<String, String> {
    // Only refs of lines passed in count as shown.
    val shown = lines.map { it.ref }.toSet()
    val out = LinkedHashMap<String, String>()
    p.paper.paper.bank.occurrences.values.forEach { o ->
        if (o.originId != "worked-example") return@forEach
        exampleRefs(o).forEach { ref ->
            if (ref.pageId == p.pageId && ref in shown) out.putIfAbsent(ref.lineKey, o.canonicalQuestionId)
        }
    }
    return out
}

/**
 * Collects every line an occurrence touches: stem, stimulus, options, parts with their answers and
 * solutions, then its own solution and answer.
 */
private fun exampleRefs(o: Occurrence): List<LineRef> =
    o.stem + o.stimulus +
        o.options.flatMap { it.lines } +
        o.parts.flatMap { it.lines + it.answer + it.solution } +
        o.solution + o.answer

/**
 * The page background: a dark fixed colour in the dark theme, white otherwise.
 */
fun paperColor(dark: Boolean): Int =
    if (dark) Color.rgb(21, 27, 39) else Color.WHITE

/** Hosts the native [BookDocumentView] for the book: binds the rendered book and the
 *  reader's tap listener on every update. The view is rebuilt whenever an image has
 *  finished loading. */
@Composable
private fun BookDocument(
    json: String,
    dark: Boolean,
    shelf: BookShelf,
    today: String,
    onTap: (BookTap) -> Unit,
    state: BookReaderState,
) {
    // Bumped when an image finishes loading; the key below then throws away the view and builds a
    // new one.
    val redraw = remember { mutableIntStateOf(0) }
    // The render callback reads the latest tap handler through this state rather than the lambda
    // captured at creation.
    val onTapState = rememberUpdatedState(onTap)
    key(redraw.intValue) {
        // view is declared lateinit because the scroll callback refers to the view that is still
        // being constructed.
        AndroidView(factory = { ctx ->
            lateinit var view: BookDocumentView
            view = BookDocumentView(
                context = ctx,
                resolveImage = { pageId, src -> BookMediaSource.read(shelf, today, pageId, src) },
                onImageLoaded = { redraw.intValue++ },
                onTopObserved = {
                    state.interact() // any scroll counts as interaction
                    view.position { blockRef, _, scanPageId ->
                        if (state.view == ReaderView.SCAN && scanPageId != null) state.enterPage(scanPageId)
                        if (blockRef != null) {
                            // A block ref that does not parse is ignored.
                            val ref = LineRef.parse(blockRef)
                            // The continuation only follows lines on the opened page.
                            if (ref != null && ref.pageId == state.pageId) state.setTopRef(ref)
                        }
                    }
                })
            view.open(dark)
            view
        }, modifier = Modifier.fillMaxSize().testTag("book-document"), onRelease = { it.dispose() }) {
            // The update block runs on every recomposition: it resets the background and renders
            // the current JSON with the tap listener.
            it.setBackgroundColor(paperColor(dark))
            it.render(json) { onTapState.value(it) }
        }
    }
}

package com.ixdevia.student.spike.reader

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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.ixdevia.student.spike.app.LocalBookReaderReturn
import com.ixdevia.student.spike.app.MainTab
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.ReaderHeat
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.app.rememberBookTextSize
import com.ixdevia.student.spike.app.rememberReaderHeat
import com.ixdevia.student.spike.ask.AskCapability
import com.ixdevia.student.spike.ask.AskInsightsGate
import com.ixdevia.student.spike.ask.AskInsightsGraph
import com.ixdevia.student.spike.ask.AskThreads
import com.ixdevia.student.spike.ask.VideoAsk
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.LearningSnapshot
import com.ixdevia.student.spike.resources.ResourceGraph
import com.ixdevia.student.spike.resources.ResourceUi
import com.ixdevia.student.spike.resources.rememberResScope
import com.ixdevia.student.spike.ui.motion.LocalReducedMotion
import com.ixdevia.student.spike.ui.state.LoadingSkeleton
import com.ixdevia.student.spike.ui.state.SkeletonKind
import com.ixdevia.student.spike.ui.theme.Bl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private const val WINDOW_AHEAD = 6
private const val WINDOW_BACK = 4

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
    val shelf = remember(snap.papers) { BookShelf(snap.papers) }
    val engine = repo.engine()
    val resolver = remember(snap.papers, engine) {
        ReaderMapResolver.of(engine.world.maps, snap.papers)
    }
    // Today's day, by the rights clock when it can be read, else by the plain clock.
    val today = remember(ctx) {
        val now = repo.clock.now()
        BookShelf.isoDay(
            runCatching { RightsClock.forFilesDir(ctx.filesDir).observe(now) }.getOrDefault(now),
            repo.clock.zone(),
        )
    }

    // Holds a saveable copy of the reader state. It seeds a new state and is refreshed after every
    // composition.
    var saved by rememberSaveable(stateSaver = BookReaderState.SAVER) {
        mutableStateOf(BookReaderState.INITIAL)
    }
    // Rebuilt only when the shelf changes, and then seeded from the last saved copy.
    val state = remember(shelf) {
        BookReaderState(repo, shelf, resolver, today, snap.profile.myBooks, saved)
    }
    // Runs after each successful composition, so the saved copy always matches what was last
    // drawn.
    SideEffect { saved = state.toSaved() }

    LaunchedEffect(state) {
        // A state that is already resolved skips start resolution and does not reopen the video
        // question sheet.
        if (state.resolved) return@LaunchedEffect
        BookReaderStart.resolve(state, lineRef, bookId, editionId)
        if (video != null) {
            // A video question without lines of its own falls back to the opening line.
            val refs = video.refs.ifEmpty { listOfNotNull(lineRef?.let { LineRef.parse(it) }) }
            state.sheet = ReaderSheet.Ask(
                refs.takeIf { it.isNotEmpty() }?.let { BookPassage.askAnchor(it) },
                askTopicId,
                fromVideo = true,
                video = video,
            )
        }
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(state, lifecycle) { observeReading(ctx, lifecycle, state) }

    val page = state.page
    val access = if (page != null) shelf.access(page, today) else null
    val scanOn = page != null && shelf.scanAllowed(page, today)
    // A SCAN request falls back to TEXT while scan isn't allowed. state.view itself is kept.
    val effectiveView = if (state.view == ReaderView.SCAN && scanOn) ReaderView.SCAN else ReaderView.TEXT

    LaunchedEffect(state.pageId, effectiveView, state.resolved) {
        // Records a visit each time the page or the effective view changes, but only once the
        // start has resolved.
        if (state.resolved) state.openVisit()
    }
    val lines = remember(page?.pageId, snap.papers) {
        // The page's own lines come first, then loose lines for the page id. With no page the list
        // is empty.
        page?.page?.lines ?: page?.let { shelf.looseLines(it.pageId) } ?: emptyList()
    }
    val groups = remember(page?.pageId, snap.papers) {
        when {
            page == null -> emptyList()
            page.page != null -> shelf.answerGroups(page.pageId)
            else -> shelf.looseAnswerGroups(page.pageId)
        }
    }

    var spans by remember { mutableStateOf(emptyList<TopicSpan>()) }
    LaunchedEffect(page?.chapter, shelf) {
        val chapter = page?.chapter
        // The work runs off the main thread. When the chapter changes, the old run is cancelled,
        // so a stale result is never written.
        spans = if (chapter == null) emptyList()
        else withContext(Dispatchers.Default) { chapterSpans(shelf, chapter) }
    }
    // Kept as a MutableState object because endsOn and handleTap read its current value.
    val ends = remember { mutableStateOf(emptyMap<String, TopicEnd>()) }
    LaunchedEffect(spans, snap.derived) {
        ends.value = if (spans.isEmpty()) emptyMap()
        else withContext(Dispatchers.Default) { topicEnds(spans, engine, snap, shelf) }
    }

    val paperId = page?.paper?.paper?.paperId
    val resScope = rememberResScope(paperId, snap.papers, state.revealed.toSet())
    LaunchedEffect(paperId, page?.chapter) {
        if (paperId != null) ResourceGraph.refresh(ctx, paperId, false)
    }
    val starts = remember(spans, shelf) { ResourceReader.starts(spans, shelf) }
    // A counter. Each jump bumps it, which cancels any pending clear and restarts the 2.5 s delay.
    // 0 means no jump yet.
    val resFlash = remember { mutableIntStateOf(0) }
    // A resource jump's highlight clears after a short while.
    LaunchedEffect(resFlash.intValue) {
        if (resFlash.intValue > 0) {
            delay(2500L)
            state.highlight = emptyList()
        }
    }
    val hooks = remember(state, shelf) { readerHooks(shelf, state, resFlash, scope) }
    // On a new hooks value the old registration is disposed before the new one is set. Clearing
    // passes the same instance that was registered.
    DisposableEffect(hooks) {
        ResourceUi.setReader(hooks)
        onDispose { ResourceUi.clearReader(hooks) }
    }

    var tryable by remember { mutableStateOf(emptySet<String>()) }
    LaunchedEffect(snap.papers, snap.derived, engine) {
        tryable = withContext(Dispatchers.Default) { tryableTopics(snap, engine) }
    }

    val textSize = rememberBookTextSize()
    val look = DocLook(
        Bl.colors.dark,
        LocalDensity.current.fontScale,
        LocalReducedMotion.current,
        textSize.scale,
    )
    val features by AskCapability.featuresFlow.collectAsState()
    val insightsEnabled = AskInsightsGate.on(features)
    val chapterId = page?.stub?.bookChapterId
    // Remembered so collectAsState keeps one subscription. When gated off or outside a chapter,
    // there is no flow and insights is null.
    val insightsFlow = remember(chapterId, insightsEnabled) {
        if (insightsEnabled && chapterId != null) AskInsightsGraph.chapter(ctx, chapterId) else null
    }
    val insights = insightsFlow?.collectAsState()?.value
    LaunchedEffect(chapterId, insightsEnabled) {
        if (insightsEnabled && chapterId != null) AskInsightsGraph.refresh(ctx, chapterId, true)
    }
    val heatOn = rememberReaderHeat() && insightsEnabled
    val anyAsked = insights?.anyAsked == true

    // The heat key is shown once per chapter, starting from the page it was first due on.
    var keySeen by remember(chapterId) { mutableStateOf<Int?>(null) }
    var keyFrom by remember(chapterId) { mutableStateOf<String?>(null) }
    var keyCounted by remember(chapterId) { mutableStateOf(false) }
    LaunchedEffect(chapterId, heatOn, anyAsked) {
        if (heatOn && anyAsked && chapterId != null && keySeen == null) {
            // keyFrom records the page that was open when the key first became due.
            keyFrom = page?.pageId
            keySeen = ReaderHeat.keySeen(ctx, chapterId)
        }
    }
    val heatKey = keySeen?.let { ReaderHeatRules.key(heatOn, ReaderView.TEXT, anyAsked, it) }

    val topRef = state.topRef
    val topicTitle = remember(page?.pageId, topRef, snap.papers) {
        // A lookup failure gives a null title or topic instead of breaking the screen.
        page?.let { runCatching { ReaderTopics.title(snap.papers, it.pageId, topRef) }.getOrNull() }
    }
    val topicId = remember(page?.pageId, topRef, snap.papers) {
        page?.let { runCatching { ReaderTopics.topicAt(snap.papers, it.pageId, topRef)?.second }.getOrNull() }
    }
    val videobook = rememberReaderVideobook(resScope, topicId, page?.chapter)
    val pageLabel = page?.let {
        BookReaderCopy.bookPage(shelf.bookTitle(it.stub.bookId), it.stub.printedLabel)
    } ?: "\u09ac\u0987"
    val barTitle = topicTitle
        ?: page?.let { shelf.bookTitle(it.stub.bookId).ifEmpty { null } }
        ?: "\u09ac\u0987"
    val hidden = groups.filter { it.key !in state.revealed }
    // Only these two access levels render a document. The others fall to the cards below.
    val showsText = access == PageAccess.TEXT || access == PageAccess.EXCERPT_LINES

    val pageJson = remember(
        page?.pageId, effectiveView, look, lines, groups, state.revealed.toList(), ends.value, tryable,
        state.selection, state.highlight, state.focus, scanOn, heatOn, insights, heatKey, resScope?.key,
    ) {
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
    // Reset to null when the chapter or view changes. Otherwise the previous window is passed back
    // to range, which can build on it.
    var window by remember(page?.chapter, effectiveView) { mutableStateOf<IntRange?>(null) }
    val here = textPages.indexOfFirst { it.pageId == page?.pageId }
    LaunchedEffect(page?.chapter, effectiveView, here) {
        window = ReaderPageWindow.range(here, textPages.lastIndex, window, effectiveView == ReaderView.SCAN)
    }
    // Captured only when the chapter, the view or jumpSerial changes, so page changes from plain
    // scrolling don't move the scan view's jump target.
    val jumpPage = remember(page?.chapter, effectiveView, state.jumpSerial) { page?.pageId }
    val windowPages = remember(window, textPages) {
        // The end is capped at lastIndex because a kept window can run past a shorter page list.
        window?.let { textPages.slice(it.first..minOf(it.last, textPages.lastIndex)) } ?: emptyList()
    }
    // The first page from keyFrom on that carries heat gets the key, else the first page from there.
    val keyPage = remember(heatKey, keyFrom, windowPages, insights, heatOn, page?.pageId) {
        when {
            heatKey == null -> null
            windowPages.isNotEmpty() -> {
                // If keyFrom is not in the window, indexOfFirst gives -1 and the search starts at
                // 0.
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
        // The key counts as seen only once the reader is actually on the key page, and only once
        // per chapter.
        if (!keyCounted && chapterId != null && keyPage != null && page?.pageId == keyPage) {
            keyCounted = true
            ReaderHeat.markKeySeen(ctx, chapterId)
        }
    }

    // Chapter mode needs a page that shows text and a non-empty window. Immersive also needs no
    // banner.
    val chapterMode = showsText && windowPages.isNotEmpty()
    val immersive = chapterMode && state.banner == null
    val reduced = LocalReducedMotion.current
    // The current page is among the shown pages, but its window has not been computed yet. The
    // skeleton stays up until it is, so a single-page document doesn't flash before the chapter
    // view.
    val windowPending = showsText && here >= 0 && windowPages.isEmpty()

    val chapterDoc = remember(
        windowPages, look, state.revealed.toList(), ends.value, tryable, state.selection, state.highlight,
        state.focus, chapterMode, heatOn, insights, heatKey, keyPage, resScope?.key, effectiveView, jumpPage,
        state.jumpSerial, immersive,
    ) {
        if (!chapterMode) {
            null
        } else {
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
            val chapter = windowPages.first().chapter
            val docId = "chapter-" + chapter.bookId + "-" + chapter.editionId + "-" + chapter.bookChapterId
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

    val chromeVisible = remember { mutableStateOf(true) }
    // The callback stays stable for BookDocument, but each tap still uses the current lines, doc,
    // groups and scope.
    val onTap by rememberUpdatedState<(BookTap) -> Unit> { tap ->
        handleTap(state, lines, chapterDoc, groups, nav, paperId, resScope, scope, ends, shelf, chromeVisible, tap)
    }
    val returnMarker = LocalBookReaderReturn.current
    // Saveable, so dismissing the return chip survives recreation.
    var returnShown by rememberSaveable { mutableStateOf(true) }
    var returnHeight by remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    // Room kept free at the bottom for the return chip row.
    val bottomInset = if (returnMarker != null && returnShown && state.resolved) {
        with(density) { returnHeight.toDp() }
    } else {
        0.dp
    }
    val finishing = remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize()) {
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
                        // The old location is offered only while it still exists.
                        if (!banner.oldGone) {
                            banner.oldRefs.firstOrNull()?.let { ref -> state.goTo(ref.pageId, ref, banner.oldRefs) }
                        }
                    },
                    { banner.newRefs.firstOrNull()?.let { ref -> state.goTo(ref.pageId, ref, banner.newRefs) } },
                    { state.banner = null },
                )
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                val doc = chapterDoc?.first ?: pageJson
                if (state.resolved && !windowPending) {
                    if (doc != null) {
                        BookDocument(doc, look.dark, shelf, today, onTap, state)
                    } else if (page == null) {
                        NotFoundCard()
                    } else {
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
                    // Unknown kinds show no chip. Question and ask chips pop back and can be
                    // dismissed, while board-read and session chips finish the read.
                    when (returnMarker.kind) {
                        "question" -> ReaderReturnChip(
                            "\u09aa\u09cd\u09b0\u09b6\u09cd\u09a8\u09c7 \u09ab\u09bf\u09b0\u09c7 \u09af\u09be\u0993",
                            "\u09aa\u09cd\u09b0\u09b6\u09cd\u09a8\u09c7 \u09ab\u09bf\u09b0\u09c7 \u09af\u09be\u0993",
                            "reader-return-cite",
                            { nav.pop() },
                            onDismiss = { returnShown = false },
                        )
                        "board-read" -> ReaderReturnChip(
                            "\u09aa\u09dc\u09be \u09b6\u09c7\u09b7 \u00b7 \u09ac\u09cb\u09b0\u09cd\u09a1\u09c7 \u09ab\u09bf\u09b0\u09bf",
                            "\u09aa\u09dc\u09be \u09b6\u09c7\u09b7, \u099f\u09aa\u09bf\u0995 \u09ac\u09cb\u09b0\u09cd\u09a1\u09c7 \u09ab\u09bf\u09b0\u09c7 \u09af\u09be\u0993",
                            "reader-board-read",
                            { finishRead(state, scope, finishing, nav, repo, returnMarker.topicId) },
                            primary = true,
                        )
                        "session" -> ReaderReturnChip(
                            "\u09b8\u09c7\u09b6\u09a8\u09c7 \u09ab\u09bf\u09b0\u09c7 \u09af\u09be\u0993",
                            "\u09aa\u09dc\u09be \u09b6\u09c7\u09b7, \u09b8\u09c7\u09b6\u09a8\u09c7 \u09ab\u09bf\u09b0\u09c7 \u09af\u09be\u0993",
                            "reader-session-return",
                            { finishRead(state, scope, finishing, nav, repo, returnMarker.topicId) },
                            primary = true,
                        )
                        "ask" -> ReaderReturnChip(
                            "\u0986\u09b2\u09be\u09aa\u09c7 \u09ab\u09bf\u09b0\u09c7 \u09af\u09be\u0993",
                            "\u0986\u09b2\u09be\u09aa\u09c7 \u09ab\u09bf\u09b0\u09c7 \u09af\u09be\u0993",
                            "reader-return-ask",
                            { nav.pop() },
                            onDismiss = { returnShown = false },
                        )
                        else -> {}
                    }
                }
            }
        }

        // In chapter mode the top bar floats over the document and can be hidden by a tap.
        if (immersive) {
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
        // In immersive mode the page chip hides along with the top bar.
        if (page != null && (chromeVisible.value || !immersive)) {
            val index = chapterPages.indexOfFirst { it.pageId == page.pageId }
            // Previous and next are offered only on single pages, because chapter mode scrolls. If
            // the page isn't in chapterPages, index is -1, so previous is absent and next opens
            // the first page.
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
            AskBackPill(
                state,
                Modifier.align(Alignment.BottomStart).padding(start = 12.dp, bottom = 14.dp + bottomInset),
            )
        }
    }

    // Opening any sheet drops the pending ask return and dismisses finished threads.
    LaunchedEffect(state.sheet) {
        if (state.sheet != null) {
            state.askReturn = null
            AskThreads.dismissDone()
        }
    }
    // Topics for the sheets: the chapter's spans plus resources anchored on the chapter's pages.
    val sheetTopics = remember(spans, resScope?.key, page?.chapter) {
        val chapterPageIds = chapterPages.map { it.pageId }.toSet()
        val onChapter = (resScope?.views ?: emptyList()).filter { resView ->
            resView.spots.any { spot -> spot.refs.any { it.pageId in chapterPageIds } }
        }
        (spans.map { it.topicId } + onChapter.flatMap { it.topics }).distinct()
    }
    val onVideobookMore: (() -> Unit)? = videobook?.let { book -> { book.open("more") } }
    ReaderSheets(
        nav, repo, state, shelf, groups, hidden, scope, topicId, resScope, sheetTopics, onVideobookMore,
    )
}

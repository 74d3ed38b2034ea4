package com.ixdevia.student.spike.bank

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.app.MainTab
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.learn.book.BookEngine
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.qbank.AliasCandidate
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.LearningSnapshot
import com.ixdevia.student.spike.ui.ContentWidth
import com.ixdevia.student.spike.ui.clean.ExamTopBar
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.motion.LocalReducedMotion
import com.ixdevia.student.spike.ui.report.ReportKind
import com.ixdevia.student.spike.ui.report.ReportSheet
import com.ixdevia.student.spike.ui.state.EmptyState
import com.ixdevia.student.spike.ui.state.ErrorState
import com.ixdevia.student.spike.ui.state.LoadingSkeleton
import com.ixdevia.student.spike.ui.state.SkeletonKind
import com.ixdevia.student.spike.ui.theme.Bl
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Question-bank body for one loaded paper. Filters, text query, sort, page number, revealed cards
 * and focus live in the saveable BankUi, so they survive recreation. Loaded pages, counts and
 * scroll bookkeeping are plain remembered state and are rebuilt.
 */
@Composable
private fun BankContent(
    navigator: Navigator,
    store: LearningRepository,
    profile: LearningSnapshot,
    engine: BookEngine,
    paper: LoadedPaper,
    presetJson: String,
    onPaper: (String) -> Unit,
) {
    val colors = Bl.colors
    val scope = rememberCoroutineScope()
    val reduced = LocalReducedMotion.current
    val bilingual = profile.profile.bilingual
    val books = profile.profile.myBooks
    val qe = remember(engine, books) { engine.queryEngine(paper.paper.paperId, books) }
    if (qe == null) {
        EmptyState(BlIcons.bookOpen, "প্রশ্ন ব্যাংক দেখতে আগে বই নামাও", null, null, Modifier.testTag("bank-no-paper"))
        return
    }
    // The snapshot's config wins; the engine's config is the fallback.
    val config = profile.config ?: engine.config
    val goalId = profile.profile.goalId
    val goal = profile.profile.goal
    val examTargets = profile.profile.examTargets
    val preset = remember(qe, goalId, goal, examTargets, config) {
        BankPresets.goal(profile.profile, config, qe.supportedDimensions())
    }
    val controller =
        remember(qe, preset) { BankController(qe, preset, BankQuick.originIds(paper.paper.vocab.json)) }
    val supported = controller.supported
    val vocab = paper.paper.vocab
    val nameOf = remember(vocab) { { d: String, id: String -> vocab.name(d, id) } }
    var ui by rememberSaveable(stateSaver = BankUi.Saver) { mutableStateOf(BankUi()) }
    var text by rememberSaveable { mutableStateOf(ui.text ?: "") }
    var page by remember { mutableStateOf<BankPage?>(null) }
    var failed by remember { mutableStateOf(false) }
    var nextSeq by remember { mutableIntStateOf(0) }
    var secondary by remember { mutableStateOf<Pair<BankProblem, BankFilters>?>(null) }
    var mockSupply by remember { mutableStateOf<Int?>(null) }
    var sheet by remember { mutableStateOf<BankSheet?>(null) }
    var examCounts by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    var years by remember { mutableStateOf<List<Int>>(emptyList()) }
    var practice by remember { mutableStateOf<Pair<List<String>, Int>?>(null) }
    val snackbar = remember { SnackbarHostState() }
    val listState = rememberScrollState()
    var headerPx by remember { mutableIntStateOf(0) }
    var listScroll by remember { mutableStateOf<Int?>(null) }
    var focusMeasured by remember { mutableStateOf(false) }
    var paging by remember { mutableStateOf(false) }

    // First start: resolves the preset filters once per controller.
    LaunchedEffect(controller) {
        // Saved state that has already started keeps its filters. The preset is resolved only for
        // a fresh screen.
        if (ui.started) return@LaunchedEffect
        val chapter = BankPresets.chapter(profile.profile, profile.course, paper.paper.paperId)
        // If start fails, the screen still starts with empty filters, mock off and no fallback, so
        // the page load runs instead of loading forever.
        val start = offMain { controller.start(presetJson, chapter) }
            .getOrElse { BankStart(BankFilters(), false, false) }
        ui = ui.copy(
            started = true,
            filtersJson = start.filters.toJson(),
            mockAllowed = start.goalApplied,
            fallback = start.fallback,
        )
    }
    // Refetches only on start, filter, text, sort or retry changes. The page number is read but is
    // not a key, so updating ui.pages does not trigger a second load.
    LaunchedEffect(controller, ui.started, ui.filtersJson, ui.text, ui.sort, nextSeq) {
        if (!ui.started) return@LaunchedEffect
        // Clearing page shows the skeleton while loading.
        page = null
        failed = false
        val query = ui.query
        val pages = ui.pages
        offMain { controller.page(query, pages) }
            .onSuccess {
                page = it
                // The controller may return a different page number than requested. For example, 5
                // requested and 3 returned stores 3, so the saved state matches what is shown.
                if (it.number != ui.pages) ui = ui.copy(pages = it.number)
            }
            .onFailure { failed = true }
    }
    LaunchedEffect(controller, ui.started, ui.filtersJson, ui.mockAllowed) {
        // Null while recomputing; a failed lookup becomes 0.
        mockSupply = null
        if (!ui.started || !ui.mockAllowed) return@LaunchedEffect
        val current = ui.filters
        mockSupply = offMain { controller.mockSupply(current) }.getOrDefault(0)
    }
    val filters = ui.filters
    val result = page?.result
    val open = secondary?.first ?: result?.let { BankStates.problemOf(it) }

    // Every filter change drops the secondary problem so it never shows against filters it was not
    // built for. openCard and goToPage copy ui directly and keep it.
    fun setUi(next: BankUi) {
        secondary = null
        ui = next
    }

    // The sheet opens at once with whatever counts, years or practice data were last loaded. The
    // fresh values replace them when they arrive; on failure the old values stay.
    fun openSheet(target: BankSheet) {
        sheet = target
        scope.launch {
            when (target) {
                BankSheet.Year -> offMain { controller.years(filters) }.onSuccess { years = it }
                BankSheet.Practice -> offMain { controller.practice(filters) }.onSuccess { practice = it }
                else -> offMain { controller.counts(filters) }.onSuccess { examCounts = it }
            }
        }
    }

    // Candidates for dimensions this paper does not support are ignored.
    fun pickCandidate(cand: AliasCandidate, base: BankFilters) {
        if (cand.dimension !in supported) return
        // Writing through JSON replaces any existing value for that dimension rather than adding a
        // second one.
        val picked = BankFilters.fromJson(JSONObject(base.toJson()).put(cand.dimension, cand.id).toString())
        text = ""
        setUi(ui.with(picked, null))
    }

    fun submitText() {
        // Whitespace-only input submits as null, which removes the text query.
        setUi(ui.with(filters, text.trim().ifEmpty { null }))
    }

    fun clearAll() {
        text = ""
        setUi(ui.with(BankFilters(), null))
    }

    // The scroll offset is saved before focusing so closing the card can restore it. A key is
    // added to revealed at most once.
    fun openCard(key: String) {
        listScroll = listState.value
        ui = ui.copy(revealed = if (key in ui.revealed) ui.revealed else ui.revealed + key, focus = key)
    }

    // Taps are dropped while a page request runs. On failure the current page and page number
    // stay, and the flag is cleared either way.
    fun goToPage(number: Int) {
        if (paging) return
        paging = true
        scope.launch {
            offMain { controller.page(ui.query, number) }.onSuccess {
                page = it
                ui = ui.copy(pages = it.number)
                // Clearing the saved offset stops a later focus close from jumping back to the
                // previous page's position.
                listScroll = null
                listState.scrollTo(headerPx)
            }
            paging = false
        }
    }

    // Only the first installed printing with a line reference counts. Questions without one have
    // no entry and get no page tag.
    val sourceByKey = remember(page, paper) {
        page?.items?.mapNotNull { item ->
            BankSources.build(paper.paper, item.q)?.printings
                ?.firstOrNull { it.installed && it.lineRef != null }
                ?.let { item.q.freshKey to it }
        }?.toMap() ?: emptyMap()
    }
    val course = profile.course
    val items = remember(page, bilingual, reduced, course, sourceByKey) {
        page?.let { loaded ->
            val tagged = BankQuick.withTags(engine.printedList(loaded.items, bilingual, reduced)) { fk ->
                engine.world.entry(fk)?.board?.topicId?.let { profile.course.chapterOfTopic(it)?.title }
            }
            BankQuick.withPages(tagged) { fk -> sourceByKey[fk]?.lineRef }
        }
    }
    val loadedKeys = remember(page) { page?.items?.map { it.q.freshKey }?.toSet().orEmpty() }
    // Only revealed cards on the current page are built. Keys that do not parse are skipped.
    val overflow = remember(ui.revealed, loadedKeys, books, bilingual, reduced) {
        ui.revealed.filter { it in loadedKeys }.mapNotNull { key ->
            BankKeys.parse(key)?.let { key to engine.printedCard(it, "bank", books, bilingual, reduced, true) }
        }.toMap()
    }
    val compositionDoc = remember(items, overflow) {
        items?.let { BankListDoc.compose(it, false, overflow) }
    }
    val scopeLine = remember(result, filters) {
        result?.let { BankScope.build(it, filters, paper.paper.examPapers, nameOf) }
    }
    val pillPending = showPendingPill(page?.items?.any { "unreviewed" in it.flags } == true, scopeLine)
    // The focused card shows its answer only if the same key was revealed in the list.
    val focusRevealed = ui.focus != null && ui.focus in ui.revealed
    val focus = remember(ui.focus, focusRevealed, bilingual, reduced, books) {
        ui.focus?.let { BankKeys.parse(it) }
            ?.let { engine.printedCard(it, "bank", books, bilingual, reduced, focusRevealed) }
    }
    // While a card is focused, back closes the card instead of leaving the screen.
    BackHandler(ui.focus != null) { ui = ui.copy(focus = null) }
    // The chapter row and kind chips stay empty unless the query engine supports the "topic" and
    // "kind" dimensions.
    val chapters = remember(profile.course, paper.paper.paperId, supported) {
        if ("topic" in supported) BankQuick.chapters(
            profile.course,
            paper.paper.paperId,
        ) else emptyList()
    }
    val quickKinds = remember(supported) { if ("kind" in supported) BankQuick.kinds() else emptyList() }
    val chapterIds = remember(chapters) { chapters.mapNotNull { it.id }.toSet() }
    val hiddenFilters = BankQuick.advancedCount(filters, chapterIds, ui.text)
    var filterPanelOpen by rememberSaveable { mutableStateOf(false) }
    val visibleTabs = if (navigator.selected.value == MainTab.Exam) {
        listOf("\u09aa\u09b0\u09c0\u0995\u09cd\u09b7\u09be")
    } else {
        emptyList()
    }
    // The practice action needs a non-empty result list with no problem view in place.
    val listed = ui.started && !failed && open == null && page != null && page?.items?.isNotEmpty() == true
    // Sort falls back from the user's choice to the result's own sort, then to "relevance" for a
    // text query and "newest" otherwise.
    val sortKey = ui.sort ?: result?.sort ?: if (ui.text != null) "relevance" else "newest"

    // Keeps the list position while a card is focused and restores it when the focus closes.
    LaunchedEffect(ui.focus != null) {
        focusMeasured = false
        if (ui.focus == null) {
            val back = listScroll ?: return@LaunchedEffect
            listScroll = null
            // Waits up to 10 s until the list is tall enough to reach the saved offset. A scrollTo
            // before that would be clamped short. Nothing scrolls if the user is already dragging.
            val ready = withTimeoutOrNull(10_000L) {
                snapshotFlow { listState.maxValue }.first { it >= back }
                true
            }
            if (ready == true && !listState.isScrollInProgress) listState.scrollTo(back)
            return@LaunchedEffect
        }
        // If openCard did not record an offset, the current one is kept so closing focus can
        // return here.
        val from = listScroll ?: listState.value
        if (listScroll == null) listScroll = from
        // Already at or above the header: the focused card is in view and no scroll is needed.
        if (from <= headerPx) return@LaunchedEffect
        // Waits for the focused card to report its size, then briefly for the scroll range to
        // reach the header, then scrolls to the header height. This puts the card just under the
        // filters.
        withTimeoutOrNull(10_000L) { snapshotFlow { focusMeasured }.first { it } }
        withTimeoutOrNull(1_000L) { snapshotFlow { listState.maxValue }.first { it >= headerPx } }
        if (!listState.isScrollInProgress) listState.scrollTo(headerPx)
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            ExamTopBar("\u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u09ac\u09cd\u09af\u09be\u0982\u0995", { navigator.pop() }, visibleTabs) {
                if (listed && ui.focus == null) {
                    PracticeAction { openSheet(BankSheet.Practice) }
                }
            }
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(listState).testTag("bank-scroll"),
            ) {
                ContentWidth {
                    // The header height is the scroll target used by paging and focus.
                    Column(
                        Modifier.fillMaxWidth().onSizeChanged { headerPx = it.height }
                            .padding(start = 16.dp, top = 6.dp, end = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        QuickRows(profile.papers, paper.paper.paperId, chapters, filters, onPaper) {
                            setUi(ui.with(BankQuick.withChapter(filters, it)))
                        }
                        ToolsLine(
                            filterPanelOpen,
                            hiddenFilters,
                            { filterPanelOpen = !filterPanelOpen },
                            quickKinds,
                            filters,
                            { setUi(ui.with(BankQuick.withKind(filters, it))) },
                            if (controller.hasAi) {
                                { on: Boolean -> setUi(ui.with(BankQuick.withSource(filters, on))) }
                            } else null,
                        )
                        if (filterPanelOpen) {
                            FilterBand(
                                text,
                                { text = it },
                                ::submitText,
                                {
                                    text = ""
                                    setUi(ui.with(filters, null))
                                },
                                BankChips.visible(supported),
                                filters,
                                result?.anchorYear,
                                result?.anchorBasis,
                                nameOf,
                                { chip ->
                                    openSheet(
                                        when (chip) {
                                            BankChip.Exam -> BankSheet.Exam
                                            BankChip.Year -> BankSheet.Year
                                            BankChip.Kind -> BankSheet.Kind
                                            BankChip.More -> BankSheet.More
                                        },
                                    )
                                },
                                !filters.isEmpty() || ui.text != null,
                                ::clearAll,
                                preset?.takeUnless { it.appliedIn(filters) },
                                { g -> setUi(ui.with(g.applyTo(filters)).copy(mockAllowed = true)) },
                                { k -> setUi(ui.with(filters.withoutExtra(k))) },
                                result?.let { sortOptions(ui, it) },
                                sortKey.takeIf { result != null },
                                { key -> setUi(ui.copy(sort = key, pages = 1, focus = null)) },
                            )
                        }
                    }
                    if (failed) {
                        ErrorState(
                            { nextSeq++ },
                            "\u09aa\u09cd\u09b0\u09b6\u09cd\u09a8\u0997\u09c1\u09b2\u09cb \u098f\u0996\u09a8 \u0996\u09cb\u09b2\u09be \u0997\u09c7\u09b2 \u09a8\u09be\u0964 \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09cb\u0964",
                        )
                    } else if (ui.started && (page != null || secondary != null)) {
                        if (open != null) {
                            // The base is the secondary problem's filters when present. Otherwise
                            // it is the current filters without the candidate's dimension, so the
                            // pick replaces that value.
                            ProblemView(open, ::clearAll) { cand ->
                                val base = secondary?.second
                                    ?: BankFilters.fromJson(
                                        JSONObject(filters.toJson()).apply { remove(cand.dimension) }.toString(),
                                    )
                                pickCandidate(cand, base)
                            }
                        } else {
                            // The !! calls hold by construction: open is null only when secondary
                            // is null, so this branch has page non-null, and then items and
                            // compositionDoc are non-null too.
                            ResultArea(
                                compositionDoc!!,
                                page!!,
                                scopeLine,
                                sortLabel(sortKey),
                                pillPending,
                                if (ui.fallback) preset?.label else null,
                                focus,
                                { focusMeasured = true },
                                { ui = ui.copy(focus = null) },
                                ::openCard,
                                { sheet = BankSheet.Details },
                                ::goToPage,
                                mockSupply,
                                ui.mockAllowed,
                                { sheet = BankSheet.Mock },
                            )
                        }
                    } else {
                        LoadingSkeleton(
                            SkeletonKind.List,
                            Modifier.semantics {
                                contentDescription =
                                    "\u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u0986\u09a8\u09be \u09b9\u099a\u09cd\u099b\u09c7"
                            },
                        )
                    }
                    Spacer(Modifier.height(24.dp))
                    // With the bottom bar hidden, the list ends above the navigation bar instead
                    // of under it.
                    if (navigator.bottomBarHidden) {
                        Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
                    }
                }
            }
        }
        SnackbarHost(
            snackbar,
            Modifier.align(Alignment.BottomCenter).padding(16.dp).then(
                if (navigator.bottomBarHidden) Modifier.windowInsetsPadding(WindowInsets.navigationBars) else Modifier,
            ),
        ) { data ->
            Snackbar(containerColor = colors.textMain, contentColor = colors.canvas) {
                Text(data.visuals.message)
            }
        }
    }
    when (val filterSheet = sheet) {
        null -> Unit

        BankSheet.Exam -> ExamFilterSheet(paper.paper, filters, examCounts, supported, { f ->
            sheet = null
            // After an exam pick, mock stays allowed only if the resulting filters still contain
            // the preset.
            setUi(ui.with(f).copy(mockAllowed = preset?.appliedIn(f) == true))
        }) { sheet = null }

        BankSheet.Year -> YearFilterSheet(filters, years, supported, { f ->
            sheet = null
            setUi(ui.with(f))
        }) { sheet = null }

        BankSheet.Kind -> KindFilterSheet(filters, examCounts, { f ->
            sheet = null
            setUi(ui.with(f))
        }) { sheet = null }

        BankSheet.More -> MoreFilterSheet(paper.paper, filters, examCounts, supported, { f ->
            sheet = null
            setUi(ui.with(f))
        }) { sheet = null }

        BankSheet.Details -> if (scopeLine != null) ScopeDetailsSheet(scopeLine) { sheet = null }

        is BankSheet.Source -> SourceSheetView(
            filterSheet.sheet,
            { row ->
                sheet = null
                navigator.openPrinting(row)
            },
            {
                sheet = null
                navigator.openLibrary()
            },
        ) { sheet = null }

        is BankSheet.Report -> ReportSheet(filterSheet.target, BANK_REPORT_KINDS, { kind, note ->
            sheet = null
            scope.launch {
                // The report's result is ignored and the user gets no confirmation here.
                offMain { store.report(paper.paper.paperId, filterSheet.target, kind, note) }
            }
        }) { sheet = null }

        BankSheet.Practice -> {
            val ready = practice
            // Held when fewer questions are playable than the smaller of the list size and 10. For
            // example, 25 listed with 6 playable is held, while 4 listed with 4 playable is not.
            val held = ready != null && ready.second < minOf(ready.first.size, 10)
            val subtitle = if (ready != null) {
                if (ready.second > 0) {
                    BankCopy.practiceCount(ready.second)
                } else {
                    "\u098f\u0987 \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8\u0997\u09c1\u09b2\u09cb \u098f\u0996\u09a8 \u09ac\u09cb\u09b0\u09cd\u09a1\u09c7\u09b0 \u099c\u09a8\u09cd\u09af \u09b0\u09be\u0996\u09be \u0986\u099b\u09c7 \u2014 \u0985\u09a8\u09cd\u09af \u09ab\u09bf\u09b2\u09cd\u099f\u09be\u09b0\u09c7 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09cb"
                }
            } else null
            val notes = listOfNotNull(
                "\u0989\u09a4\u09cd\u09a4\u09b0 \u09ae\u09bf\u09b2\u09bf\u09df\u09c7 \u09a6\u09c7\u0996\u09be\u09ac\u09c7, \u0995\u09bf\u09a8\u09cd\u09a4\u09c1 \u09ac\u09cb\u09b0\u09cd\u09a1\u09c7\u09b0 \u0995\u09cb\u09a8\u09cb \u099f\u09be\u0987\u09aa \u098f\u09a4\u09c7 \u2018\u09aa\u09be\u09b0\u09bf\u2019 \u09b9\u09ac\u09c7 \u09a8\u09be" to BankTone.Sky,
                if (held && ready != null && ready.second > 0) {
                    "\u09ac\u09cb\u09b0\u09cd\u09a1\u09c7\u09b0 \u099c\u09a8\u09cd\u09af \u0995\u09bf\u099b\u09c1 \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u09b0\u09c7\u0996\u09c7 \u09a6\u09c7\u0993\u09df\u09be \u09b9\u09b2\u09cb" to BankTone.Neutral
                } else null,
            )
            // With no playable questions the sheet has no start button.
            val cta = if (ready != null && ready.second > 0) "\u09b6\u09c1\u09b0\u09c1 \u0995\u09b0\u09cb" else null
            StartSheet(
                StartSheetUi(
                    "\u09ac\u09cd\u09af\u09be\u0982\u0995\u09c7 \u0985\u09a8\u09c1\u09b6\u09c0\u09b2\u09a8",
                    subtitle,
                    notes,
                    cta,
                    "bank-practice-sheet",
                ),
                engine.preStartLine,
                {
                    sheet = null
                    practice?.let { navigator.openPractice(it.first, filters) }
                },
            ) { sheet = null }
        }

        BankSheet.Mock -> {
            // An unknown supply is shown as 0 and offers no start button.
            val supply = mockSupply ?: 0
            StartSheet(
                StartSheetUi(
                    "\u098f\u0997\u09c1\u09b2\u09cb \u09a6\u09bf\u09df\u09c7 \u09ae\u09a1\u09c7\u09b2 \u099f\u09c7\u09b8\u09cd\u099f \u09a6\u09be\u0993",
                    BankCopy.mockSupply(supply),
                    emptyList(),
                    if (supply > 0) "\u09ae\u09a1\u09c7\u09b2 \u099f\u09c7\u09b8\u09cd\u099f \u09b8\u09be\u099c\u09be\u0993" else null,
                    "bank-mock-sheet",
                ),
                engine.preStartLine,
                {
                    sheet = null
                    navigator.openMock(filters)
                },
            ) { sheet = null }
        }
    }
}

private val BANK_REPORT_KINDS = listOf(
    ReportKind.Text,
    ReportKind.Answer,
    ReportKind.Source,
    ReportKind.Link,
    ReportKind.Rights,
    ReportKind.Other,
)

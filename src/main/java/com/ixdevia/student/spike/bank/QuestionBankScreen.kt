/*
 * Renders the question bank. It waits for the learning snapshot, picks one loaded paper, and lets
 * the user browse that paper's printed questions by filter, search text, sort and page.
 * QuestionBankScreen chooses between the loading, empty and content views, and keys BankContent by
 * paper id. BankContent keeps a saveable BankUi whose changes drive effects; these ask
 * BankController for a start state, a page and a mock-test count, each run off the main thread
 * through offMain. List taps go through onTap to top-level handlers that read and write the same
 * state holders, and one sheet state selects which filter, source, report, practice or mock sheet
 * is drawn.
 */
package com.ixdevia.student.spike.bank

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdevia.student.spike.app.MainTab
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.learn.book.BookEngine
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.bookdata.MyBook
import com.ixdevia.student.spike.learn.bookdata.Vocab
import com.ixdevia.student.spike.learn.course.ContentMode
import com.ixdevia.student.spike.learn.engine.SessionRequest
import com.ixdevia.student.spike.learn.qbank.AliasCandidate
import com.ixdevia.student.spike.learn.qbank.QueryInput
import com.ixdevia.student.spike.learn.qbank.QueryResult
import com.ixdevia.student.spike.learn.store.LearningGraph
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.LearningSnapshot
import com.ixdevia.student.spike.ui.BlIconButton
import com.ixdevia.student.spike.ui.ContentWidth
import com.ixdevia.student.spike.ui.PendingCheckPill
import com.ixdevia.student.spike.ui.card.PrintedCardView
import com.ixdevia.student.spike.ui.card.PrintedListView
import com.ixdevia.student.spike.ui.card.PrintedTap
import com.ixdevia.student.spike.ui.clean.ExamCta
import com.ixdevia.student.spike.ui.clean.ExamIcons
import com.ixdevia.student.spike.ui.clean.ExamLink
import com.ixdevia.student.spike.ui.clean.ExamMeta
import com.ixdevia.student.spike.ui.clean.ExamSegmented
import com.ixdevia.student.spike.ui.clean.ExamTopBar
import com.ixdevia.student.spike.ui.clean.ExamType
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.motion.LocalReducedMotion
import com.ixdevia.student.spike.ui.report.ReportKind
import com.ixdevia.student.spike.ui.report.ReportSheet
import com.ixdevia.student.spike.ui.state.EmptyState
import com.ixdevia.student.spike.ui.state.ErrorState
import com.ixdevia.student.spike.ui.state.LoadingSkeleton
import com.ixdevia.student.spike.ui.state.SkeletonKind
import com.ixdevia.student.spike.ui.state.StateAction
import com.ixdevia.student.spike.ui.theme.Bl
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the repository snapshot as state and picks one of three views. A null snapshot gives a
 * loading skeleton. Content not in book mode, no papers or no engine gives an empty state that
 * points to the Book tab. Otherwise the bank for the selected paper is shown. The preset JSON is
 * passed on only while the paper it names is the paper on screen.
 */
@Composable
fun QuestionBankScreen(
    nav: Navigator,
    presetJson: String?,
) {
    // This is the preset BankContent actually receives. The block under key() may set it to null
    // before the call, so a preset naming one paper does not carry over to another paper the user
    // picked. It starts again from presetJson on every recomposition.
    var activePresetJson = presetJson
    val context = LocalContext.current
    // Remembered without keys, so one repository, built from the application context rather than
    // the activity, serves this composition for its whole life.
    val repository = remember {
        LearningGraph.repository(context.applicationContext)
    }
    // collectAsState subscribes to the repository's snapshot flow, so each new snapshot recomposes
    // the screen; null means nothing has loaded yet.
    val snapshot = screenSnapshot(
        repository.snapshot.collectAsState(),
    )
    val colors = Bl.colors

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.canvas)
            .testTag("question-bank"),
    ) {
        val readySnapshot = snapshot
        // The engine is rebuilt only when papers, config or mode change. Snapshots that differ in
        // other fields reuse the same engine. While the snapshot is null the engine is null as
        // well.
        val engine = remember(
            readySnapshot?.papers,
            readySnapshot?.config,
            readySnapshot?.mode,
        ) {
            readySnapshot?.let { repository.engine() }
        }
        when {
            // While loading, the top bar still offers back, so the user can leave the skeleton at
            // any time.
            readySnapshot == null -> {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.Start,
                ) {
                    ExamTopBar(
                        title = "প্রশ্ন ব্যাংক",
                        onBack = remember(nav) { { nav.pop() } },
                    )
                    LoadingSkeleton(kind = SkeletonKind.List)
                }
            }

            // Any one of these three conditions leaves nothing to search, so all three share one
            // empty state. Its action pushes the Book tab, where papers get loaded.
            readySnapshot.mode != ContentMode.BOOK ||
                readySnapshot.papers.isEmpty() || engine == null -> {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.Start,
                ) {
                    ExamTopBar(
                        title = "প্রশ্ন ব্যাংক",
                        onBack = remember(nav) { { nav.pop() } },
                    )
                    EmptyState(
                        icon = BlIcons.bookOpen,
                        title = "প্রশ্ন ব্যাংক দেখতে আগে বই নামাও",
                        body = "বই নামালে তার ছাপা প্রশ্ন এখানে পরীক্ষা, সাল আর ধরন দিয়ে খোঁজা যাবে।",
                        modifier = Modifier.testTag("bank-no-paper"),
                        action = StateAction(
                            label = "বই ট্যাবে যাও",
                            onClick = remember(nav) {
                                {
                                    nav.push(Route.Tab(MainTab.Book))
                                }
                            },
                            testTag = "bank-no-paper-action",
                        ),
                    )
                }
            }

            else -> {
                // The user's explicit paper choice, saved across recreation. Null means no choice
                // yet, so pick falls back on the preset and the profile.
                val paperId = rememberSaveable { mutableStateOf<String?>(null) }
                // Recomputed when the papers, the saved pick, the preset or the profile's
                // class-chapter-topic id change. pick may return null, and then nothing is drawn
                // under the outer Box.
                val selectedPaper = remember(
                    readySnapshot.papers,
                    selectedPaperId(paperId),
                    presetJson,
                    readySnapshot.profile.classChapterTopicId,
                ) {
                    BankPapers.pick(
                        papers = readySnapshot.papers,
                        picked = selectedPaperId(paperId),
                        presetJson = presetJson,
                        profile = readySnapshot.profile,
                    )
                }
                // key() ties everything BankContent remembers to the paper id. Switching papers
                // therefore drops the old controller, filters, page and scroll state instead of
                // reusing them for a different paper.
                selectedPaper?.let { paper ->
                    key(paper.paper.paperId) {
                        // Once a paper is picked, the preset only stays while it is the paper shown.
                        if (
                            presetJson != null &&
                            selectedPaperId(paperId) != null &&
                            BankPapers
                                .presetPaper(
                                    papers = readySnapshot.papers,
                                    presetJson = presetJson,
                                )
                                ?.paper
                                ?.paperId != paper.paper.paperId
                        ) {
                            // Example: the preset names paper A and the user taps paper B. The
                            // saved pick is B, presetPaper returns A, and the ids differ, so B
                            // opens without the preset. Tapping A again brings the preset back,
                            // because the ids then match.
                            activePresetJson = null
                        } else if (presetJson == null) {
                            activePresetJson = null
                        }
                        // Keyed on the holder, so the lambda passed down keeps its identity across
                        // recompositions for this paper.
                        val selectPaper = remember(paperId) {
                            { id: String ->
                                setSelectedPaperId(paperId, id)
                            }
                        }
                        BankContent(
                            navigator = nav,
                            store = repository,
                            snapshot = readySnapshot,
                            engine = engine,
                            paper = paper,
                            presetJson = activePresetJson,
                            onPaper = selectPaper,
                        )
                    }
                }
            }
        }
    }
}

private fun selectedPaperId(
    state: MutableState<String?>,
): String? = state.value

private fun setSelectedPaperId(state: MutableState<String?>, value: String) {
    state.value = value
}

private fun screenSnapshot(state: State<LearningSnapshot?>): LearningSnapshot? = state.value

const val BANK_SURFACE = "bank"

private const val SEPARATOR = " · "

private val LINK_STYLE =
    ExamType.label.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 25.sp)

private fun rethrow(t: Throwable): Nothing = throw t

/**
 * Holds all state for one paper's bank: the saveable BankUi (filters, committed text, sort, page
 * number, revealed and focused cards, started flag) plus transient page, failure, parser problem
 * and sheet state. Three effects turn BankUi into data: resolving the start filters once, loading
 * the current page, and counting mock-test questions. Local helpers change BankUi. List taps go
 * through onTap, which receives the state holders themselves so its coroutines write the current
 * values. Sheets are drawn last, over the screen.
 */
@Composable
private fun BankContent(
    navigator: Navigator,
    store: LearningRepository,
    snapshot: LearningSnapshot,
    engine: BookEngine,
    paper: LoadedPaper,
    presetJson: String?,
    onPaper: (String) -> Unit,
) {
    val colors = Bl.colors
    val scope = rememberCoroutineScope()
    val reduced = LocalReducedMotion.current
    val bilingual = snapshot.profile.bilingual
    val books = snapshot.profile.myBooks
    // The query engine depends on the paper and on the installed books. A null engine means this
    // paper cannot be searched, so the same empty state as the outer screen is shown, without an
    // action, and nothing else is composed.
    val qe = remember(engine, books) { engine.queryEngine(paper.paper.paperId, books) }
    if (qe == null) {
        EmptyState(BlIcons.bookOpen, "প্রশ্ন ব্যাংক দেখতে আগে বই নামাও", null, null, Modifier.testTag("bank-no-paper"))
        return
    }
    // The snapshot's config wins; the engine's config is the fallback.
    val config = snapshot.config ?: engine.config
    val goalId = snapshot.profile.goalId
    val goal = snapshot.profile.goal
    val examTargets = snapshot.profile.examTargets
    // The goal preset offered as a chip. It is rebuilt when the profile's goal fields, the config
    // or the query engine change, and it is limited to the dimensions the query engine supports.
    val preset = remember(qe, goalId, goal, examTargets, config) {
        BankPresets.goal(snapshot.profile, config, qe.supportedDimensions())
    }
    // A new controller comes with a new query engine or preset. The start effect is keyed on the
    // controller, so a fresh controller runs start again unless ui.started is already true.
    val controller =
        remember(qe, preset) { BankController(qe, preset, BankQuick.originIds(paper.paper.vocab.json)) }
    val supported = controller.supported
    val vocab = paper.paper.vocab
    // Turns a dimension and id into a display name through the paper's vocabulary. It is
    // remembered per vocab so scopeLine and FilterBand get a stable lambda.
    val nameOf = remember(vocab) { { d: String, id: String -> vocab.name(d, id) } }
    // Only BankUi survives recreation, through its Saver. Page, failure, sheet and the other plain
    // remember values start empty and are refilled by the effects after a restore.
    val uiState = rememberSaveable(stateSaver = BankUi.Saver) { mutableStateOf(BankUi()) }
    var ui by uiState
    // The search field's draft. It starts from the committed text and becomes ui.text only on
    // submit, so typing alone never reloads the list.
    var text by rememberSaveable { mutableStateOf(ui.text ?: "") }
    val pageState = remember { mutableStateOf<BankPage?>(null) }
    var page by pageState
    // Set when a page load fails. The error view then replaces the list until a retry bumps
    // nextSeq.
    var failed by remember { mutableStateOf(false) }
    // Retry counter. Its only role is as a key of the page effect, so incrementing it reruns the
    // same query.
    var nextSeq by remember { mutableIntStateOf(0) }
    // A problem raised by the search parser, paired with the filters a candidate pick should build
    // on. While set it replaces the list, and every setUi call clears it.
    var secondary by remember { mutableStateOf<Pair<BankProblem, BankFilters>?>(null) }
    // How many questions a mock test could use under the current filters. It is null while
    // counting or when a mock test is not allowed, and 0 after a failed count.
    var mockSupply by remember { mutableStateOf<Int?>(null) }
    val sheetState = remember { mutableStateOf<BankSheet?>(null) }
    var sheet by sheetState
    var examCounts by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    var years by remember { mutableStateOf<List<Int>>(emptyList()) }
    val practiceState = remember { mutableStateOf<Pair<List<String>, Int>?>(null) }
    var practice by practiceState
    val snackbar = remember { SnackbarHostState() }
    val listState = rememberScrollState()
    // Height in pixels of the header column above the results. Scrolling to this offset puts the
    // top of the result area at the top of the viewport.
    val headerPxState = remember { mutableIntStateOf(0) }
    var headerPx by headerPxState
    // Scroll offset to return to when the focused card closes; null means no position is saved.
    val listScrollState = remember { mutableStateOf<Int?>(null) }
    var listScroll by listScrollState
    // Turns true once the focused card reports its layout, so the focus effect scrolls only after
    // the card has height.
    var focusMeasured by remember { mutableStateOf(false) }
    // Lets only one page fetch from goToPage or goPage run at a time.
    val pagingState = remember { mutableStateOf(false) }
    var paging by pagingState

    // First start: resolves the preset filters once per controller.
    LaunchedEffect(controller) {
        // A restored BankUi already holds its filters, so after recreation the preset is not
        // applied again over the user's own choices.
        if (ui.started) return@LaunchedEffect
        val chapter = BankPresets.chapter(snapshot.profile, snapshot.course, paper.paper.paperId)
        // If start fails, the bank opens with empty filters and with neither the goal flag nor the
        // fallback flag set, so it still shows everything.
        val start = offMain { controller.start(presetJson, chapter) }
            .getOrElse { BankStart(BankFilters(), false, false) }
        ui = ui.copy(
            started = true,
            filtersJson = start.filters.toJson(),
            goalApplied = start.goalApplied,
            fallback = start.fallback,
        )
    }
    // Reloads when filters, committed text, sort or the retry counter change. ui.pages is read but
    // is not a key, so writing back the page number the controller returns does not start another
    // load.
    LaunchedEffect(controller, ui.started, ui.filtersJson, ui.text, ui.sort, nextSeq) {
        if (!ui.started) return@LaunchedEffect
        // Clearing the page first makes the skeleton show instead of the old list while the new
        // page loads.
        page = null
        failed = false
        val query = ui.query
        // The query and page number are read before the thread switch, so the request matches the
        // state that started the effect.
        val pages = ui.pages
        offMain { controller.page(query, pages) }
            .onSuccess {
                page = it
                // If the controller answers with a page other than the one asked for, ui.pages
                // follows the page actually shown, so a later reload asks for that page.
                if (it.number != ui.pages) ui = ui.copy(pages = it.number)
            }
            .onFailure { failed = true }
    }
    // Counting runs only after start and only while BankUi allows a mock test. Otherwise
    // mockSupply stays null, and EndActions then shows the text-search note or nothing.
    LaunchedEffect(controller, ui.started, ui.filtersJson, ui.mockAllowed) {
        mockSupply = null
        if (!ui.started || !ui.mockAllowed) return@LaunchedEffect
        val current = ui.filters
        mockSupply = offMain { controller.mockSupply(current) }.getOrDefault(0)
    }
    val filters = ui.filters
    val result = page?.result
    // A parser problem takes priority over a problem carried by the loaded result. When either
    // exists, the problem view replaces the list.
    val open = secondary?.first ?: result?.let { BankStates.problemOf(it) }

    // Every filter or text change goes through here, so a pending parser problem is dropped
    // together with the query that raised it.
    fun setUi(next: BankUi) {
        secondary = null
        ui = next
    }

    // The sheet opens at once and its data arrives later: the year list for the year sheet, the
    // practice set for the practice sheet, and facet counts for the rest. All of them use the
    // filters as they were when the sheet opened.
    fun openSheet(target: BankSheet) {
        sheet = target
        scope.launch {
            when (target) {
                BankSheet.Year -> offMain { controller.years(filters) }.onSuccess { years = it }
                BankSheet.Practice -> practice = withContext(Dispatchers.Default) { openSheetCounts(controller, ui.query, store, engine) }
                else -> offMain { loadCounts(target, controller, filters, vocab) }.onSuccess { examCounts = it }
            }
        }
    }

    // Candidates for dimensions this paper does not support are ignored. Otherwise the candidate
    // id is written into the base filters' JSON under its dimension, replacing any earlier value.
    // The search text is cleared because the candidate stands in for it.
    fun pickCandidate(cand: AliasCandidate, base: BankFilters) {
        if (cand.dimension !in supported) return
        val picked = BankFilters.fromJson(JSONObject(base.toJson()).put(cand.dimension, cand.id).toString())
        text = ""
        setUi(ui.with(picked, null))
    }

    // Text made only of spaces commits as null, which removes the text search and with it the
    // relevance sort.
    fun submitText() {
        setUi(ui.with(filters, text.trim().ifEmpty { null }))
    }

    fun clearAll() {
        text = ""
        setUi(ui.with(BankFilters(), null))
    }

    fun openCard(key: String) {
        listScroll = listState.value
        ui = ui.copy(revealed = if (key in ui.revealed) ui.revealed else ui.revealed + key, focus = key)
    }

    // A page tap during a running fetch is ignored. The flag is reset in finally, so a failure or
    // a cancellation cannot leave paging locked. On success the page number is saved, any saved
    // list position is dropped, and the view jumps to the top of the results.
    fun goToPage(number: Int) {
        if (paging) return
        paging = true
        scope.launch {
            try {
                offMain { controller.page(ui.query, number) }.onSuccess {
                    page = it
                    ui = ui.copy(pages = it.number)
                    listScroll = null
                    listState.scrollTo(headerPx)
                }
            } finally {
                paging = false
            }
        }
    }

    // Maps each loaded question's key to its first installed printing that has a line reference;
    // questions without such a printing are left out. The list's page labels and the reader links
    // in onTap both read this map.
    val sourceByKey = remember(page, paper) {
        page?.items?.mapNotNull { item ->
            BankSources.build(paper.paper, item.q)?.printings
                ?.firstOrNull { it.installed && it.lineRef != null }
                ?.let { item.q.freshKey to it }
        }?.toMap() ?: emptyMap()
    }
    val course = snapshot.course
    // Builds the printed list for the page. Each item is then tagged with a chapter title, found
    // through its entry's board topic and the course, and with the line reference of its printing,
    // where these exist. The value is null until a page is loaded.
    val items = remember(page, bilingual, reduced, course, sourceByKey) {
        page?.let { loaded ->
            val tagged = BankQuick.withTags(engine.printedList(loaded.items, bilingual, reduced)) { fk ->
                engine.world.entry(fk)?.board?.topicId?.let { snapshot.course.chapterOfTopic(it)?.title }
            }
            BankQuick.withPages(tagged) { fk -> sourceByKey[fk]?.lineRef }
        }
    }
    val loadedKeys = remember(page) { page?.items?.map { it.q.freshKey }?.toSet().orEmpty() }
    // Revealed cards are rebuilt in revealed form only for keys on the current page. Keys from
    // other pages stay in ui.revealed and apply again when the user goes back to those pages.
    val overflow = remember(ui.revealed, loadedKeys, books, bilingual, reduced) {
        ui.revealed.filter { it in loadedKeys }.mapNotNull { key ->
            BankKeys.parse(key)?.let { key to engine.printedCard(it, "bank", books, bilingual, reduced, true) }
        }.toMap()
    }
    // Merges the printed items with the revealed cards, so answers the user opened stay open
    // inside the list.
    val compositionDoc = remember(items, overflow) {
        items?.let { BankListDoc.compose(it, false, overflow) }
    }
    val scopeLine = remember(result, filters) {
        result?.let { BankScope.build(it, filters, paper.paper.examPapers, nameOf) }
    }
    // Whether the pending-check pill shows depends on whether any loaded item carries the
    // "unreviewed" flag, together with the scope line.
    val pillPending = showPendingPill(page?.items?.any { "unreviewed" in it.flags } == true, scopeLine)
    val focusRevealed = ui.focus != null && ui.focus in ui.revealed
    // The focused card is built in revealed form only if the user already revealed it. A focus key
    // that does not parse gives no card, and the list shows instead.
    val focus = remember(ui.focus, focusRevealed, bilingual, reduced, books) {
        ui.focus?.let { BankKeys.parse(it) }
            ?.let { engine.printedCard(it, "bank", books, bilingual, reduced, focusRevealed) }
    }
    // While a card is focused, the system back action returns to the list instead of leaving the
    // screen.
    BackHandler(ui.focus != null) { ui = ui.copy(focus = null) }
    // Chapter chips need the "topic" dimension and kind chips need "kind". Without them the rows
    // are empty and are not drawn.
    val chapters = remember(snapshot.course, paper.paper.paperId, supported) {
        if ("topic" in supported) BankQuick.chapters(
            snapshot.course,
            paper.paper.paperId,
        ) else emptyList()
    }
    val quickKinds = remember(supported) { if ("kind" in supported) BankQuick.kinds() else emptyList() }
    val chapterIds = remember(chapters) { chapters.mapNotNull { it.id }.toSet() }
    // Counts active filters that have no quick chip on screen. The more-filters link shows this
    // count, so hidden filters stay noticeable while the panel is closed.
    val hiddenFilters = BankQuick.advancedCount(filters, chapterIds, ui.text)
    var filterPanelOpen by rememberSaveable { mutableStateOf(false) }
    // A one-item breadcrumb is shown only when the navigator's selected tab is Exam.
    val crumbs = if (navigator.selected.value == MainTab.Exam) {
        listOf("\u09aa\u09b0\u09c0\u0995\u09cd\u09b7\u09be")
    } else {
        emptyList()
    }
    // The practice action needs a started, error-free, problem-free page with at least one item.
    val listed = ui.started && !failed && open == null && page != null && page?.items?.isNotEmpty() == true
    // Example: the text "ohm" with no chosen sort and no sort on the result gives "relevance";
    // with the text cleared it gives "newest". A sort the user picked always wins.
    val sortKey = ui.sort ?: result?.sort ?: if (ui.text != null) "relevance" else "newest"

    // Keeps the list position while a card is focused and restores it when the focus closes.
    LaunchedEffect(ui.focus != null) {
        focusMeasured = false
        if (ui.focus == null) {
            // On close, the saved offset is restored only after the list has grown tall enough to
            // reach it, waiting at most 10 seconds. The jump is skipped if the user is already
            // scrolling.
            val back = listScroll ?: return@LaunchedEffect
            listScroll = null
            val ready = withTimeoutOrNull(10_000L) {
                snapshotFlow { listState.maxValue }.first { it >= back }
                true
            }
            if (ready == true && !listState.isScrollInProgress) listState.scrollTo(back)
            return@LaunchedEffect
        }
        // An offset saved earlier by a tap is kept; otherwise the current offset is saved now.
        val from = listScroll ?: listState.value
        if (listScroll == null) listScroll = from
        // If the list was still scrolled within the header, the focused card is already in view
        // and no jump is needed.
        if (from <= headerPx) return@LaunchedEffect
        // Waits for the card's first layout, then up to one second for the content to reach
        // headerPx, so scrollTo is not clamped to a shorter page. Example: with headerPx 420 and
        // maxValue 300 the jump would otherwise stop 120 px short.
        withTimeoutOrNull(10_000L) { snapshotFlow { focusMeasured }.first { it } }
        withTimeoutOrNull(1_000L) { snapshotFlow { listState.maxValue }.first { it >= headerPx } }
        if (!listState.isScrollInProgress) listState.scrollTo(headerPx)
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // The practice action appears in the top bar only in list mode, never while a card is
            // focused.
            ExamTopBar("\u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u09ac\u09cd\u09af\u09be\u0982\u0995", { navigator.pop() }, crumbs) {
                if (listed && ui.focus == null) {
                    PracticeAction { openSheet(BankSheet.Practice) }
                }
            }
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(listState).testTag("bank-scroll"),
            ) {
                ContentWidth {
                    // The measured height of this header column becomes headerPx, the scroll
                    // target for page changes and for focus.
                    Column(
                        Modifier.fillMaxWidth().onSizeChanged { headerPx = it.height }
                            .padding(start = 16.dp, top = 6.dp, end = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // A chapter pick replaces the chapter filter through withChapter and
                        // reloads. A paper pick changes the saved paper id, which through key()
                        // rebuilds this whole composable.
                        QuickRows(snapshot.papers, paper.paper.paperId, chapters, filters, onPaper) {
                            setUi(ui.with(BankQuick.withChapter(filters, it)))
                        }
                        // The source switch gets a handler only when the controller reports AI
                        // questions; a null handler hides the switch.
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
                        // Clearing the field also removes a committed text search and keeps the
                        // filters. The goal chip is passed only while its filters are not yet
                        // applied, and applying it sets goalApplied. Removing an extra drops that
                        // one dimension. A new sort goes back to page one with no focused card.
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
                                !filters.isEmpty || ui.text != null,
                                ::clearAll,
                                preset?.takeUnless { it.appliedIn(filters) },
                                { g -> setUi(ui.with(g.applyTo(filters)).copy(goalApplied = true)) },
                                { k -> setUi(ui.with(filters.withoutExtra(k))) },
                                result?.let { sortOptions(ui, it) },
                                sortKey.takeIf { result != null },
                                { key -> setUi(ui.copy(sort = key, pages = 1, focus = null)) },
                            )
                        }
                    }
                    // Retry bumps nextSeq, which reruns the page effect with the same query.
                    if (failed) {
                        ErrorState(
                            { nextSeq++ },
                            "\u09aa\u09cd\u09b0\u09b6\u09cd\u09a8\u0997\u09c1\u09b2\u09cb \u098f\u0996\u09a8 \u0996\u09cb\u09b2\u09be \u0997\u09c7\u09b2 \u09a8\u09be\u0964 \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09cb\u0964",
                        )
                    } else if (ui.started && (page != null || secondary != null)) {
                        if (open != null) {
                            // A candidate builds on the filters stored with a parser problem when
                            // there is one. For a problem carried by the result, the candidate's
                            // dimension is first removed from the current filters, so the pick
                            // replaces that dimension instead of adding to it.
                            ProblemView(open, ::clearAll) { cand ->
                                val base = secondary?.second
                                    ?: BankFilters.fromJson(
                                        JSONObject(filters.toJson()).apply { remove(cand.dimension) }.toString(),
                                    )
                                pickCandidate(cand, base)
                            }
                        } else {
                            // The non-null assertions hold here. open is null, so secondary is
                            // null, and the branch condition then requires a page; items and
                            // compositionDoc are built from that page. The tap lambda passes state
                            // holders, so handler coroutines see the latest UI state.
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
                                { tap ->
                                    onTap(
                                        listState, sourceByKey, navigator, scope, engine, store, compositionDoc, books,
                                        bilingual, reduced, uiState, listScrollState, paper, sheetState, pageState,
                                        pagingState, controller, headerPxState, tap,
                                    )
                                },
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
                    // With the bottom bar hidden, an inset spacer keeps the last items clear of
                    // the navigation bar; the snackbar gets matching padding below.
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
    // Each filter sheet applies its filters and closes. Dismissing a sheet only closes it, leaving
    // the filters as they were.
    when (val filterSheet = sheet) {
        null -> Unit

        BankSheet.Exam -> ExamFilterSheet(paper.paper, filters, examCounts, supported, { f ->
            sheet = null
            // After the exam sheet, goalApplied is worked out again, so editing exam filters can
            // bring the goal chip back.
            setUi(ui.with(f).copy(goalApplied = preset?.appliedIn(f) == true))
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

        // The details sheet draws only when there is a scope line; otherwise the sheet state stays
        // set but nothing appears.
        BankSheet.Details -> if (scopeLine != null) ScopeDetailsSheet(scopeLine) { sheet = null }

        is BankSheet.Source -> SourceSheetView(
            filterSheet.sheet,
            { row -> onOpenPrinting(navigator, sheetState, row) },
            { onOpenBookTab(navigator, sheetState) },
        ) { sheet = null }

        is BankSheet.Report -> ReportSheet(filterSheet.target, BANK_REPORT_KINDS, { kind, note ->
            onReport(filterSheet, scope, sheetState, store, paper, snackbar, kind, note)
        }) { sheet = null }

        BankSheet.Practice -> {
            // practice stays null until loaded. Its first part is the question ids and its second
            // the number that can be practised.
            val ready = practice
            // held means fewer are offered than the ids and the cap allow. Example: with 12 ids, a
            // cap above 12 and 9 practisable, held is true and the second note shows. With 0
            // practisable, the zero subtitle shows and there is no start button.
            val held = ready != null && ready.second < minOf(ready.first.size, BankController.PRACTICE_MAX)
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
                { onStartPractice(navigator, filters, practiceState, sheetState, uiState) },
            ) { sheet = null }
        }

        BankSheet.Mock -> {
            // Without a count, the supply is treated as 0, so the start button is left out.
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
                { onStartMock(navigator, filters, sheetState, uiState) },
            ) { sheet = null }
        }
    }
}

/**
 * Plain reads and writes of state holders. The top-level handlers take holders instead of values,
 * so each call sees the value current at that moment.
 */
private fun readUi(state: MutableState<BankUi>): BankUi = state.value

private fun readText(state: MutableState<String>): String = state.value

private fun readPage(state: MutableState<BankPage?>): BankPage? = state.value

private fun readBool(state: MutableState<Boolean>): Boolean = state.value
private fun writeBool(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readHeaderPx(state: MutableIntState): Int = state.intValue

private fun readProblemFilters(state: MutableState<Pair<BankProblem, BankFilters>?>): Pair<BankProblem, BankFilters>? = state.value

private fun readInteger(state: MutableState<Int?>): Int? = state.value

private fun readSheet(state: MutableState<BankSheet?>): BankSheet? = state.value

private fun readCountMap(state: MutableState<Map<String, Int>>): Map<String, Int> = state.value

private fun readIntList(state: MutableState<List<Int>>): List<Int> = state.value

private fun readStringListPair(state: MutableState<Pair<List<String>, Int>>): Pair<List<String>, Int> = state.value

private fun readIndex(state: MutableIntState): Int = state.intValue

private fun readNullableInt(state: MutableState<Int?>): Int? = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPaging(state: MutableState<Boolean>): Boolean = state.value
private fun writePaging(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun writeUi(state: MutableState<BankUi>, value: BankUi) {
    state.value = value
}

private fun writeText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writePage(state: MutableState<BankPage?>, value: BankPage?) {
    state.value = value
}

private fun writeProblemFilters(state: MutableState<Pair<BankProblem, BankFilters>?>, value: Pair<BankProblem, BankFilters>?) {
    state.value = value
}

private fun writeProblem(state: MutableState<Pair<BankProblem, BankFilters>?>, value: Pair<BankProblem, BankFilters>?) {
    state.value = value
}

private fun writeInteger(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun writeSheet(state: MutableState<BankSheet?>, value: BankSheet?) {
    state.value = value
}

private fun writeCounts(state: MutableState<Map<String, Int>>, value: Map<String, Int>) {
    state.value = value
}

private fun writeYears(state: MutableState<List<Int>>, value: List<Int>) {
    state.value = value
}

private fun readPractice(state: MutableState<Pair<List<String>, Int>?>): Pair<List<String>, Int>? = state.value

private fun writePractice(state: MutableState<Pair<List<String>, Int>?>, value: Pair<List<String>, Int>?) {
    state.value = value
}

/** The exam-year options of the year sheet. */
private fun loadYears(controller: BankController, filters: BankFilters): List<Int> = controller.years(filters)

/**
 * The counts a filter sheet shows beside its choices, keyed as the sheet reads them: the exam
 * sheet's `institution:`, `exam:` and `unit:` counts (each dimension relaxed) with the
 * [EXAM_COUNTS_LOADED] marker, the kind sheet's bare kinds, the more sheet's `part:` and `book:`
 * counts with the scope's `total`.
 */
private fun loadCounts(sheet: BankSheet, controller: BankController, base: BankFilters, vocab: Vocab): Map<String, Int> =
    when (sheet) {
        // The exam sheet counts institutions and exams with the exam filters removed, so each
        // option shows what it would yield on its own. Unit counts use the unrelaxed filters and
        // cover every institution the vocabulary lists under both argument values. The marker
        // entry tells the sheet the counts have arrived.
        BankSheet.Exam -> {
            val open = base.withoutExam()
            val insts = (BankVocab.institutions(vocab, true) + BankVocab.institutions(vocab, false)).map { it.id }
            controller.facets(open, "institution").mapKeys { "institution:${it.key}" } +
                controller.facets(open, "exam").mapKeys { "exam:${it.key}" } +
                controller.unitCounts(base, insts.associateWith { vocab.unitsOf(it) }) +
                (EXAM_COUNTS_LOADED to 1)
        }
        // Kind counts are taken with the kind filter cleared and are keyed by the bare kind.
        BankSheet.Kind -> controller.facets(base.copy(kind = emptyList()), "kind")
        // Example: kind facets of 40 and 10 under the relaxed filters give a total of 50, the
        // scope before any part or book narrowing.
        BankSheet.More -> {
            val open = base.withoutMore()
            controller.facets(open, "part").mapKeys { "part:${it.key}" } +
                controller.facets(open, "book").mapKeys { "book:${it.key}" } +
                ("total" to controller.facets(open, "kind").values.sum())
        }
        else -> emptyMap()
    }

/**
 * Counterpart of BankContent's local setUi for handlers outside it: first drops the parser
 * problem, then stores the new state.
 */
private fun setUi(
    listDoc: MutableState<Pair<BankProblem, BankFilters>?>,
    ui: MutableState<BankUi>,
    value: BankUi,
) {
    writeProblemFilters(listDoc, null); writeUi(ui, value)
}

/** Fetch [number] (off the main thread) and reset into it; no-op while another fetch is in flight. */
private fun goPage(
    scope: CoroutineScope,
    paging: MutableState<Boolean>,
    ui: MutableState<BankUi>,
    controller: BankController,
    outerScroll: ScrollState,
    pageDoc: MutableState<BankPage?>,
    restoreScroll: MutableState<Int?>,
    headerHeightPx: MutableIntState,
    number: Int,
) {
    // The query is read before launching, so the fetch uses the state at the moment of the tap.
    // The paging flag is set synchronously, so a second tap in the same frame is ignored.
    if (readPaging(paging)) return
    val query = readUi(ui).query
    writePaging(paging, true)
    scope.launch {
        try {
            offMain { controller.page(query, number) }.onSuccess { p ->
                // The list IS the content here, so always start a (filters, page) at its top.
                writePage(pageDoc, p)
                writeInteger(restoreScroll, null)
                // Besides the page number, this also clears focus, so a More tap from a focused
                // card returns to the list.
                writeUi(ui, readUi(ui).copy(pages = p.number, focus = null))
                outerScroll.scrollTo(readHeaderPx(headerHeightPx))
            }
        } finally { writePaging(paging, false) }
    }
}

private fun reveal(                          // a Reveal tap: record it unless worked example, then build the card off-thread
    scope: CoroutineScope,
    engine: BookEngine,
    repository: LearningRepository,
    listDoc: BankListDoc.Doc?,
    outerScroll: ScrollState,
    shelf: List<MyBook>,
    bilingual: Boolean,
    reduce: Boolean,
    ui: MutableState<BankUi>,
    restoreScroll: MutableState<Int?>,
    freshKey: String,
    rowMovements: List<String>?,
) {
    // A key that does not parse makes the tap do nothing.
    val key = BankKeys.parse(freshKey) ?: return
    scope.launch {
        // A worked example is not recorded as a reveal.
        if (!engine.workedExample(key)) {
            // The reveal event carries the row's movements, the surface "bank", and the
            // repository's current time and time zone.
            val ev = engine.revealEvent(key, rowMovements, "bank", repository.now(), repository.clock.zone())
            repository.recordReveal(ev)
        }
        // Building the card runs on the default dispatcher; the UI state is written back in the
        // launching scope.
        val card = withContext(Dispatchers.Default) {
            engine.printedCard(key, "bank", shelf, bilingual, reduce)
        }
        // Focus swaps to the revealed card only when its source differs from the one the list item shows.
        val inPage = listDoc?.json?.let { BankListDoc.item(it, freshKey) }
        // Focus swaps only from the list (no focus yet) and only for an item on this page whose
        // source object differs from the built card's source. Otherwise the card just opens in
        // place.
        val swap = readUi(ui).focus == null && inPage != null &&
            !BankListDoc.sameSource(inPage.optJSONObject("source"), JSONObject(card).optJSONObject("source"))
        // Remember the list position on the first swap only.
        if (swap && readNullableInt(restoreScroll) == null) {
            // The list position is saved only on the first swap, so later swaps keep the offset to
            // return to.
            writeInteger(restoreScroll, outerScroll.value)
        }
        val ui2 = readUi(ui)
        // distinct() keeps a card revealed twice from being listed twice.
        writeUi(ui, ui2.copy(
            revealed = (ui2.revealed + freshKey).distinct(),
            focus = if (swap) freshKey else ui2.focus,
        ))
    }
}

/**
 * Nothing opens when the key does not parse or the paper has no source data for that question.
 */
private fun openSource(paper: LoadedPaper, sheet: MutableState<BankSheet?>, freshKey: String) {
    val key = BankKeys.parse(freshKey) ?: return
    BankSources.build(paper.paper, key)?.let { writeSheet(sheet, BankSheet.Source(it)) }
}

private fun openReport(
    listDoc: BankListDoc.Doc?,
    engine: BookEngine,
    shelf: List<MyBook>,
    bilingual: Boolean,
    reduce: Boolean,
    sheet: MutableState<BankSheet?>,
    freshKey: String,
) {
    // The source comes from the list item if it is on this page. Otherwise a card is built only to
    // read its source, so reporting also works from a focused card.
    val source = listDoc?.json?.let { BankListDoc.item(it, freshKey)?.optJSONObject("source") }
        ?: BankKeys.parse(freshKey)?.let {
            JSONObject(engine.printedCard(it, "bank", shelf, bilingual, reduce))
                .optJSONObject("source")
        }
    writeSheet(sheet, BankSheet.Report(freshKey, BankReport.targetLabel(source)))
}

private fun onTap(
    outerScroll: ScrollState,
    rowById: Map<String, PrintingRow>,
    navigator: Navigator,
    scope: CoroutineScope,
    engine: BookEngine,
    repository: LearningRepository,
    listDoc: BankListDoc.Doc?,
    shelf: List<MyBook>,
    bilingual: Boolean,
    reduce: Boolean,
    ui: MutableState<BankUi>,
    restoreScroll: MutableState<Int?>,
    paper: LoadedPaper,
    sheet: MutableState<BankSheet?>,
    pageDoc: MutableState<BankPage?>,
    paging: MutableState<Boolean>,
    controller: BankController,
    headerHeightPx: MutableIntState,
    tap: PrintedTap,
) {
    // Sends each kind of tap to its handler; several kinds need nothing here.
    when (tap) {
        is PrintedTap.Reveal -> reveal(scope, engine, repository, listDoc, outerScroll, shelf, bilingual, reduce, ui, restoreScroll, tap.freshKey, tap.parts)
        is PrintedTap.Source -> openSource(paper, sheet, tap.freshKey)
        is PrintedTap.Report -> openReport(listDoc, engine, shelf, bilingual, reduce, sheet, tap.freshKey)
        // Remember the list position before the first focus, then focus the tapped card.
        is PrintedTap.Open -> {
            // The list position is saved only when focus starts from the list, so moving between
            // focused cards keeps the first saved offset.
            if (readUi(ui).focus == null) writeInteger(restoreScroll, outerScroll.value)
            writeUi(ui, readUi(ui).copy(focus = tap.freshKey))
        }
        // Open the line in the reader, with its book and edition when a row matches it.
        is PrintedTap.Line -> {
            // Looks for the tapped reference among this page's printings. With a match the reader
            // gets the book and edition; without one it opens the bare reference.
            val grant = rowById.values.firstOrNull { it.lineRef == tap.ref }
            if (grant != null) navigator.push(Route.BookReader(grant.lineRef, grant.bookId, grant.editionId))
            else navigator.push(Route.BookReader(tap.ref))
        }
        // More fetches only when the page reports a next page, and it asks for the following
        // number.
        PrintedTap.More -> readPage(pageDoc)
            ?.takeIf { it.hasNext }
            ?.let { goPage(scope, paging, ui, controller, outerScroll, pageDoc, restoreScroll, headerHeightPx, it.number + 1) }
        PrintedTap.SolutionNext, is PrintedTap.Section -> Unit
        is PrintedTap.Chip, is PrintedTap.Option -> Unit
    }
}

/**
 * Parses the search draft into one of several outcomes. Empty text clears the text search. A
 * missing parser, a failed parse or an unrouted query searches the raw text. An invalid year range
 * or an ambiguous term opens a problem view without changing the committed state. A routed query
 * applies its filters and keeps only the leftover words. The set argument limits parsed filters to
 * supported dimensions.
 */
fun submitSearch(
    filters: BankFilters,
    set: Set<String>,
    textState: MutableState<String>,
    uiState: MutableState<BankUi>,
    problemState: MutableState<Pair<BankProblem, BankFilters>?>,
    repository: LearningRepository,
    paper: LoadedPaper,
) {
    val text = readText(textState).trim()
    if (text.isEmpty()) {
        setUi(problemState, uiState, readUi(uiState).with(filters, null))
        return
    }
    // A missing parser and a thrown exception both give null, so the raw text is then searched as
    // typed.
    val query = runCatching { repository.queryParser(paper.paper.paperId)?.parse(text) }.getOrNull()
    when {
        query == null -> setUi(problemState, uiState, readUi(uiState).with(filters, text))
        // The problem pairs with the current filters, so the committed state stays as it was while
        // the message shows.
        query.error == "INVALID_RANGE" -> {
            writeProblem(
                problemState,
                BankProblem(
                    BankProblemKind.InvalidRange,
                    "সালের শুরুটা শেষের আগে দাও",
                    null,
                    emptyList(),
                    true,
                ) to filters,
            )
        }
        // The stored filters already include whatever the parser did resolve, so picking a
        // candidate adds to those.
        query.candidates.isNotEmpty() -> {
            writeProblem(
                problemState,
                BankProblem(
                    BankProblemKind.Ambiguous,
                    "কোনটা বোঝাচ্ছ?",
                    null,
                    query.candidates,
                    true,
                ) to filters.merge(BankFilters.fromJson(query.filtersJson).sanitize(set)),
            )
        }
        query.routed -> {
            // Apply the routed filters and keep only the leftover words as search text.
            val leftover = query.leftover.joinToString(separator = " ").trim().ifEmpty { null }
            writeText(textState, leftover.orEmpty())
            setUi(
                problemState,
                uiState,
                readUi(uiState).with(
                    filters.merge(
                        BankFilters.fromJson(query.filtersJson).sanitize(set),
                    ),
                    leftover,
                ),
            )
        }
        else -> setUi(problemState, uiState, readUi(uiState).with(filters, text))
    }
}

private fun pickCandidate(
    set: Set<String>,
    textState: MutableState<String>,
    uiState: MutableState<BankUi>,
    problemState: MutableState<Pair<BankProblem, BankFilters>?>,
    candidate: AliasCandidate,
    filters: BankFilters,
) {
    val narrowed = BankFilters.fromJson(
        JSONObject().put(candidate.dimension, JSONArray(listOf(candidate.id))).toString(),
    ).sanitize(set)
    writeText(textState, "")
    setUi(problemState, uiState, readUi(uiState).with(filters.merge(narrowed), null))
}

/**
 * Resets to no filters and no text, and clears goalApplied so the goal chip can be offered again.
 */
fun showAll(
    textState: MutableState<String>,
    uiState: MutableState<BankUi>,
    problemState: MutableState<Pair<BankProblem, BankFilters>?>,
) {
    writeText(textState, "")
    setUi(
        problemState,
        uiState,
        readUi(uiState).with(BankFilters(), null).copy(goalApplied = false),
    )
}

/** Load the data a sheet shows: years, counts and the practice set. */
private fun openSheet(
    scope: CoroutineScope,
    countsState: MutableState<Map<String, Int>>,
    controller: BankController,
    filters: BankFilters,
    yearsState: MutableState<List<Int>>,
    sheetState: MutableState<BankSheet?>,
    vocab: Vocab,
    practiceState: MutableState<Pair<List<String>, Int>?>,
    uiState: MutableState<BankUi>,
    repository: LearningRepository,
    engine: BookEngine,
    sheet: BankSheet,
) {
    writeCounts(countsState, emptyMap())
    if (sheet == BankSheet.Year) {
        scope.launch {
            val years = withContext(Dispatchers.Default) { loadYears(controller = controller, filters = filters) }
            writeYears(yearsState, years)
            writeSheet(sheetState, sheet)
        }
        return
    }
    writeSheet(sheetState, sheet)
    scope.launch {
        val counts = withContext(Dispatchers.Default) {
            loadCounts(
                sheet = sheet,
                controller = controller,
                base = filters,
                vocab = vocab,
            )
        }
        writeCounts(countsState, counts)
        if (sheet == BankSheet.Practice) {
            writePractice(practiceState, null)
            val opened = readUi(uiState).query
            val practice = withContext(Dispatchers.Default) {
                openSheetCounts(
                    controller = controller,
                    q = opened,
                    repo = repository,
                    engine = engine,
                )
            }
            writePractice(practiceState, practice)
        }
    }
}

private fun onApplyFilters(
    preset: GoalPreset?,
    sheetState: MutableState<BankSheet?>,
    uiState: MutableState<BankUi>,
    problemState: MutableState<Pair<BankProblem, BankFilters>?>,
    f: BankFilters,
) {
    writeSheet(sheetState, null)
    setUi(
        problemState,
        uiState,
        readUi(uiState).with(f).copy(goalApplied = preset != null && preset.appliedIn(f)),
    )
}

private fun onOpenPrinting(
    navigator: Navigator,
    sheetState: MutableState<BankSheet?>,
    p: PrintingRow,
) {
    // Closes the source sheet before pushing the reader, so the sheet is gone when the user comes
    // back.
    writeSheet(sheetState, null)
    navigator.push(Route.BookReader(p.lineRef, p.bookId, p.editionId))
}

private fun onOpenBookTab(
    navigator: Navigator,
    sheetState: MutableState<BankSheet?>,
) {
    // Closes the sheet before switching to the Book tab.
    writeSheet(sheetState, null)
    navigator.push(Route.Tab(MainTab.Book))
}

private fun onReport(
    sheet: BankSheet,
    scope: CoroutineScope,
    sheetState: MutableState<BankSheet?>,
    repository: LearningRepository,
    paper: LoadedPaper,
    snackbarState: SnackbarHostState,
    kind: ReportKind,
    note: String?,
) {
    writeSheet(sheetState, null)
    // This handler is reached only from the Report sheet branch, so the cast holds. The parsed key
    // may be null and is passed on unchanged. The sheet closes first, and the report is sent in
    // the background.
    val key = BankKeys.parse((sheet as BankSheet.Report).freshKey)
    scope.launch {
        submitBankReport(key, repository, paper, kind, note, snackbarState)
    }
}

private fun onStartPractice(
    navigator: Navigator,
    filters: BankFilters,
    practiceState: MutableState<Pair<List<String>, Int>?>,
    sheetState: MutableState<BankSheet?>,
    uiState: MutableState<BankUi>,
) {
    // With no practice ids loaded yet, the sheet just closes and no session starts.
    val ids = readPractice(practiceState)?.first ?: emptyList()
    writeSheet(sheetState, null)
    if (ids.isNotEmpty()) {
        // The session gets the current filters, committed text and sort as a query, along with the
        // question ids to practise.
        navigator.push(
            Route.Session(
                SessionRequest.BankPractice(
                    QueryInput(
                        filters.toJson(),
                        readUi(uiState).text,
                        null,
                        readUi(uiState).sort,
                        null,
                        null,
                    ).toJson(),
                    ids,
                ).toJson(),
            ),
        )
    }
}

private fun onStartMock(
    navigator: Navigator,
    filters: BankFilters,
    sheetState: MutableState<BankSheet?>,
    uiState: MutableState<BankUi>,
) {
    writeSheet(sheetState, null)
    // The exam setup opens for MCQs from the bank's current filters, and only while BankUi still
    // allows a mock test.
    if (readUi(uiState).mockAllowed) {
        navigator.push(Route.ExamSetup("mcq", "bank", filters.toJson()))
    }
}

/**
 * Example: with committed text and a result reporting frequency, the options are relevance, newest
 * and most-asked. With neither, only newest remains, and FilterBand then hides the sort control,
 * since it needs at least two options.
 */
private fun sortOptions(ui: BankUi, r: QueryResult): List<Pair<String, String>> = buildList {
    if (ui.text != null) {
        add("relevance" to "মিল আগে")
    }
    add("newest" to "নতুন আগে")
    if (r.frequency) {
        add("most-asked" to "বেশিবার এসেছে")
    }
}

/**
 * Any other key, null included, gets the label for newest.
 */
private fun sortLabel(key: String?): String = when (key) {
    "relevance" -> "মিল আগে"
    "most-asked" -> "বেশিবার এসেছে"
    else -> "নতুন আগে"
}

/** Run [block] on the default dispatcher; failures other than cancellation become a failed result. */
private suspend fun <T> offMain(block: () -> T): Result<T> = try {
    Result.success(withContext(Dispatchers.Default) { block() })
} catch (error: CancellationException) {
    throw error
} catch (error: Exception) {
    Result.failure(error)
}

/** The report kinds offered in the question bank. */
val BANK_REPORT_KINDS: List<ReportKind> = listOf(
    ReportKind.Text,
    ReportKind.Answer,
    ReportKind.Source,
    ReportKind.Link,
    ReportKind.Rights,
    ReportKind.Other,
)

/** The two quick-filter rows: a paper picker (when more than one paper is loaded) and a chapter
 *  chip row (when there are chapters to pick from). */
@Composable
private fun QuickRows(
    papers: List<LoadedPaper>,
    paperId: String,
    chapters: List<BankQuick.Chip>,
    filters: BankFilters,
    onPaper: (String) -> Unit,
    onChapter: (String?) -> Unit,
) {
    // The paper row appears only when more than one paper is loaded.
    if (papers.size > 1) {
        ScrollingChips(tag = "bank-papers", description = "পত্র বেছে নাও") {
            for (paper in papers) {
                // Tapping the paper already shown does nothing, so the same id is not saved again.
                QuickChip(
                    label = BankPapers.label(paper),
                    selected = paper.paper.paperId == paperId,
                    onClick = { if (paper.paper.paperId != paperId) onPaper(paper.paper.paperId) },
                    testTag = "bank-paper-${paper.paper.paperId}",
                )
            }
        }
    }
    if (chapters.isNotEmpty()) {
        ScrollingChips(tag = "bank-chapters", description = "অধ্যায় বেছে নাও") {
            for (chip in chapters) {
                // chapterOn decides which chip is selected; the chip with a null id stands for all
                // chapters.
                QuickChip(
                    label = chip.label,
                    selected = BankQuick.chapterOn(filters, chip.id),
                    onClick = { onChapter(chip.id) },
                    // The id-less "all chapters" chip gets a stable tag of its own.
                    testTag = "bank-chapter-${chip.id ?: "all"}",
                    contentDescription = if (chip.id == null) "সব অধ্যায়" else null,
                )
            }
        }
    }
}

/**
 * A single horizontally scrolling chip row with faded edges. The row is pinned at the viewport
 * width before the scroll, so the scroll layout measures the viewport rather than its own
 * larger content.
 */
@Composable
private fun ScrollingChips(
    tag: String,
    description: String,
    content: @Composable RowScope.() -> Unit,
) {
    // Each row has its own scroll state, so the paper and chapter rows scroll independently.
    val scroll = rememberScrollState()
    val canvas = Bl.colors.canvas
    // Modifier order is measurement order: the fill-width size, then the edge fade, then the
    // scroll. The gradient then draws over the viewport-sized box, above the scrolled content.
    val modifier = Modifier
        .fillMaxWidth()
        .edgeFade(scroll, canvas)
        .horizontalScroll(scroll)
        .selectableGroup()
        .testTag(tag)
        .semantics { contentDescription = description }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/**
 * Paints a canvas-coloured fade over each edge the row can still scroll towards.
 */
private fun Modifier.edgeFade(state: ScrollState, canvas: Color): Modifier =
    drawWithContent {
        // The content is drawn first, so the gradients paint over the chips rather than under
        // them.
        drawContent()
        // The fade is 32dp wide, but never more than a quarter of the row.
        val pad = 32.dp.toPx().coerceAtMost(size.width / 4f)
        // The right fade shows only while more chips lie to the right.
        if (state.canScrollForward) {
            drawRect(
                brush = Brush.horizontalGradient(
                    colors = listOf(canvas.copy(alpha = 0f), canvas),
                    startX = size.width - pad,
                    endX = size.width,
                ),
                topLeft = Offset(size.width - pad, 0f),
                size = Size(pad, size.height),
            )
        }
        // The left fade shows only after the row has scrolled away from its start.
        if (state.canScrollBackward) {
            drawRect(
                brush = Brush.horizontalGradient(
                    colors = listOf(canvas, canvas.copy(alpha = 0f)),
                    startX = 0f,
                    endX = pad,
                ),
                topLeft = Offset.Zero,
                size = Size(pad, size.height),
            )
        }
    }

/** Tool row: the more-filters toggle, the kind switch and, when given, the source switch. */
@Composable
private fun ToolsLine(
    expanded: Boolean,
    advanced: Int,
    onToggle: () -> Unit,
    kinds: List<BankQuick.Chip>,
    filters: BankFilters,
    onKind: (String?) -> Unit,
    onSource: ((Boolean) -> Unit)? = null,
) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The link turns emerald when hidden filters are active and sky otherwise. Its state
        // description tells screen readers whether the panel is open.
        ExamLink(
            text = if (expanded) "ফিল্টার লুকাও"
                   else BankCopy.moreFilters(advanced),
            onClick = onToggle,
            icon = ExamIcons.sliders,
            trailing = if (expanded) ExamIcons.chevronUp else ExamIcons.chevronDown,
            color = if (advanced > 0) Bl.colors.emeraldInk else Bl.colors.skyInk,
            testTag = "bank-more-filters",
            modifier = Modifier.align(Alignment.CenterVertically).padding(end = 8.dp)
                .semantics { stateDescription = if (expanded) "খোলা" else "বন্ধ" },
        )
        // Kind chips show only when the paper supports the kind dimension.
        if (kinds.isNotEmpty()) {
            KindSegmented(
                list = kinds,
                filters = filters,
                onSelect = onKind,
                modifier = Modifier.align(Alignment.CenterVertically),
            )
        }
        if (onSource != null) {
            // Maps "ai" to true and "book" to false. isOn marks "ai" when aiOn(filters) holds and
            // "book" otherwise, so exactly one of the two is selected.
            KindSegmented(
                list = listOf(
                    BankQuick.Chip("book", "বইয়ের প্রশ্ন"),
                    BankQuick.Chip("ai", "AI-এর প্রশ্ন"),
                ),
                filters = filters,
                onSelect = { kind -> onSource((kind == "ai")) },
                modifier = Modifier.align(Alignment.CenterVertically),
                isOn = { kind -> (kind == "ai") == BankQuick.aiOn(filters) },
                testTag = "bank-source",
                contentDescription = "প্রশ্নের উৎস",
            )
        }
    }
}

/** Segmented radio group that picks which question kind is shown; a chip with a null id stands for all kinds. */
@Composable
private fun KindSegmented(
    list: List<BankQuick.Chip>,
    filters: BankFilters,
    onSelect: (String?) -> Unit,
    modifier: Modifier = Modifier,
    isOn: (String?) -> Boolean = { BankQuick.kindOn(filters, it) },
    testTag: String = "bank-kinds",
    contentDescription: String = "ধরন বেছে নাও",
) {
    val colors = Bl.colors
    val r = RoundedCornerShape(12.dp)
    val item = RoundedCornerShape(9.dp)
    Row(
        modifier
            .clip(r)
            .background(colors.innerBox, r)
            .selectableGroup()
            .testTag(testTag)
            .semantics(mergeDescendants = false) { this.contentDescription = contentDescription },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each chip is a radio button in the selectable group and is at least 44 dp tall.
        list.forEach { chip ->
            val on = isOn(chip.id)
            // Example: with the default tag, chip "mcq" is tagged "bank-kindchip-mcq" and the all
            // chip "bank-kindchip-all". The source switch keeps "bank-source-chip-ai", because the
            // replace only matches the default prefix.
            Box(
                Modifier
                    .heightIn(min = 44.dp)
                    .selectable(selected = on, role = Role.RadioButton, onClick = { onSelect(chip.id) })
                    .testTag((testTag + "-chip-" + (chip.id ?: "all")).replace("bank-kinds-chip-", "bank-kindchip-"))
                    // The "all kinds" chip gets its own spoken label.
                    .then(
                        if (chip.id == null) Modifier.semantics {
                            this.contentDescription = "সব ধরন"
                        } else Modifier
                    )
                    .padding(3.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Selected chip: card-coloured capsule with a border.
                Box(
                    Modifier
                        .heightIn(min = 38.dp)
                        .then(if (on) Modifier.background(colors.card, item).border(1.dp, colors.cardBorder, item) else Modifier)
                        .padding(horizontal = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        chip.label,
                        color = if (on) colors.textMain else colors.textSub,
                        softWrap = false,
                        maxLines = 1,
                        style = ExamType.label.copy(fontWeight = FontWeight.SemiBold),
                    )
                }
            }
        }
    }
}

// ── Subtree composables ───────────────────────────────────────────

@Composable
private fun PracticeAction(onPractice: () -> Unit) {
    // Large font scale: collapse to the icon-only button with a label.
    val scale = LocalDensity.current.fontScale
    // Above 1.3x font scale only the icon button is used. Both buttons carry the same description
    // and test tag, so tests and screen readers find either.
    if (scale > 1.3f) {
        BlIconButton(
            icon = BlIcons.play,
            contentDescription = "ব্যাংকে অনুশীলন",
            onClick = onPractice,
            modifier = Modifier.testTag("bank-practice"),
        )
    } else {
        ExamCta(
            text = "অনুশীলন",
            onClick = onPractice,
            modifier = Modifier.heightIn(min = 44.dp),
            enabled = true,
            icon = BlIcons.play,
            testTag = "bank-practice",
            contentDescription = "ব্যাংকে অনুশীলন",
        )
    }
}

/**
 * Search field with submit or clear, then a horizontally scrolling row of filter pills, then the
 * sort control. All changes go back through callbacks; only the search field's focus flag is held
 * here.
 */
@Composable
private fun FilterBand(
    draft: String,
    onDraftChange: (String) -> Unit,
    onSearch: () -> Unit,
    onClear: () -> Unit,
    chips: List<BankChip>,
    filters: BankFilters,
    anchorYear: Int?,
    anchorBasis: String?,
    labeler: (String, String) -> String?,
    onChipClick: (BankChip) -> Unit,
    showAll: Boolean,
    onShowAll: () -> Unit,
    preset: GoalPreset?,
    onPresetClick: (GoalPreset) -> Unit,
    onExtraRemove: (String) -> Unit,
    sortParts: List<Pair<String, String>>?,
    sortValue: String?,
    onSortChange: (String) -> Unit,
) {
    val c = Bl.colors
    val focusManager = LocalFocusManager.current
    // Focus drives the field border: emerald while focused, the card border otherwise.
    var searchFocused by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth().padding(bottom = 6.dp).testTag("bank-filter-band"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Search — hint reads as placeholder (never as applied state). The
        // field gets a visible emerald focus ring.
        Row(verticalAlignment = Alignment.CenterVertically) {
            BasicTextField(
                value = draft,
                onValueChange = onDraftChange,
                singleLine = true,
                textStyle = Bl.type.body.copy(color = c.textMain),
                cursorBrush = SolidColor(c.emeraldLip),
                // The keyboard's search action clears focus (dismissing
                // the IME) and commits the query via onSearch.
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus(); onSearch() }),
                modifier = Modifier.weight(1f).onFocusChanged { searchFocused = it.isFocused }
                // Localized screen reader name for the field.
                    .semantics { contentDescription = "প্রশ্ন ব্যাংকে খোঁজো" }
                    .testTag("bank-search"),
                decorationBox = { inner ->
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 48.dp)
                            .background(c.card, RoundedCornerShape(16.dp))
                            .border(
                                1.5.dp,
                                if (searchFocused) c.emeraldLip else c.cardBorder,
                                RoundedCornerShape(16.dp),
                            )
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            BlIcons.search,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = c.textSub,
                        )
                        Spacer(Modifier.width(8.dp))
                        Box(Modifier.weight(1f)) {
                            // The hint sits behind the editable text only while the draft is
                            // empty.
                            if (draft.isEmpty()) {
                                Text(
                                    "খোঁজো: প্রতিষ্ঠান, সাল বা ধরন লেখো",
                                    color = c.textSub,
                                    style = Bl.type.body,
                                    maxLines = 2,
                                    modifier = Modifier.testTag("bank-search-hint"),
                                )
                            }
                            inner()
                        }
                    }
                },
            )
            // With a draft, the trailing button clears it together with any committed text.
            // Without one it submits, and an empty draft commits as no text search.
            if (draft.isNotEmpty()) {
                BlIconButton(BlIcons.x, "লেখা মুছে দাও", onClear, Modifier.testTag("bank-search-clear"))
            } else {
                BlIconButton(
                    BlIcons.chevronRight,
                    "খোঁজো",
                    { focusManager.clearFocus(); onSearch() },
                    Modifier.testTag("bank-search-go"),
                )
            }
        }
        // Chips scroll horizontally so none are clipped on narrow screens;
        // the whole group carries one label.
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .testTag("bank-chips")
                .semantics { contentDescription = "ফিল্টার" },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Dimension chips — label and state come from BankChips, so the
            // description matches the shown text.
            chips.forEach { chip ->
                val active = BankChips.active(chip, filters)
                // Label, active state and description all come from BankChips, so the spoken text
                // matches the shown text.
                val label = BankChips.label(chip, filters, anchorYear, anchorBasis, labeler)
                FilterPill(
                    label,
                    active,
                    { onChipClick(chip) },
                    // Tag is per dimension, not per label text.
                    "bank-chip-" + chip.name.lowercase(),
                    BankChips.description(label, active),
                )
            }
            // Filled extra-dimension overlays; tapping one removes it.
            filters.extras.forEach { (category, value) ->
                val label = BankChips.extraLabel(category, value, labeler)
                // Inside this loop, category is the extra's own key. The tag and onExtraRemove both
                // receive that key. The pill is always shown active.
                FilterPill(
                    label,
                    true,
                    { onExtraRemove(category) },
                    "bank-chip-extra-$category",
                    "$label \u00b7 সরাতে চাপো",
                    BlIcons.x,
                )
            }
            // Goal preset chip.
            preset?.let {
                // The goal pill is never shown active; tapping it applies the preset's filters.
                val label = BankCopy.goalChip(it.label)
                FilterPill(
                    label,
                    false,
                    { onPresetClick(it) },
                    "bank-chip-goal",
                    BankCopy.goalChipDescription(it.label),
                    null,
                    true,
                )
            }
            // All questions.
            if (showAll) {
                // Offered when any filter or committed text is active; tapping it resets
                // everything.
                FilterPill(
                    "সব দেখাও",
                    false,
                    onShowAll,
                    "bank-chip-all",
                    "সব দেখাও",
                    BlIcons.refreshCw,
                )
            }
        }
        // Sort segmented control, only when there is more than one option.
        if (sortParts != null && sortParts.size > 1 && sortValue != null) {
            // Needs at least two options and a current value; with one option there is nothing to
            // choose.
            ExamSegmented(
                options = sortParts,
                selected = sortValue,
                onSelect = { onSortChange(it) },
                modifier = Modifier.testTag("bank-sort"),
                optionTag = { v -> "bank-sort-$v" },
            )
        }
    }
}

// Shows either the count line with the paged list or a single focused card.
@Composable
private fun ResultArea(
    doc: BankListDoc.Doc,
    page: BankPage,
    line: ScopeLine?,
    label: String,
    pendingPill: Boolean,
    goal: String?,
    card: String?,
    onCardLayout: () -> Unit,
    onFocusBack: () -> Unit,
    onTap: (PrintedTap) -> Unit,
    onDetails: () -> Unit,
    onPage: (Int) -> Unit,
    mockTotal: Int?,
    mockAllowed: Boolean,
    onStartMock: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        // The goal fallback note shows above both the list and the focused card.
        if (goal != null) {
            ExamMeta(
                BankCopy.goalFallback(goal),
                Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp)
                    .testTag("bank-goal-fallback"),
                color = Bl.colors.amberInk,
            )
        }
        if (card != null) {
            // Single-card view.
            ExamLink("সব প্রশ্নে ফিরে যাও", onFocusBack,
                Modifier.padding(horizontal = 14.dp), icon = BlIcons.arrowLeft,
                testTag = "bank-focus-back")
            // onLayout tells BankContent that the focused card has been measured, which lets the
            // focus scroll go ahead.
            PrintedCardView(card, onTap, Modifier.fillMaxWidth().testTag("bank-focus"),
                onLayout = { onCardLayout() })
        } else {
            CountLine(page.result.total, label, line, pendingPill, onDetails)
            // The top pager shows only from the second page on. The bottom pager shows whenever
            // there is a page in either direction.
            if (page.hasPrevious) PageTop(page, onPage)
            // The list reads the merged document, so cards revealed on this page appear open
            // inside it.
            PrintedListView(doc.json, onTap, Modifier.fillMaxWidth().testTag("bank-list"), false)
            if (page.hasPrevious || page.hasNext) PageEnd(page, onPage)
            EndActions(mockTotal, mockAllowed, onStartMock)
        }
    }
}

/**
 * Count text, dot, sort label, optional scope text, and the pending pill +
 * Details control, laid out as one row when everything fits the available
 * width and as two lines otherwise.
 *
 * Widths are measured with [rememberTextMeasurer]. In the one-row layout the
 * scope shows the longest leading run of its clauses that still fits.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
@Suppress("LongParameterList")
private fun CountLine(
    count: Int,
    sortLabel: String,
    scope: ScopeLine?,
    pendingPill: Boolean,
    onDetails: () -> Unit,
) {
    // Text widths are measured with the same styles the row draws with, so the fit check matches
    // the final layout.
    val measurer = rememberTextMeasurer()
    val countText = BankCopy.resultCount(count)
    val clauses = scope?.inline(pendingPill) ?: emptyList()
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
    ) {
        // maxWidth is the width after the 16 dp horizontal padding.
        val availablePx = constraints.maxWidth
        val density = LocalDensity.current
        val gapPx = with(density) { 4.dp.roundToPx() }

        val smallStyle = Bl.type.small

        // Width in pixels of [text] laid out on a single line.
        fun w(textMeasurer: TextMeasurer, text: String, style: TextStyle): Int =
            textMeasurer.measure(text, style, softWrap = false, maxLines = 1).size.width

        // Width of the row without any scope text.
        val usedPx = remember(
            countText, sortLabel, pendingPill, scope != null, availablePx, measurer, density, smallStyle,
        ) {
            fun px(points: Int): Int = with(density) { points.dp.roundToPx() }

            // The pill's width is a fixed 22 dp plus its label text.
            val pillPx = if (pendingPill) {
                px(22) + w(measurer, "যাচাই বাকি", smallStyle)
            } else {
                0
            }
            // When the pill is shown, the details link follows a separator; otherwise it follows
            // an 8 dp gap, which matches PillAndDetails's leading padding. Both cases add 4 dp
            // more.
            val detailsPx = if (scope == null) {
                0
            } else {
                (if (pendingPill) w(measurer, " · ", ExamType.meta) else px(8)) + px(4) +
                    w(measurer, "বিস্তারিত", LINK_STYLE)
            }
            w(measurer, countText, ExamType.label) +
                w(measurer, " · ", ExamType.meta) +
                w(measurer, sortLabel, ExamType.meta) + pillPx + detailsPx
        }

        // Only the scope text is optional in the single row; if even the row without scope does
        // not fit, the layout switches to two lines.
        if (usedPx + gapPx <= availablePx) {
            // Everything but the scope fits on one line; show as many leading
            // scope clauses as still fit in the remaining space, or none.
            val freePx = availablePx - usedPx - gapPx
            // Tries the longest leading run of clauses first. Example: clauses a, b and c are
            // tried as "a · b · c", then "a · b", then "a", and the first whose width with a
            // leading separator fits freePx is kept. If none fits, no scope text is shown.
            val inlineScope = remember(clauses, freePx, measurer) {
                (clauses.size downTo 1).asSequence()
                    .map { taken -> clauses.take(taken).joinToString(" · ") }
                    .firstOrNull { candidate -> w(measurer, " · $candidate", ExamType.meta) <= freePx }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CountText(countText)
                Separator()
                Text(
                    text = sortLabel,
                    modifier = Modifier.testTag("bank-sort-label"),
                    color = Bl.colors.textSub,
                    softWrap = false,
                    maxLines = 1,
                    style = ExamType.meta,
                )
                if (inlineScope != null) {
                    Separator()
                    Text(
                        text = inlineScope,
                        modifier = Modifier.testTag("bank-scope"),
                        color = Bl.colors.textSub,
                        softWrap = false,
                        maxLines = 1,
                        style = ExamType.meta,
                    )
                }
                // The weighted spacer pushes the pill and details link to the right end of the
                // row.
                Spacer(Modifier.weight(1f))
                PillAndDetails(pendingPill, scope != null, onDetails)
            }
        } else {
            // The single row does not fit: counts and sort label on line 1,
            // the pending pill + Details on a second line.
            Column(modifier = Modifier.fillMaxWidth()) {
                FlowRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp),
                    verticalArrangement = Arrangement.Center,
                ) {
                    CountText(countText)
                    Separator()
                    Text(
                        text = sortLabel,
                        modifier = Modifier.testTag("bank-sort-label"),
                        color = Bl.colors.textSub,
                        softWrap = false,
                        maxLines = 1,
                        style = ExamType.meta,
                    )
                }
                // The second line is drawn only when there is a pill or a details link to put on
                // it.
                if (pendingPill || scope != null) {
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Center,
                    ) {
                        PillAndDetails(pendingPill, scope != null, onDetails)
                    }
                }
            }
        }
    }
}

@Composable
internal fun CountText(text: String, modifier: Modifier = Modifier) {
    // Marked as a heading, so screen readers can jump straight to the result count.
    Text(
        text,
        modifier = modifier
            .semantics { heading() }
            .testTag("bank-count"),
        style = ExamType.label,
        color = Bl.colors.textSub,
        softWrap = false,
        maxLines = 1
    )
}

/**
 * Optional pending-check pill followed by an optional details link; a separator sits
 * between them only when both are shown.
 */
@Composable
internal fun RowScope.PillAndDetails(
    showPending: Boolean,
    showDetails: Boolean,
    onDetails: () -> Unit,
    leadingGap: Boolean = true
) {
    val scope = this
    // Both children are aligned through the row scope captured above, because the modifiers are
    // built inside a function with a RowScope receiver.
    if (showPending) {
        PendingCheckPill(
            with(scope) {
                Modifier.align(Alignment.CenterVertically)
            }
                .padding(
                    start = if (leadingGap) 8.dp else 0.dp
                )
        )
    }
    if (showDetails) {
        if (showPending) {
            Separator(with(scope) {
                Modifier.align(
                    Alignment.CenterVertically
                )
            })
        }
        // The details link gets the 8 dp leading gap only when no pill comes before it; after a
        // pill, the separator provides the spacing.
        ExamLink(
            "বিস্তারিত", onDetails, with(
                scope
            ) {
                Modifier.align(Alignment.CenterVertically)
            }.padding(start = if (!showPending && leadingGap) 8.dp else 0.dp), testTag = "bank-scope-details"
        )
    }
}

/**
 * The dot has its semantics cleared, so screen readers skip it between the count, sort and scope.
 */
@Composable
internal fun Separator(modifier: Modifier = Modifier) = Text(
    " · ",
    modifier = modifier.clearAndSetSemantics { },
    style = ExamType.meta,
    color = Bl.colors.textSub,
    maxLines = 1
)

@Composable
private fun PageTop(page: BankPage, onPage: (Int) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The previous link's label is built from the page size constant, and it asks for the page
        // before the current number.
        ExamLink(
            BankCopy.pagePrevious(BankController.PAGE), remember(page, onPage) { { onPage(page.number - 1) } },
            icon = BlIcons.chevronLeft,
            testTag = "bank-page-prev-top"
        )
        Spacer(Modifier.weight(1f))
        ExamMeta(
            BankCopy.pageRange(page.from, page.to, page.result.total),
            modifier = Modifier
                .padding(start = 8.dp)
                .testTag("bank-page-range-top")
        )
    }
}

// Page-navigation footer for the question bank: the shown range plus previous/next controls.
@Composable
private fun PageEnd(page: BankPage, onPage: (Int) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 4.dp, end = 16.dp)
            .testTag("bank-pager"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The range text is centred above the buttons and uses the same range copy as the top
        // pager.
        ExamMeta(
            BankCopy.pageRange(page.from, page.to, page.result.total),
            Modifier.fillMaxWidth().testTag("bank-page-range"),
            align = TextAlign.Center,
        )
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            if (page.hasPrevious) {
                ExamLink(
                    BankCopy.pagePrevious(BankController.PAGE),
                    { onPage(page.number - 1) },
                    modifier = Modifier.align(Alignment.CenterVertically),
                    icon = BlIcons.chevronLeft,
                    testTag = "bank-page-prev",
                )
            } else {
                // Keeps the next button on the right under SpaceBetween.
                Spacer(Modifier.width(1.dp))
            }
            // The next button shows how many questions the next page holds, as reported by the
            // page.
            if (page.hasNext) {
                ExamCta(
                    BankCopy.pageNext(page.nextCount),
                    { onPage(page.number + 1) },
                    modifier = Modifier.align(Alignment.CenterVertically).heightIn(min = 44.dp),
                    trailingIcon = BlIcons.chevronRight,
                    testTag = "bank-page-next",
                )
            }
        }
    }
}

/** Mock-test actions below the list: a start button when there are matching MCQs, or a note
 *  explaining why no mock test is available. When mockAllowed and mockTotal is null, nothing is shown. */
@Composable
private fun EndActions(mockTotal: Int?, mockAllowed: Boolean, onStartMock: () -> Unit) {
    // Example cases: not allowed shows the text-off note; allowed with 0 shows the none note;
    // allowed with a count above 0 shows the button; allowed with null (still counting) shows
    // nothing.
    val shownMessage: Pair<String, String>? = when {
        !mockAllowed -> "মডেল টেস্ট হয় শুধু ফিল্টার দিয়ে — খোঁজার লেখা মুছলে পাবে" to "bank-mock-text-off"
        mockTotal == 0 -> "এই ফিল্টারে মডেল টেস্ট হবে না — অ্যাপ নিজে মেলাতে পারে এমন MCQ নেই" to "bank-mock-none"
        else -> null
    }
    val showMockButton = mockAllowed && mockTotal != null && mockTotal > 0
    // Returning here avoids an empty, padded "bank-actions" column when mockAllowed and mockTotal is
    // null.
    if (!showMockButton && shownMessage == null) return

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 8.dp, end = 16.dp)
            .testTag("bank-actions"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (showMockButton) {
            ExamCta(
                "এগুলো দিয়ে মডেল টেস্ট দাও",
                onStartMock,
                testTag = "bank-mock",
            )
        }
        shownMessage?.let { (msg, tag) ->
            ExamMeta(msg, Modifier.fillMaxWidth().testTag(tag), align = TextAlign.Center)
        }
    }
}

@Composable
private fun ProblemView(problem: BankProblem, onShowAll: () -> Unit, onCandidate: (AliasCandidate) -> Unit) {
    val colors = Bl.colors
    // Lowercasing with Locale.ROOT keeps the test tag the same on every device locale.
    val kindTag = problem.kind.name.lowercase(Locale.ROOT)
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .testTag("bank-problem-$kindTag"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Merge icon and title into a single focus stop for TalkBack.
        Row(Modifier.semantics(mergeDescendants = true) {}, verticalAlignment = Alignment.Top) {
            // The icon is decorative; the merged row is announced by the title alone.
            Icon(problemIcon(problem.kind), contentDescription = null, tint = colors.textSub,
                modifier = Modifier.padding(top = 4.dp).size(16.dp))
            Spacer(Modifier.width(8.dp))
            ExamMeta(problem.title, Modifier.weight(1f).testTag("bank-problem-title"))
        }
        problem.detail?.let { ExamMeta(it, Modifier.testTag("bank-problem-detail")) }
        if (problem.candidates.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Candidate pills are tagged by their position in the list, so tags stay distinct
                // even when two labels are the same.
                problem.candidates.forEachIndexed { i, candidate ->
                    FilterPill(candidate.label, false, { onCandidate(candidate) },
                        "bank-candidate-$i", description = candidate.label)
                }
            }
        }
        // The show-all link appears only when the problem offers it, as both parser problems built
        // in submitSearch do.
        if (problem.offerShowAll) {
            ExamLink("সব দেখাও", onShowAll, icon = BlIcons.refreshCw, testTag = "bank-problem-show-all")
        }
    }
}

// Icon shown beside a problem's title.
fun problemIcon(kind: BankProblemKind): ImageVector = when (kind) {
    // The when is exhaustive over the problem kinds, so adding a kind requires a branch here
    // before the code compiles.
    BankProblemKind.Empty -> BlIcons.search
    BankProblemKind.NotHeld -> BlIcons.bookOpen
    BankProblemKind.SyllabusUnknown -> BlIcons.calendarCheck
    BankProblemKind.Ambiguous, BankProblemKind.UnknownValue -> BlIcons.helpCircle
    BankProblemKind.InvalidRange, BankProblemKind.Unsupported -> BlIcons.x
}

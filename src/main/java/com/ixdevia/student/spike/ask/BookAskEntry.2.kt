package com.ixdevia.student.spike.ask

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.app.MainTab
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.commerce.CommerceAiQuota
import com.ixdevia.student.spike.feedback.FeedbackContext
import com.ixdevia.student.spike.feedback.FeedbackMenu
import com.ixdevia.student.spike.learn.book.AskMcq
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.store.LearningGraph
import com.ixdevia.student.spike.ui.BlIconButton
import com.ixdevia.student.spike.ui.clean.CleanCta
import com.ixdevia.student.spike.ui.clean.CleanField
import com.ixdevia.student.spike.ui.clean.CleanTitle
import com.ixdevia.student.spike.ui.clean.GreyLine
import com.ixdevia.student.spike.ui.clean.SendButton
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.motion.LocalReducedMotion
import com.ixdevia.student.spike.ui.theme.Bl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

const val BOOK_CHAPTER_PREFIX = "book:"

const val OPEN_ANSWERS = 3

private const val SHORT_DP = 420f

private const val VIEW_CHAT = "chat"

private const val VIEW_HISTORY = "history"

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BookAskEntry(
    resourceId: String?,
    bookTitle: String?,
    topicId: String?,
    onCite: (String, String) -> Unit,
    onClose: () -> Unit,
    exclude: Set<String>,
    onNavigate: ((Route) -> Unit)?,
    onMore: (() -> Unit)? = null,
    questionKey: String? = null,
    originBook: String? = null,
    threadId: String? = null,
    focusComposer: Boolean = false,
    openHistory: Boolean = false,
    related: Set<String> = emptySet(),
    onReveal: (String) -> Unit = {},
    onThread: (String) -> Unit = {},
    video: VideoAsk? = null,
) {
    // Reading the theme from a composable getter here lets the drawBehind lambda below capture
    // plain colour values.
    val colors = Bl.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repo = remember(context) { LearningGraph.repository(context) }
    val snapshot by repo.snapshot.collectAsState()
    val papers = snapshot?.papers.orEmpty()
    // One "releaseId@indexId" string per loaded paper, such as "r7@i2". It serves as the remember
    // key, so only a change in release or index rebuilds dependent values. A new list instance
    // with the same pairs does not.
    val paperKeys = papers.map { it.paper.releaseId + "@" + it.index.indexId }
    // A fresh engine is built only when the set of loaded paper keys changes, not on every
    // snapshot emission.
    val engine = remember(paperKeys) { repo.engine() }
    val myBooks = snapshot?.profile?.myBooks.orEmpty()
    // Defaults to true while the snapshot or profile is still null.
    val bilingual = snapshot?.profile?.bilingual ?: true
    val reducedMotion = LocalReducedMotion.current
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val clipboard = LocalClipboardManager.current
    val density = LocalDensity.current
    val cite = rememberUpdatedState(onCite)
    val reveal = rememberUpdatedState(onReveal)

    // Keyed on Unit, so the thread store is attached once for as long as this entry stays in
    // composition.
    LaunchedEffect(Unit) { AskThreads.attach(context) }
    val ready by AskThreads.ready.collectAsState()
    val threads by AskThreads.threads.collectAsState()
    // Identifies the conversation that belongs to this launch point. Opening a thread with a
    // different key is treated as showing a foreign thread.
    val hostKey = remember(bookTitle, topicId, questionKey, originBook) {
        AskThreadKey.of(bookTitle, topicId, questionKey, originBook)
    }
    // Saveable, so the shown thread survives configuration changes. It starts at the requested
    // thread, which may be null.
    val shownId = rememberSaveable { mutableStateOf(threadId) }
    // Once the store is ready, fall back to the asked-for thread or a fresh one for this host.
    LaunchedEffect(ready, threadId) {
        if (!ready) return@LaunchedEffect
        // Replaces the shown id only when it no longer resolves. A valid restored or
        // history-picked thread is kept.
        if (AskThreads.thread(shownId.value) == null) {
            shownId.value =
                (threadId?.let { AskThreads.thread(it) } ?: AskThreads.open(hostKey, topicId, originBook)).id
        }
    }
    val t = threads.firstOrNull { it.id == shownId.value }
    val key = t?.key ?: hostKey
    // Video context is attached only while the shown thread belongs to this host. A thread picked
    // from history with another key gets none.
    val host = AskHost(exclude, related, if (key == hostKey) video else null)
    val tid = t?.id
    LaunchedEffect(tid) {
        if (tid != null) onThread(tid)
    }
    DisposableEffect(tid) {
        // The store is told which thread is visible and marks it seen each time the shown thread
        // changes, including to null.
        AskThreads.onScreen.value = tid
        AskThreads.seen(tid)
        onDispose {
            // Clears only if the value still holds this thread, so a screen that has since claimed
            // onScreen keeps its value.
            if (AskThreads.onScreen.value == tid) AskThreads.onScreen.value = null
        }
    }
    val view = rememberSaveable { mutableStateOf(if (openHistory) VIEW_HISTORY else VIEW_CHAT) }
    val confirmNew = rememberSaveable { mutableStateOf(false) }
    val quoteOpen = remember { mutableStateOf(false) }
    val refusal = remember { mutableStateOf<String?>(null) }
    val micNote = remember { mutableStateOf<String?>(null) }
    val copied = remember { mutableStateOf(false) }
    var reportFor by remember { mutableStateOf<Int?>(null) }
    var reported by remember { mutableStateOf<String?>(null) }
    val features by AskCapability.featuresFlow.collectAsState()
    val insights = AskInsightsGate.on(features)
    val scenes by AskCapability.scenesFlow.collectAsState()
    LaunchedEffect(Unit) {
        // The server check is skipped when the AI graph is instrumented.
        if (!AskAiGraph.isInstrumented) {
            AskServer.check(30000L)
        }
    }
    val chatHeight = remember { mutableIntStateOf(0) }
    var fieldFocused by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    val selection = remember(key.id) {
        (key as? AskThreadKey.Line)?.refs?.mapNotNull { LineRef.parse(it) }.orEmpty()
    }
    val freshKey = (key as? AskThreadKey.Question)?.freshKey
    val about = remember(paperKeys, freshKey) {
        // Surrounding lines are looked up only when there is no explicit line selection.
        if (selection.isEmpty()) BookAskLogic.aboutLines(papers, freshKey) else emptyList()
    }
    val online by AskCapability.online.collectAsState()
    val offline by AskCapability.offline.collectAsState()
    val availability = AskAvailabilityRules.of(AskAiGraph.online(online), offline)
    val policyCap by AskCapability.policyFlow.collectAsState()
    val policy = AskAiGraph.policy(policyCap)
    val selectionOff = remember(paperKeys, policy, selection) {
        BookAskAi.selectionOff(papers, policy, selection)
    }
    var mcq by remember { mutableStateOf<AskMcq?>(null) }
    LaunchedEffect(paperKeys, key.id, myBooks) {
        // With no papers there is nothing to build a question from, so mcq is cleared rather than
        // computed. The engine call runs off the main thread.
        mcq = if (papers.isEmpty()) {
            null
        } else {
            withContext(Dispatchers.Default) { engine.askMcq(papers, selection, about, myBooks) }
        }
    }
    val quote = remember(paperKeys, key.id, about) { quoteOf(papers, key, about, topicId ?: t?.topicId) }
    val drawSubject = remember(paperKeys, key.id, about) {
        drawSubjectOf(papers, key, about, topicId ?: t?.topicId)
    }
    val canDraw = AskDrawRules.canDraw(AskAiGraph.scenes(scenes), drawSubject)
    val chat = rememberScrollState()
    // The maps and flags keyed on tid reset whenever another thread is shown, because their
    // indexes are per-thread turn positions.
    val tops = remember(tid) { mutableStateMapOf<Int, Int>() }
    var following by remember(tid) { mutableStateOf(true) }
    var unseen by remember(tid) { mutableStateOf(false) }
    val landOn = remember(tid) {
        // Starts on the last turn so an opened thread lands on its latest exchange. -1 means
        // nothing to land on; for example, 3 turns gives index 2.
        mutableIntStateOf(t?.turns?.takeIf { it.isNotEmpty() }?.lastIndex ?: -1)
    }
    val expanded = remember(tid) { mutableStateMapOf<Int, Boolean>() }
    val configuration = LocalConfiguration.current
    // Dividing by the font scale makes large text count as a shorter screen. A scale below 1 never
    // makes it taller. For example, 800dp at scale 2 gives 400, which is under 420, so the screen
    // counts as short.
    val shortScreen = configuration.screenHeightDp / configuration.fontScale.coerceAtLeast(1f) < SHORT_DP
    val bubbles = remember(tid) { mutableStateMapOf<Int, Int>() }
    val gap = with(density) { 8.dp.roundToPx() }
    val near = with(density) { 24.dp.roundToPx() }
    var autoScroll by remember { mutableStateOf(false) }
    // While the landed turn is still pending, its question bubble stays in view instead of being
    // scrolled past.
    val landedWaiting = t?.turns?.getOrNull(landOn.intValue)?.st == TurnState.Pending
    // Lands the chosen turn at the top; on a short screen past its question bubble, unless still waiting.
    LaunchedEffect(landOn.intValue, tops[landOn.intValue], chat.maxValue, shortScreen, landedWaiting) {
        val top = tops[landOn.intValue] ?: return@LaunchedEffect
        // bubbles stores height plus gap, so adding it and then subtracting gap puts the target
        // just below the question. Without it, one gap of space is left above the turn. For
        // example, top 900, bubble 100 and gap 20 give 900 + 120 - 20 = 1000.
        val bubble = if (shortScreen && !landedWaiting) bubbles[landOn.intValue] ?: 0 else 0
        // Marks this scroll as programmatic so the collector below does not read it as the user
        // scrolling up.
        autoScroll = true
        try {
            chat.animateScrollTo((top + bubble - gap).coerceAtLeast(0))
        } finally {
            // Reset in finally so a cancelled animation, for instance when the key changes
            // mid-scroll, cannot leave auto-scroll stuck on.
            autoScroll = false
        }
        following = true
        unseen = false
    }
    // A hand scroll up stops following; coming back near the end follows again.
    LaunchedEffect(chat) {
        var last = chat.value
        // Compares each scroll position with the previous one. Values seen during programmatic
        // scrolls still update last, so the next hand scroll is judged from the right place.
        snapshotFlow { chat.value }.collect { now ->
            if (!autoScroll) {
                if (now < last) {
                    following = false
                    // Dropping the pending landing stops the landing effect from yanking the view
                    // back after the user scrolled away.
                    landOn.intValue = -1
                } else if (chat.maxValue - now <= near) {
                    following = true
                    unseen = false
                }
            }
            last = now
        }
    }
    val lastState = t?.turns?.lastOrNull()?.st
    LaunchedEffect(tid, t?.turns?.size, lastState) {
        // When the last turn settles or a turn is added while the user has scrolled away, the
        // new-answer pill is raised.
        if (lastState != TurnState.Pending && !following) {
            unseen = true
        }
    }
    val field = rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue("")) }
    // Remembers which thread's draft was last loaded. After a rotation the restored field is kept
    // instead of being overwritten by the stored draft.
    var fieldFor by rememberSaveable { mutableStateOf<String?>(null) }
    // Loads the thread's draft into the field once per thread.
    LaunchedEffect(tid) {
        val thread = t ?: return@LaunchedEffect
        if (fieldFor == thread.id) return@LaunchedEffect
        val draft = thread.draft.ifEmpty {
            // A question thread with no turns and no draft is prefilled with a fixed prompt.
            if (thread.turns.isEmpty() && thread.key is AskThreadKey.Question) {
                "\u098f\u0987 \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8\u099f\u09be \u0986\u09b0\u0993 \u09ac\u09c1\u099d\u09bf\u09df\u09c7 \u09ac\u09b2\u09cb"
            } else {
                ""
            }
        }
        field.value = TextFieldValue(
            draft,
            if (focusComposer && thread.dictated) TextRange(0, draft.length) else TextRange(draft.length),
        )
        fieldFor = thread.id
        if (!focusComposer) return@LaunchedEffect
        // Gives the field time to be composed and attached. runCatching absorbs the throw if the
        // requester is still not attached.
        delay(150)
        runCatching { focus.requestFocus() }
    }
    // Indexes already revealed in this thread, so each correct attempt triggers reveal at most
    // once even though the effect reruns on every turns change.
    val told = remember(tid) { HashSet<Int>() }
    LaunchedEffect(t?.turns) {
        t?.turns?.forEachIndexed { i, turn ->
            val local = turn.local
            val item = local?.item
            // Only a correct attempt that was not already known reveals its item.
            if (local != null && local.kind == LocalKind.Attempt && local.right && !local.already &&
                item != null && told.add(i)
            ) {
                reveal.value(item)
            }
        }
    }
    // Only the last turn counts, and only when its answer was withheld outside practice.
    val withheldItem = t?.turns?.lastOrNull()?.reply
        ?.takeIf { it.kind == ReplyKind.Withheld && !it.practice }
        ?.guardItem
    var answerChip by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(withheldItem, paperKeys, myBooks) {
        // Cleared to null whenever nothing is withheld. Otherwise the chip text is computed off
        // the main thread.
        answerChip = withheldItem?.let { item ->
            withContext(Dispatchers.Default) { engine.answerChip(item, myBooks) }
        }
    }
    val mic = rememberVoiceInput { text, done -> heard(tid, scope, field, focus, text, done) }
    LaunchedEffect(mic.state) {
        val failed = mic.state as? VoiceState.Failed
        if (failed != null) {
            micNote.value = VoiceLogic.message(failed.problem)
        }
    }
    LaunchedEffect(copied.value) {
        if (copied.value) {
            // The copied note clears itself after 2 s. A new copy restarts the timer only once the
            // flag has gone false.
            delay(2000L)
            copied.value = false
        }
    }
    LaunchedEffect(reported) {
        if (reported != null) {
            // The reported note clears itself after 4 s.
            delay(4000L)
            reported = null
        }
    }
    val reportShown = LocalAskResultsShown.current
    // True once any turn shows an answered reply or a check result.
    val showingCards = t?.turns?.any { it.reply?.answered == true || it.local?.kind == LocalKind.Check } == true
    LaunchedEffect(showingCards) { reportShown(showingCards) }
    val activity = remember(context) { appActivity(context) }
    // The navigator is read at call time, so one attached after this lambda was remembered is
    // still used.
    val navigate: ((Route) -> Unit)? = onNavigate ?: activity?.takeIf { it.navigator != null }?.let { a ->
        remember(a) {
            { r: Route ->
                val navigator = a.navigator
                if (navigator != null) navigator.push(r)
            }
        }
    }
    val imeVisible = WindowInsets.isImeVisible
    val turns = t?.turns.orEmpty()
    val capped = t != null && AskThreadRules.capped(t)
    val busy = t != null && AskThreadRules.busy(t)
    // Asking needs AI on, at least one paper, the selected text allowed to go to AI, and a loaded
    // snapshot.
    val canAsk = availability == AskAvailability.On && papers.isNotEmpty() && !selectionOff && snapshot != null
    val compact = imeVisible || shortScreen
    // Chips are hidden while the user types or dictates, while confirming a new thread, and once
    // the thread is capped.
    val chips = if (canAsk && t != null && !capped && !confirmNew.value && field.value.text.isBlank() &&
        !mic.listening
    ) {
        AskThreadRules.chips(t, AskThreadRules.starters(t, mcq != null), answerChip, canDraw)
    } else {
        emptyList()
    }
    if (reportFor != null) {
        AnswerReport(t, reportFor) { note ->
            reportFor = null
            if (note != null) reported = note
        }
    }
    Column(
        Modifier.fillMaxWidth()
            .fillMaxHeight(if (!imeVisible && !compact) 0.88f else 1f)
            .testTag("ask-root"),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(start = if (view.value == VIEW_HISTORY) 4.dp else 18.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (view.value == VIEW_HISTORY) {
                BlIconButton(
                    BlIcons.ArrowLeft,
                    "\u09ab\u09bf\u09b0\u09c7 \u09af\u09be\u0993",
                    { view.value = VIEW_CHAT },
                    Modifier.testTag("ask-history-back"),
                )
                CleanTitle("\u0986\u0997\u09c7\u09b0 \u0986\u09b2\u09be\u09aa", Modifier.weight(1f), "ask-title")
            } else {
                CleanTitle("\u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u0995\u09b0\u09cb", Modifier.weight(1f), "ask-title")
                if (canAsk || turns.isNotEmpty()) {
                    AskIconButton(
                        AskIcons.History,
                        "\u0986\u0997\u09c7\u09b0 \u0986\u09b2\u09be\u09aa",
                        {
                            view.value = VIEW_HISTORY
                            confirmNew.value = false
                        },
                        tag = "ask-history-open",
                    )
                    AskIconButton(
                        AskIcons.MessagePlus,
                        "\u09a8\u09a4\u09c1\u09a8 \u0986\u09b2\u09be\u09aa",
                        {
                            // A capped thread starts the new conversation immediately. Otherwise
                            // the user must confirm first.
                            if (t != null && capped) {
                                newAlap(t, key, topicId, originBook, scope, shownId, confirmNew, quoteOpen, refusal, view, focus)
                            } else {
                                confirmNew.value = true
                            }
                        },
                        canAsk && turns.isNotEmpty(),
                        "ask-new",
                    )
                }
            }
            FeedbackMenu(FeedbackContext("ask", "AI \u09b8\u09b9\u09be\u09df\u09a4\u09be", originBook, resourceId))
            BlIconButton(BlIcons.X, "\u09ac\u09a8\u09cd\u09a7 \u0995\u09b0\u09cb", onClose, Modifier.testTag("ask-close"))
        }
        if (view.value == VIEW_HISTORY) {
            Column(
                Modifier.weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 18.dp)
                    .padding(bottom = 16.dp)
                    .navigationBarsPadding(),
            ) {
                val rows = remember(threads, paperKeys) { historyRows(threads, papers, AskThreads.now()) }
                ThreadHistoryList(rows) { id ->
                    shownId.value = id
                    view.value = VIEW_CHAT
                    confirmNew.value = false
                    refusal.value = null
                }
            }
        } else {
            if (quote != null && snapshot != null && papers.isNotEmpty()) {
                PinnedQuote(
                    quote,
                    turns.isNotEmpty() || fieldFocused || shortScreen,
                    quoteOpen.value,
                    { quoteOpen.value = !quoteOpen.value },
                    { ref -> cite.value(BOOK_CHAPTER_PREFIX + ref, ref) },
                )
                Spacer(Modifier.size(8.dp))
            }
            Box(
                Modifier.weight(1f)
                    .fillMaxWidth()
                    .onGloballyPositioned { chatHeight.intValue = it.size.height }
                    .testTag("ask-chat"),
            ) {
                Column(
                    Modifier.fillMaxWidth()
                        .verticalScroll(chat)
                        .padding(horizontal = 18.dp)
                        .padding(bottom = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    if (availability == AskAvailability.On && papers.isNotEmpty()) {
                        GreyLine(
                            "\u09ac\u0987\u09df\u09c7\u09b0 \u09b2\u09be\u0987\u09a8 \u09aa\u09dc\u09c7 AI \u0989\u09a4\u09cd\u09a4\u09b0 \u00b7 \u099b\u09be\u09aa\u09be \u09b2\u09c7\u0996\u09be \u09a8\u09df",
                            icon = BlIcons.BookOpen,
                            tag = "ask-book-header",
                        )
                    }
                    when {
                        // The first matching branch wins. This one covers loading: no snapshot
                        // yet, or papers present but the shown thread not yet resolved.
                        snapshot == null || (t == null && papers.isNotEmpty()) -> {
                            GreyLine(
                                "\u09ac\u0987\u09df\u09c7\u09b0 \u09b2\u09be\u0987\u09a8 \u09b8\u09be\u099c\u09be\u099a\u09cd\u099b\u09bf\u2026",
                                tag = "ask-loading",
                            )
                        }
                        papers.isEmpty() -> {
                            GreyLine(
                                "\u098f\u0996\u09a8\u09cb \u0995\u09cb\u09a8\u09cb \u09ac\u0987 \u09a8\u09be\u09ae\u09be\u09a8\u09cb \u09b9\u09df\u09a8\u09bf",
                                icon = BlIcons.BookOpen,
                                tag = "ask-no-paper",
                            )
                            if (navigate != null) {
                                CleanCta(
                                    "\u09ac\u0987 \u099f\u09cd\u09af\u09be\u09ac\u09c7 \u09af\u09be\u0993",
                                    {
                                        navigate(Route.Tab(MainTab.Book))
                                        onClose()
                                    },
                                    fullWidth = true,
                                    primary = true,
                                    tag = "ask-book-tab",
                                )
                            }
                        }
                        // The intro, the off notices and the turn list are mutually exclusive.
                        // Once turns exist, the availability line below is shown after them
                        // instead.
                        turns.isEmpty() && availability != AskAvailability.On -> {
                            GreyLine(
                                AskAvailabilityRules.line(availability) ?: "",
                                icon = if (availability == AskAvailability.Offline) BlIcons.WifiOff else BlIcons.Sparkles,
                                tag = "ask-ai-off",
                            )
                        }
                        turns.isEmpty() && selectionOff -> {
                            GreyLine(
                                "\u098f\u0987 \u09ac\u0987\u09df\u09c7\u09b0 \u09b2\u09c7\u0996\u09be AI-\u09a4\u09c7 \u09aa\u09be\u09a0\u09be\u09a8\u09cb \u09ac\u09a8\u09cd\u09a7 \u0986\u099b\u09c7",
                                icon = BlIcons.Sparkles,
                                tag = "ask-book-off",
                            )
                        }
                        turns.isEmpty() && t != null -> {
                            val intro = if (key is AskThreadKey.Topic) {
                                "AI \u098f\u0987 \u099f\u09aa\u09bf\u0995\u09c7\u09b0 \u09ac\u0987\u09df\u09c7\u09b0 \u09b2\u09c7\u0996\u09be \u09aa\u09dc\u09c7 \u0989\u09a4\u09cd\u09a4\u09b0 \u09a6\u09c7\u09ac\u09c7, \u099b\u09be\u09aa\u09be \u09b2\u09c7\u0996\u09be \u09a8\u09df\u0964 \u09ac\u0987\u09df\u09c7 \u09a2\u09be\u0995\u09be \u0989\u09a4\u09cd\u09a4\u09b0 \u09ac\u09b2\u09c7 \u09a6\u09c7\u09ac\u09c7 \u09a8\u09be, \u09aa\u09a5 \u09a6\u09c7\u0996\u09be\u09ac\u09c7\u0964"
                            } else if (mcq != null) {
                                "AI \u09ac\u0987\u09df\u09c7\u09b0 \u098f\u0987 \u09b2\u09be\u0987\u09a8 \u0986\u09b0 \u0986\u09b6\u09c7\u09aa\u09be\u09b6\u09c7\u09b0 \u09b2\u09c7\u0996\u09be \u09aa\u09dc\u09c7 \u0989\u09a4\u09cd\u09a4\u09b0 \u09a6\u09c7\u09ac\u09c7, \u099b\u09be\u09aa\u09be \u09b2\u09c7\u0996\u09be \u09a8\u09df\u0964 \u09ac\u0987\u09df\u09c7 \u09a2\u09be\u0995\u09be \u0989\u09a4\u09cd\u09a4\u09b0 \u09ac\u09b2\u09c7 \u09a6\u09c7\u09ac\u09c7 \u09a8\u09be, \u09aa\u09a5 \u09a6\u09c7\u0996\u09be\u09ac\u09c7, \u0986\u09b0 \u09a4\u09cb\u09ae\u09be\u09b0 \u0989\u09a4\u09cd\u09a4\u09b0 \u09ae\u09bf\u09b2\u09bf\u09df\u09c7 \u09a6\u09c7\u0996\u09ac\u09c7\u0964"
                            } else {
                                "AI \u09ac\u0987\u09df\u09c7\u09b0 \u098f\u0987 \u09b2\u09be\u0987\u09a8 \u0986\u09b0 \u0986\u09b6\u09c7\u09aa\u09be\u09b6\u09c7\u09b0 \u09b2\u09c7\u0996\u09be \u09aa\u09dc\u09c7 \u0989\u09a4\u09cd\u09a4\u09b0 \u09a6\u09c7\u09ac\u09c7, \u099b\u09be\u09aa\u09be \u09b2\u09c7\u0996\u09be \u09a8\u09df\u0964 \u09ac\u0987\u09df\u09c7 \u09a2\u09be\u0995\u09be \u0989\u09a4\u09cd\u09a4\u09b0 \u09ac\u09b2\u09c7 \u09a6\u09c7\u09ac\u09c7 \u09a8\u09be, \u09aa\u09a5 \u09a6\u09c7\u0996\u09be\u09ac\u09c7\u0964"
                            }
                            AskIntro(intro, AskThreadRules.starters(t, mcq != null)) { q ->
                                send(t, host, keyboard, focusManager, field, refusal, micNote, quoteOpen, landOn, q, Via.Chip)
                            }
                        }
                        t != null -> {
                            // Older answers than this index start folded.
                            val openFrom = AskThreadRules.openFrom(t, OPEN_ANSWERS)
                            turns.forEachIndexed { i, turn ->
                                Column(
                                    Modifier.fillMaxWidth()
                                        .onGloballyPositioned { tops[i] = it.positionInParent().y.toInt() },
                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    // The height is stored with the gap added. The landing step
                                    // relies on this sum.
                                    Box(Modifier.onGloballyPositioned { bubbles[i] = it.size.height + gap }) {
                                        Bubble(turn.q, turn.via == Via.Voice, "ask-bubble-$i", turn.via == Via.Faq)
                                    }
                                    val isLast = i == turns.lastIndex
                                    val collapsed = i < openFrom && expanded[i] != true
                                    // Passes the visible chat height in dp, measured from the
                                    // outer box rather than the scrolled content.
                                    val minHeight = with(density) { chatHeight.intValue.toDp() }
                                    TurnView(
                                        t,
                                        i,
                                        isLast,
                                        papers,
                                        engine,
                                        myBooks,
                                        bilingual,
                                        reducedMotion,
                                        onMore,
                                        { ref -> citeTurn(t, i, cite, ref) },
                                        { retryTurn(t, host, i, landOn) },
                                        { AskThreads.stop(t.id) },
                                        { text -> copyTurn(clipboard, t, i, copied, text) },
                                        { item -> recordTurnItem(scope, t, i, repo, engine, reveal, item) },
                                        collapsed,
                                        { expandTurn(expanded, i, landOn) },
                                        if (insights) { { reportFor = i } } else null,
                                        minHeight,
                                        onLanded = { landOn.intValue = -1 },
                                    )
                                }
                            }
                        }
                    }
                    if (turns.isNotEmpty() && availability != AskAvailability.On) {
                        GreyLine(
                            AskAvailabilityRules.line(availability) ?: "",
                            icon = if (availability == AskAvailability.Offline) BlIcons.WifiOff else BlIcons.Sparkles,
                            tag = "ask-ai-off",
                        )
                    }
                    // Chips sit inside the scrolling chat when space is tight and above the field
                    // otherwise, so they are never shown twice.
                    if (compact && chips.isNotEmpty()) {
                        ChipDock(chips) { text ->
                            chip(
                                withheldItem, scope, engine, myBooks, repo, reveal, cite, t, host, keyboard,
                                focusManager, field, refusal, micNote, quoteOpen, landOn, text,
                            )
                        }
                    }
                }
                // Shown only while scrolled away with an unread answer. Tapping it lands on the
                // last turn, which also clears the flag.
                if (unseen && !following && turns.isNotEmpty()) {
                    NewAnswerPill(
                        { landOn.intValue = turns.lastIndex },
                        Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp),
                    )
                }
                AnswerAnnouncer(t, "ask-announce")
            }
            if (canAsk && t != null) {
                Column(
                    Modifier.fillMaxWidth()
                        .background(colors.card)
                        .drawBehind {
                            drawLine(colors.cardBorder, Offset(0f, 0f), Offset(size.width, 0f), 1.dp.toPx())
                        }
                        .padding(
                            start = 18.dp,
                            top = if (compact) 6.dp else 10.dp,
                            end = 18.dp,
                            bottom = if (compact) 8.dp else 14.dp,
                        )
                        .imePadding()
                        .navigationBarsPadding()
                        .testTag("ask-composer"),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    CommerceAiQuota()
                    // The cap box takes precedence over a pending new-thread confirmation, but not
                    // while an answer is still coming.
                    if (capped && !busy) {
                        CapBox {
                            newAlap(t, key, topicId, originBook, scope, shownId, confirmNew, quoteOpen, refusal, view, focus)
                        }
                    } else if (confirmNew.value) {
                        NewThreadConfirm({ confirmNew.value = false }) {
                            newAlap(t, key, topicId, originBook, scope, shownId, confirmNew, quoteOpen, refusal, view, focus)
                        }
                    } else {
                        if (!compact && chips.isNotEmpty()) {
                            ChipDock(chips) { text ->
                                chip(
                                    withheldItem, scope, engine, myBooks, repo, reveal, cite, t, host, keyboard,
                                    focusManager, field, refusal, micNote, quoteOpen, landOn, text,
                                )
                            }
                        }
                        if (mic.listening) {
                            ListeningRow(mic.level, true) { mic.cancel() }
                        }
                        host.video?.let { AskChip(it.chip, null, "ask-video-context") }
                        val placeholder = if (turns.isNotEmpty()) {
                            "\u099c\u09ac\u09be\u09ac \u09a6\u09be\u0993 \u09ac\u09be \u0986\u09b0\u0993 \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u0995\u09b0\u09cb"
                        } else if (key is AskThreadKey.Topic) {
                            "\u098f\u0987 \u099f\u09aa\u09bf\u0995 \u09a8\u09bf\u09df\u09c7 \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u09b2\u09c7\u0996\u09cb"
                        } else {
                            "\u098f\u0987 \u09b2\u09be\u0987\u09a8 \u09a8\u09bf\u09df\u09c7 \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u09b2\u09c7\u0996\u09cb"
                        }
                        CleanField(
                            field.value,
                            { value ->
                                edit(tid, field, refusal, micNote, t, host, keyboard, focusManager, quoteOpen, landOn, value)
                            },
                            placeholder,
                            {
                                send(
                                    t, host, keyboard, focusManager, field, refusal, micNote, quoteOpen, landOn,
                                    field.value.text, null,
                                )
                            },
                            focusRequester = focus,
                            label = "\u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u09b2\u09c7\u0996\u09cb",
                            tag = "ask-query",
                            onFocusChange = { fieldFocused = it },
                        ) {
                            AskIconButton(
                                if (mic.listening) AskIcons.MicOff else BlIcons.Mic,
                                if (mic.listening) {
                                    "\u09ae\u09be\u0987\u0995 \u09ac\u09a8\u09cd\u09a7 \u0995\u09b0\u09cb"
                                } else {
                                    "\u09ac\u09b2\u09c7 \u09b2\u09c7\u0996\u09cb"
                                },
                                {
                                    if (mic.listening) {
                                        mic.cancel()
                                    } else {
                                        micNote.value = null
                                        mic.listen()
                                    }
                                },
                                tag = "ask-mic",
                            )
                            // While an answer is coming, the send button stops it unless a real new question is typed.
                            if (busy && (field.value.text.isBlank() || !AskThreadRules.care(field.value.text))) {
                                SendButton(
                                    "\u0989\u09a4\u09cd\u09a4\u09b0 \u09a5\u09be\u09ae\u09be\u0993",
                                    { AskThreads.stop(t.id) },
                                    tag = "ask-stop",
                                    icon = AskIcons.Stop,
                                )
                            } else {
                                SendButton(
                                    "\u09aa\u09be\u09a0\u09be\u0993",
                                    {
                                        send(
                                            t, host, keyboard, focusManager, field, refusal, micNote, quoteOpen,
                                            landOn, field.value.text, null,
                                        )
                                    },
                                    field.value.text.isNotBlank(),
                                    "ask-send",
                                )
                            }
                        }
                        val dictated = t.dictated && field.value.text.isNotBlank()
                        // Only one note is shown, in this priority: refusal, mic problem, report,
                        // copy, dictation hint, then what is left for the thread.
                        when {
                            refusal.value != null -> ComposerNote(refusal.value!!, true, "ask-note")
                            micNote.value != null -> ComposerNote(micNote.value!!, false, "ask-mic-note")
                            reported != null -> ComposerNote(reported!!, false, "ask-reported")
                            copied.value -> ComposerNote(
                                "\u0989\u09a4\u09cd\u09a4\u09b0 \u0995\u09aa\u09bf \u09b9\u09b2\u09cb",
                                false,
                                "ask-copied",
                            )
                            dictated -> ComposerNote(
                                "\u09ae\u09c1\u0996\u09c7 \u09ac\u09b2\u09be \u00b7 \u09a0\u09bf\u0995 \u0995\u09b0\u09c7 \u09aa\u09be\u09a0\u09be\u0993",
                                false,
                                "ask-dictated",
                            )
                            else -> AskThreadRules.leftNote(t)?.let { ComposerNote(it, false, "ask-left") }
                        }
                    }
                }
            }
        }
    }
}

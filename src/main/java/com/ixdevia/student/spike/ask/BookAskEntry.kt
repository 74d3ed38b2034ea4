/*
 * Composes the ask sheet: a header with history, new-thread and close actions, then either a
 * history list or a scrolling chat of turns above a composer with chips, mic and send.
 * BookAskEntry reads the learning snapshot and the AskThreads store, picks the thread to show (the
 * saved id, the one asked for, or a fresh one for the host key), and derives the quote, mcq and
 * chips from the loaded papers. User actions go through the file-level helpers (send, edit,
 * newAlap, chip and the on… handlers), which call AskThreads, AskEvents or the repository and then
 * write results back into the screen's state holders. Scroll landing works in a loop: send and
 * retry set landOn, each turn's layout records its offset in tops, and an effect scrolls to that
 * offset. quoteOf, historyRows and quoteText turn papers and threads into display text.
 */
package com.ixdevia.student.spike.ask

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.compose.runtime.snapshots.SnapshotStateMap
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.app.AppActivity
import com.ixdevia.student.spike.app.MainTab
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.commerce.CommerceAiQuota
import com.ixdevia.student.spike.feedback.FeedbackContext
import com.ixdevia.student.spike.feedback.FeedbackMenu
import com.ixdevia.student.spike.learn.book.AskMcq
import com.ixdevia.student.spike.learn.book.BookEngine
import com.ixdevia.student.spike.learn.bookdata.Line
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.bookdata.MyBook
import com.ixdevia.student.spike.learn.bookdata.Run
import com.ixdevia.student.spike.learn.engine.AnswerShownEvent
import com.ixdevia.student.spike.learn.engine.CardAsk
import com.ixdevia.student.spike.learn.engine.CardJson
import com.ixdevia.student.spike.learn.index.QKey
import com.ixdevia.student.spike.learn.store.LearningGraph
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.text.bnCanon
import com.ixdevia.student.spike.learn.text.bnDigits
import com.ixdevia.student.spike.ui.BlIconButton
import com.ixdevia.student.spike.ui.card.CardTap
import com.ixdevia.student.spike.ui.card.LearnCardView
import com.ixdevia.student.spike.ui.card.MathText
import com.ixdevia.student.spike.ui.clean.CleanCta
import com.ixdevia.student.spike.ui.clean.CleanField
import com.ixdevia.student.spike.ui.clean.CleanTitle
import com.ixdevia.student.spike.ui.clean.GreyLine
import com.ixdevia.student.spike.ui.clean.SendButton
import com.ixdevia.student.spike.ui.icons.AskIcons
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.motion.LocalReducedMotion
import com.ixdevia.student.spike.ui.theme.Bl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Prefix put before a line ref when a citation is handed to onCite, as in bookAnswer and
 * onCiteClick.
 */
const val BOOK_CHAPTER_PREFIX = "book:"

/**
 * Passed to AskThreadRules.openFrom to decide how many answers stay unfolded; answers before the
 * returned index are drawn folded unless the user expands them.
 */
const val OPEN_ANSWERS = 3

private const val SHORT_DP = 420f

/**
 * Value held in the view state while the chat is shown; newAlap writes the same literal "chat"
 * directly.
 */
private const val VIEW_CHAT = "chat"

private const val VIEW_HISTORY = "history"

/**
 * The sheet has three areas: header row, body (history list or chat) and composer. Most state is
 * keyed on the thread id tid, so switching threads resets scroll tracking, fold state and the set
 * of turns already reported through onReveal.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BookAskEntry(
    chapterId: String?,
    anchor: String?,
    topicId: String?,
    onCite: (String, String) -> Unit,
    onClose: () -> Unit,
    exclude: Set<String>,
    onNavigate: ((Route) -> Unit)?,
    onWellbeing: (() -> Unit)? = null,
    questionKey: String? = null,
    originBook: String? = null,
    threadId: String? = null,
    focusComposer: Boolean = false,
    openHistory: Boolean = false,
    revealed: Set<String> = emptySet(),
    onReveal: (String) -> Unit = {},
    onThread: (String) -> Unit = {},
    video: VideoAsk? = null,
) {
    val colors = Bl.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One repository per context; its snapshot flow supplies papers and profile.
    val repo = remember(context) { LearningGraph.repository(context) }
    val snapshot by repo.snapshot.collectAsState()
    val papers = snapshot?.papers.orEmpty()
    // One key per loaded paper, built from its release and index ids. Used as a remember and
    // effect key so the engine and everything derived from papers rebuild only when the set of
    // loaded papers changes.
    val paperKeys = papers.map { it.paper.releaseId + "@" + it.index.indexId }
    // A fresh engine is taken from the repository each time paperKeys changes.
    val engine = remember(paperKeys) { repo.engine() }
    val myBooks = snapshot?.profile?.myBooks.orEmpty()
    // With no profile loaded yet, cards are built in bilingual mode.
    val bilingual = snapshot?.profile?.bilingual ?: true
    val reducedMotion = LocalReducedMotion.current
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val clipboard = LocalClipboardManager.current
    val density = LocalDensity.current
    // Wrapped with rememberUpdatedState so lambdas and coroutines that outlive one composition
    // still call the newest onCite and onReveal.
    val cite = rememberUpdatedState(onCite)
    val reveal = rememberUpdatedState(onReveal)

    // Runs once when the sheet enters composition; ready and threads below come from the same
    // store.
    LaunchedEffect(Unit) { AskThreads.attach(context) }
    val ready by AskThreads.ready.collectAsState()
    val threads by AskThreads.threads.collectAsState()
    // The key this host would give a new thread; rebuilt only when one of its four inputs changes.
    val hostKey = remember(anchor, topicId, questionKey, originBook) {
        AskThreadKey.of(anchor, topicId, questionKey, originBook)
    }
    // Saveable, so the shown thread survives recreation. It starts as threadId and is later
    // replaced by the fallback effect, history taps or newAlap.
    val shownId = rememberSaveable { mutableStateOf(threadId) }
    // Once the store is ready, fall back to the asked-for thread or a fresh one for this host.
    LaunchedEffect(ready, threadId) {
        if (!ready) return@LaunchedEffect
        // A shown id that still resolves to a thread is kept; only a missing or null one is
        // replaced.
        if (AskThreads.thread(shownId.value) == null) {
            shownId.value =
                (threadId?.let { AskThreads.thread(it) } ?: AskThreads.open(hostKey, topicId, originBook)).id
        }
    }
    // Null until the threads list holds the shown id, which the body renders as the loading line.
    val t = threads.firstOrNull { it.id == shownId.value }
    val key = t?.key ?: hostKey
    // The host video goes only to a thread keyed on this host; a thread opened from history with
    // another key gets no video.
    val host = AskHost(exclude, revealed, if (key == hostKey) video else null)
    val tid = t?.id
    // Tells the caller which thread is shown each time the id changes, including the first
    // resolve.
    LaunchedEffect(tid) {
        if (tid != null) onThread(tid)
    }
    // Marks the thread as on screen and seen. On dispose it clears the marker only if it still
    // names this thread, so a value set by another screen since then is left alone.
    DisposableEffect(tid) {
        AskThreads.onScreen.value = tid
        AskThreads.seen(tid)
        onDispose {
            if (AskThreads.onScreen.value == tid) AskThreads.onScreen.value = null
        }
    }
    // Saveable view switch between chat and history; openHistory only chooses the first value.
    val view = rememberSaveable { mutableStateOf(if (openHistory) VIEW_HISTORY else VIEW_CHAT) }
    val confirmNew = rememberSaveable { mutableStateOf(false) }
    val quoteOpen = remember { mutableStateOf(false) }
    val refusal = remember { mutableStateOf<String?>(null) }
    val micNote = remember { mutableStateOf<String?>(null) }
    val copied = remember { mutableStateOf(false) }
    // Index of the turn whose report sheet is open; null when none is open.
    var reportFor by remember { mutableStateOf<Int?>(null) }
    var reported by remember { mutableStateOf<String?>(null) }
    val features by AskCapability.featuresFlow.collectAsState()
    val insights = AskInsightsGate.on(features)
    val scenes by AskCapability.scenesFlow.collectAsState()
    LaunchedEffect(Unit) {
        if (!AskAiGraph.isInstrumented()) {
            AskServer.check(30000L)
        }
    }
    // Height of the chat box in pixels, measured on layout and passed down as each card's minimum
    // height.
    val chatHeight = remember { mutableIntStateOf(0) }
    var fieldFocused by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    // Line refs of a Line-keyed thread, parsed from their stored strings; strings that do not
    // parse are dropped and other key kinds give an empty list.
    val selection = remember(key.id) {
        (key as? AskThreadKey.Line)?.refs?.mapNotNull { LineRef.parse(it) }.orEmpty()
    }
    // Only Question keys carry a freshKey; every other key gives null.
    val freshKey = (key as? AskThreadKey.Question)?.freshKey
    // Lines the thread is about, looked up only when there is no selection. For example a Line key
    // with two refs gives an empty list here.
    val about = remember(paperKeys, freshKey) {
        if (selection.isEmpty()) BookAskLogic.aboutLines(papers, freshKey) else emptyList()
    }
    val online by AskCapability.online.collectAsState()
    val offline by AskCapability.offline.collectAsState()
    val availability = AskAvailabilityRules.of(AskAiGraph.online(online), offline)
    val policyCap by AskCapability.policyFlow.collectAsState()
    val policy = AskAiGraph.policy(policyCap)
    // Recomputed when papers, policy or selection change; when true, the composer is hidden
    // through canAsk and an empty thread shows the book-off line.
    val selectionOff = remember(paperKeys, policy, selection) {
        BookAskAi.selectionOff(papers, policy, selection)
    }
    var mcq by remember { mutableStateOf<AskMcq?>(null) }
    // The mcq is built on Dispatchers.Default so the lookup stays off the main thread; with no
    // papers it is cleared to null without a lookup.
    LaunchedEffect(paperKeys, key.id, myBooks) {
        mcq = if (papers.isEmpty()) {
            null
        } else {
            withContext(Dispatchers.Default) { askMcqFromSelection(papers, selection, about, engine, myBooks) }
        }
    }
    // The pinned quote and the drawing subject share keys; the topic id falls back to the thread's
    // own topic when the host gave none.
    val quote = remember(paperKeys, key.id, about) { quoteOf(papers, key, about, topicId ?: t?.topicId) }
    val drawSubject = remember(paperKeys, key.id, about) {
        drawSubjectOf(papers, key, about, topicId ?: t?.topicId)
    }
    val canDraw = AskDrawRules.canDraw(AskAiGraph.scenes(scenes), drawSubject)
    val chat = rememberScrollState()
    val tops = remember(tid) { mutableStateMapOf<Int, Int>() }
    // True while the view should stay with the newest answer; a hand scroll up sets it false.
    var following by remember(tid) { mutableStateOf(true) }
    var unseen by remember(tid) { mutableStateOf(false) }
    // Index of the turn to scroll to, or -1 for none. It starts on the last turn of a thread that
    // has turns, and on -1 for an empty one.
    val landOn = remember(tid) {
        mutableIntStateOf(t?.turns?.takeIf { it.isNotEmpty() }?.lastIndex ?: -1)
    }
    // Turns the user unfolded by finishing or tapping them; keyed on tid so fold state does not
    // carry across threads.
    val expanded = remember(tid) { mutableStateMapOf<Int, Boolean>() }
    val configuration = LocalConfiguration.current
    // Height in dp divided by the font scale, with scales below 1 counted as 1. For example 800dp
    // at scale 2 gives 400, which is under 420 and so short; 800dp at scale 0.85 stays 800 and is
    // not short.
    val shortScreen = configuration.screenHeightDp / configuration.fontScale.coerceAtLeast(1f) < SHORT_DP
    // Maps a turn index to its question bubble's height plus gap; used to scroll past the bubble
    // on short screens.
    val bubbles = remember(tid) { mutableStateMapOf<Int, Int>() }
    // Pixel sizes from dp: gap is the space left above a landed turn, near is how close to the end
    // counts as at the bottom.
    val gap = with(density) { 8.dp.roundToPx() }
    val near = with(density) { 24.dp.roundToPx() }
    var autoScroll by remember { mutableStateOf(false) }
    // True when the landing target is still Pending; then the bubble is not skipped, so the
    // question stays visible while waiting.
    val landedWaiting = t?.turns?.getOrNull(landOn.intValue)?.st == TurnState.Pending
    // Lands the chosen turn at the top; on a short screen past its question bubble, unless still waiting.
    LaunchedEffect(landOn.intValue, tops[landOn.intValue], chat.maxValue, shortScreen, landedWaiting) {
        // No recorded top yet means the turn is not laid out or landOn is -1; the effect re-runs
        // when tops fills in because tops[landOn] is a key.
        val top = tops[landOn.intValue] ?: return@LaunchedEffect
        // Example on a short screen: top 1200, bubble entry 96 (an 88px bubble plus an 8px gap)
        // and gap 8 give a target of 1288; on a tall screen the same turn lands at 1192. Targets
        // below 0 are clamped.
        val bubble = if (shortScreen && !landedWaiting) bubbles[landOn.intValue] ?: 0 else 0
        autoScroll = true
        // The finally block resets autoScroll even when a newer key cancels the animation partway.
        try {
            chat.animateScrollTo((top + bubble - gap).coerceAtLeast(0))
        } finally {
            autoScroll = false
        }
        // After landing the view follows again and the new-answer pill is hidden.
        following = true
        unseen = false
    }
    // A hand scroll up stops following; coming back near the end follows again.
    LaunchedEffect(chat, tid) {
        // Tracks the last position seen so each new value can be compared against it.
        var last = chat.value
        snapshotFlow { chat.value }.collect { now ->
            if (!autoScroll) {
                // Any upward move by the user stops following and drops the landing target, so
                // later layout changes do not pull the view back.
                if (now < last) {
                    following = false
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
        if (lastState != TurnState.Pending && !following) {
            unseen = true
        }
    }
    // Field text and selection are saveable through TextFieldValue.Saver.
    val field = rememberSaveable(stateSaver = TextFieldValue.Saver) { mutableStateOf(TextFieldValue("")) }
    // Id of the thread whose draft is already in the field. Being saveable, it stops recreation
    // from reloading the draft over the user's edits.
    var fieldFor by rememberSaveable { mutableStateOf<String?>(null) }
    // Loads the thread's draft into the field once per thread.
    LaunchedEffect(tid) {
        // Without a resolved thread there is nothing to load; the effect runs again when tid
        // changes.
        val thread = t ?: return@LaunchedEffect
        if (fieldFor == thread.id) return@LaunchedEffect
        // An empty draft on an empty Question thread gets a fixed starter prompt; any other empty
        // draft stays empty.
        val draft = thread.draft.ifEmpty {
            if (thread.turns.isEmpty() && thread.key is AskThreadKey.Question) {
                "\u098f\u0987 \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8\u099f\u09be \u0986\u09b0\u0993 \u09ac\u09c1\u099d\u09bf\u09df\u09c7 \u09ac\u09b2\u09cb"
            } else {
                ""
            }
        }
        // With focusComposer on a dictated thread the whole draft is selected so typing replaces
        // it; otherwise the cursor goes to the end.
        field.value = TextFieldValue(
            draft,
            if (focusComposer && thread.dictated) TextRange(0, draft.length) else TextRange(draft.length),
        )
        fieldFor = thread.id
        // Focus is requested only when the host asked for it. The short delay gives the field time
        // to attach its requester, and runCatching absorbs the failure if it is still not
        // attached.
        if (!focusComposer) return@LaunchedEffect
        delay(150)
        runCatching { focus.requestFocus() }
    }
    // Indices of turns already passed to onReveal in this thread. HashSet.add returns false for a
    // repeat, so each qualifying turn is reported once per thread view even though the effect runs
    // on every turn list change.
    val told = remember(tid) { HashSet<Int>() }
    LaunchedEffect(t?.turns) {
        t?.turns?.forEachIndexed { i, turn ->
            val local = turn.local
            val item = local?.item
            // Only a right Attempt on an item that was not already solved is reported.
            if (local != null && local.kind == LocalKind.Attempt && local.right && !local.already &&
                item != null && told.add(i)
            ) {
                reveal.value(item)
            }
        }
    }
    // The item of the last reply when that reply was Withheld outside practice; null otherwise, so
    // answerChip is cleared too.
    val withheldItem = t?.turns?.lastOrNull()?.reply
        ?.takeIf { it.kind == ReplyKind.Withheld && !it.practice }
        ?.guardItem
    var answerChip by remember { mutableStateOf<String?>(null) }
    // The answer hint is worked out on Dispatchers.Default and feeds into the chip list as
    // answerChip.
    LaunchedEffect(withheldItem, paperKeys, myBooks) {
        answerChip = withheldItem?.let { item ->
            withContext(Dispatchers.Default) { answerHint(engine, item, myBooks) }
        }
    }
    // Partial and final voice results go to onMicResult with the thread id as the draft id.
    val mic = rememberVoiceInput { text, done -> onMicResult(tid, scope, field, focus, text, done) }
    LaunchedEffect(mic.state) {
        // A failed mic state is turned into a note under the composer; other states leave micNote
        // unchanged.
        val failed = mic.state as? VoiceState.Failed
        if (failed != null) {
            micNote.value = VoiceLogic.message(failed.problem)
        }
    }
    // Copy feedback clears itself two seconds after onCopyClick sets it.
    LaunchedEffect(copied.value) {
        if (copied.value) {
            delay(2000L)
            copied.value = false
        }
    }
    // The report thank-you clears four seconds after it is set.
    LaunchedEffect(reported) {
        if (reported != null) {
            delay(4000L)
            reported = null
        }
    }
    val reportShown = LocalAskResultsShown.current
    // True once any turn has an answered reply or a Check local turn; reported upward through
    // LocalAskResultsShown.
    val showingCards = t?.turns?.any { it.reply?.answered == true || it.local?.kind == LocalKind.Check } == true
    LaunchedEffect(showingCards) { reportShown(showingCards) }
    // Unwraps the context to the app activity, so navigation can still work when the host passed
    // no onNavigate.
    val activity = remember(context) { appActivity(context) }
    // The host's callback wins. Otherwise the activity's navigator is used if it has one, and it
    // is read again on each call before pushing.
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
    // capped and busy come from AskThreadRules and are false when there is no thread.
    val capped = t != null && AskThreadRules.capped(t)
    val busy = t != null && AskThreadRules.busy(t)
    // Asking needs the AI on, loaded papers, a selection that may be sent, and a snapshot.
    val canAsk = availability == AskAvailability.On && papers.isNotEmpty() && !selectionOff && snapshot != null
    // An open keyboard or a short screen both count as compact: tighter padding and chips inside
    // the chat.
    val compact = imeVisible || shortScreen
    // Chips only show on an open thread with an empty field, no pending new-thread confirm and no
    // active mic, so they never cover typing or listening.
    val chips = if (canAsk && t != null && !capped && !confirmNew.value && field.value.text.isBlank() &&
        !mic.listening
    ) {
        AskThreadRules.chips(t, AskThreadRules.starters(t, mcq != null), answerChip, canDraw)
    } else {
        emptyList()
    }
    // The report sheet clears reportFor on both send and dismiss; only a sent report stores the
    // thank-you note.
    if (reportFor != null) {
        AnswerReport(t, reportFor) { note ->
            reportFor = null
            if (note != null) reported = note
        }
    }
    // The sheet takes 88% of the height unless compact, where it fills the height.
    Column(
        Modifier.fillMaxWidth()
            .fillMaxHeight(if (!imeVisible && !compact) 0.88f else 1f)
            .testTag("ask-root"),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(start = if (view.value == VIEW_HISTORY) 4.dp else 18.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The history view has a back arrow in place of the chat actions, and tighter start
            // padding.
            if (view.value == VIEW_HISTORY) {
                BlIconButton(
                    BlIcons.arrowLeft,
                    "\u09ab\u09bf\u09b0\u09c7 \u09af\u09be\u0993",
                    { view.value = VIEW_CHAT },
                    Modifier.testTag("ask-history-back"),
                )
                CleanTitle("\u0986\u0997\u09c7\u09b0 \u0986\u09b2\u09be\u09aa", Modifier.weight(1f), "ask-title")
            } else {
                CleanTitle("\u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u0995\u09b0\u09cb", Modifier.weight(1f), "ask-title")
                // History and new-thread actions appear once asking is possible or the thread
                // already has turns.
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
                            // A capped thread is replaced at once; otherwise the composer shows
                            // NewThreadConfirm first. The button is enabled only when asking is
                            // possible and the thread has turns.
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
            FeedbackMenu(FeedbackContext("ask", "AI \u09b8\u09b9\u09be\u09df\u09a4\u09be", originBook, chapterId))
            BlIconButton(BlIcons.x, "\u09ac\u09a8\u09cd\u09a7 \u0995\u09b0\u09cb", onClose, Modifier.testTag("ask-close"))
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
                // The rows and the now time are recomputed only when threads or papers change, so
                // the shown ages do not tick while the list stays open.
                val rows = remember(threads, paperKeys) { historyRows(threads, papers, AskThreads.now()) }
                // Picking a row shows that thread in chat and clears any pending confirm and
                // refusal note.
                ThreadHistoryList(rows) { id ->
                    shownId.value = id
                    view.value = VIEW_CHAT
                    confirmNew.value = false
                    refusal.value = null
                }
            }
        } else {
            // The quote is pinned only when it resolved and papers are loaded. Its second argument
            // is true once there are turns, the field has focus or the screen is short.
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
            // The box's measured height becomes chatHeight, which each turn card gets as its
            // minimum height.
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
                    // Header shown whenever the AI is on and papers exist, above whatever branch
                    // the when below picks.
                    if (availability == AskAvailability.On && papers.isNotEmpty()) {
                        GreyLine(
                            "\u09ac\u0987\u09df\u09c7\u09b0 \u09b2\u09be\u0987\u09a8 \u09aa\u09dc\u09c7 AI \u0989\u09a4\u09cd\u09a4\u09b0 \u00b7 \u099b\u09be\u09aa\u09be \u09b2\u09c7\u0996\u09be \u09a8\u09df",
                            icon = BlIcons.bookOpen,
                            testTag = "ask-book-header",
                        )
                    }
                    when {
                        // Branch order matters. Loading comes first, then no papers, then AI-off
                        // and book-off lines for an empty thread, then the intro; the turn list is
                        // drawn only when none of these match.
                        snapshot == null || (t == null && papers.isNotEmpty()) -> {
                            GreyLine(
                                "\u09ac\u0987\u09df\u09c7\u09b0 \u09b2\u09be\u0987\u09a8 \u09b8\u09be\u099c\u09be\u099a\u09cd\u099b\u09bf\u2026",
                                testTag = "ask-loading",
                            )
                        }
                        papers.isEmpty() -> {
                            GreyLine(
                                "\u098f\u0996\u09a8\u09cb \u0995\u09cb\u09a8\u09cb \u09ac\u0987 \u09a8\u09be\u09ae\u09be\u09a8\u09cb \u09b9\u09df\u09a8\u09bf",
                                icon = BlIcons.bookOpen,
                                testTag = "ask-no-paper",
                            )
                            // The book-tab button shows only when some navigation is available,
                            // and it closes the sheet after navigating.
                            if (navigate != null) {
                                CleanCta(
                                    "\u09ac\u0987 \u099f\u09cd\u09af\u09be\u09ac\u09c7 \u09af\u09be\u0993",
                                    {
                                        navigate(Route.Tab(MainTab.Book))
                                        onClose()
                                    },
                                    Modifier.fillMaxWidth(),
                                    testTag = "ask-book-tab",
                                )
                            }
                        }
                        turns.isEmpty() && availability != AskAvailability.On -> {
                            GreyLine(
                                AskAvailabilityRules.line(availability) ?: "",
                                icon = if (availability == AskAvailability.Offline) BlIcons.wifiOff else BlIcons.sparkles,
                                testTag = "ask-ai-off",
                            )
                        }
                        turns.isEmpty() && selectionOff -> {
                            GreyLine(
                                "\u098f\u0987 \u09ac\u0987\u09df\u09c7\u09b0 \u09b2\u09c7\u0996\u09be AI-\u09a4\u09c7 \u09aa\u09be\u09a0\u09be\u09a8\u09cb \u09ac\u09a8\u09cd\u09a7 \u0986\u099b\u09c7",
                                icon = BlIcons.sparkles,
                                testTag = "ask-book-off",
                            )
                        }
                        // Intro text depends on the key: a topic thread, a line thread with an
                        // mcq, or another line thread. Starter taps are sent as chip questions.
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
                            // Each turn's column reports its top so landing can scroll to it.
                            turns.forEachIndexed { i, turn ->
                                Column(
                                    Modifier.fillMaxWidth()
                                        .onGloballyPositioned { tops[i] = it.positionInParent().y.toInt() },
                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    // The bubble entry is its height plus gap, so a short-screen
                                    // landing skips the question and its spacing in one step.
                                    Box(Modifier.onGloballyPositioned { bubbles[i] = it.size.height + gap }) {
                                        Bubble(turn.q, turn.via == Via.Voice, "ask-bubble-$i", turn.via == Via.Faq)
                                    }
                                    val isLast = i == turns.lastIndex
                                    // A turn is folded only while it is older than openFrom and
                                    // the user has not expanded it.
                                    val collapsed = i < openFrom && expanded[i] != true
                                    val minHeight = with(density) { chatHeight.intValue.toDp() }
                                    // isLast is passed as canRetry, so only the newest turn offers
                                    // retry.
                                    TurnView(
                                        t,
                                        i,
                                        isLast,
                                        papers,
                                        engine,
                                        myBooks,
                                        bilingual,
                                        reducedMotion,
                                        onWellbeing,
                                        { ref -> onCiteClick(t, i, cite, ref) },
                                        { onRetryClick(t, host, i, landOn) },
                                        { AskThreads.stop(t.id) },
                                        { text -> onCopyClick(clipboard, t, i, copied, text) },
                                        { item -> onItemOpen(scope, t, i, repo, engine, reveal, item) },
                                        collapsed,
                                        { onTypeDone(expanded, i, landOn) },
                                        if (insights) { { reportFor = i } } else null,
                                        minHeight,
                                        onCardOpen = { landOn.intValue = -1 },
                                    )
                                }
                            }
                        }
                    }
                    // Once a thread has turns, the AI-off line goes after them instead of in place
                    // of the intro.
                    if (turns.isNotEmpty() && availability != AskAvailability.On) {
                        GreyLine(
                            AskAvailabilityRules.line(availability) ?: "",
                            icon = if (availability == AskAvailability.Offline) BlIcons.wifiOff else BlIcons.sparkles,
                            testTag = "ask-ai-off",
                        )
                    }
                    if (compact && chips.isNotEmpty()) {
                        ChipDock(chips) { text ->
                            chip(
                                withheldItem, scope, engine, myBooks, repo, reveal, cite, t, host, keyboard,
                                focusManager, field, refusal, micNote, quoteOpen, landOn, text,
                            )
                        }
                    }
                }
                // The pill shows only after an answer finished while the user was scrolled up;
                // tapping it lands on the last turn.
                if (unseen && !following && turns.isNotEmpty()) {
                    NewAnswerPill(
                        { landOn.intValue = turns.lastIndex },
                        Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp),
                    )
                }
                AnswerAnnouncer(t, "ask-announce")
            }
            // The composer is drawn only when asking is possible and a thread is shown, which is
            // why t is used below without a null check.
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
                    // Cap box first, then the new-thread confirm, then the normal composer. A
                    // capped thread still busy answering keeps the normal composer, so its stop
                    // button stays reachable.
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
                        // A host video adds a context chip above the field.
                        host.video?.let { AskChip(it.chip, null, "ask-video-context") }
                        // Placeholder depends on whether the thread has turns and whether it is
                        // keyed on a topic.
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
                            requester = focus,
                            description = "\u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u09b2\u09c7\u0996\u09cb",
                            testTag = "ask-query",
                            onFocusChange = { fieldFocused = it },
                        ) {
                            // The mic button toggles listening; starting a new session clears any
                            // earlier mic note.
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
                                    testTag = "ask-stop",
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
                        // The dictated note shows only while dictated text is still in the field.
                        val dictated = t.dictated && field.value.text.isNotBlank()
                        // Only one note shows at a time, in this order: refusal, mic problem,
                        // report thanks, copied, dictated, and last the thread's left-note when
                        // AskThreadRules gives one.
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

private fun getDraftText(state: MutableState<String>): String {
    return state.value
}

private fun getTopicText(state: MutableState<String>): String {
    return state.value
}

private fun isBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getReply(state: MutableState<String?>): String? {
    return state.value
}

private fun getNotice(state: MutableState<String?>): String? {
    return state.value
}

private fun isCopied(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setCopied(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSelectedIndex(state: MutableState<Int?>): Int? {
    return state.value
}

private fun getChipText(state: MutableState<String>): String {
    return state.value
}

private fun getTurnCount(state: MutableIntState): Int {
    return state.intValue
}

private fun isMicOn(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setMicOn(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getMcq(state: MutableState<AskMcq>): AskMcq {
    return state.value
}

private fun isExpanded(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun setExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isScrolled(state: MutableState<Boolean>): Boolean {
    return state.value
}

fun setScrolled(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getPendingIndex(state: MutableIntState): Int {
    return state.intValue
}

fun isRevealed(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setRevealed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getInputValue(state: MutableState<TextFieldValue>): TextFieldValue {
    return state.value
}

private fun getErrorText(state: MutableState<String>): String {
    return state.value
}

private fun getHint(state: MutableState<String>): String {
    return state.value
}

private fun setInput(state: MutableState<TextFieldValue>, value: TextFieldValue) {
    state.value = value
}

private fun setReply(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setNotice(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setTurnCount(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setThreadId(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setTab(state: MutableState<String>, value: String) {
    state.value = value
}

/** The app's activity behind [context], through any context wrappers; null elsewhere. */
private fun appActivity(context: Context): AppActivity? {
    var c: Context? = context
    while (c is ContextWrapper) {
        if (c is AppActivity) return c
        c = c.baseContext
    }
    return null
}

/**
 * Sends text on a thread and resets the composer when the store accepts it. The parameters named
 * reply, notice, open and turnCount receive the refusal, micNote, quoteOpen and landOn holders at
 * every call site in this document.
 */
private fun send(thread: AskThread?, host: AskHost, controller: SoftwareKeyboardController?, manager: FocusManager, input: MutableState<TextFieldValue>, reply: MutableState<String?>, notice: MutableState<String?>, open: MutableState<Boolean>, turnCount: MutableIntState, text: String, via: Via?) {
    if (thread != null) {
        // With no explicit via, the thread's dictated flag decides between voice and typed text.
        val via2 = via ?: if (thread.dictated) Via.Voice else Via.Text
        // A null result means the question was accepted.
        val ask = AskThreads.ask(thread.id, text, via2, host)
        if (ask == null) {
            // Hides the keyboard, clears the field, notes, quote and draft, then lands on the new
            // turn.
            controller?.hide()
            manager.clearFocus()
            setInput(input, TextFieldValue(""))
            setReply(reply, null)
            setNotice(notice, null)
            setOpen(open, false)
            AskThreads.setDraft(thread.id, "", false)
            // The size is read from the thread passed into this call, so it is the index the next
            // turn takes; with two turns shown, landing moves to index 2.
            setTurnCount(turnCount, thread.turns.size)
            return
        }
        // A non-empty result is kept in the refusal holder and shown under the composer, and the
        // typed text stays in the field.
        if (ask != "") {
            setReply(reply, ask)
        }
    }
}

/**
 * Handles each field change: cleans the text, clears notes, saves the draft, and sends when
 * AskLogic.enter says so.
 */
private fun edit(draftId: String?, input: MutableState<TextFieldValue>, reply: MutableState<String?>, notice: MutableState<String?>, thread: AskThread?, host: AskHost, controller: SoftwareKeyboardController?, manager: FocusManager, open: MutableState<Boolean>, turnCount: MutableIntState, value: TextFieldValue) {
    // enter() gives back the cleaned text and whether it should be sent now.
    val (entered, sendNow) = AskLogic.enter(value.text)
    // An unchanged text keeps the incoming value with its selection and composition; a cleaned
    // text gets a fresh value with the cursor at its end.
    setInput(input, if (entered == value.text) value else TextFieldValue(entered, TextRange(entered.length)))
    if (getReply(reply) != null) {
        setReply(reply, null)
    }
    // An edit that empties the field keeps any mic note; an edit with text clears it.
    if (value.text.isNotEmpty()) {
        setNotice(notice, null)
    }
    // The draft keeps its dictated mark only when the thread is dictated and the cleaned text is
    // not blank.
    if (draftId != null) {
        if (thread == null || !thread.dictated || entered.isBlank()) {
            AskThreads.setDraft(draftId, entered, false)
        } else {
            AskThreads.setDraft(draftId, entered, true)
        }
    }
    // Sends the cleaned text with no via, so send picks voice or text from the thread.
    if (sendNow) {
        send(thread, host, controller, manager, input, reply, notice, open, turnCount, entered, null)
    }
}

/**
 * Starts a new thread on the same key and resets the chat around it. The parameters named busy and
 * tab receive the confirmNew and view holders from BookAskEntry.
 */
private fun newAlap(thread: AskThread?,
                    key: AskThreadKey,
                    topicId: String?,
                    originBook2: String?,
                    scope: CoroutineScope,
                    threadId: MutableState<String?>,
                    busy: MutableState<Boolean>,
                    open: MutableState<Boolean>,
                    reply: MutableState<String?>,
                    tab: MutableState<String>,
                    requester: FocusRequester) {
    // Only a thread with turns emits the new-thread event; an empty one is replaced silently.
    if (thread != null) {
        val askThread = if (thread.turns.isNotEmpty()) thread else null
        if (askThread != null) {
            AskEvents.signal(askThread, null, "new-thread")
        }
    }
    // Topic and origin book come from the old thread first and from the host only when it has
    // none.
    val topic = thread?.topicId ?: topicId
    val originBook = thread?.originBook ?: originBook2
    setThreadId(threadId, AskThreads.newThread(key, topic, originBook).id)
    setBusy(busy, false)
    setOpen(open, false)
    setReply(reply, null)
    // The literal "chat" is the same value as VIEW_CHAT, so a new thread always opens in chat
    // view.
    setTab(tab, "chat")
    // Focus is asked for after a short delay so the composer exists again; runCatching covers a
    // requester that is still unattached.
    scope.launch {
        delay(150L)
        runCatching { requester.requestFocus() }
    }
}

/**
 * Finds the book line that answers an item, records a reveal event, reports the reveal and cites
 * the line. With no answer line, nothing is recorded or cited.
 */
private fun bookAnswer(scope: CoroutineScope,
                       engine: BookEngine,
                       myBooks: List<MyBook>,
                       repository: LearningRepository,
                       reveal: State<(String) -> Unit>,
                       cite: State<(String, String) -> Unit>,
                       item: String) {
    scope.launch {
        // The line lookup runs on Dispatchers.Default; the rest continues in the caller's scope.
        val line: LineRef? = withContext(Dispatchers.Default) {
            answerLine(engine, item, myBooks)
        }
        val ref = line?.value ?: return@launch
        // A failure while building or recording the event is swallowed, and the reveal and cite
        // still happen.
        runCatching {
            val event: AnswerShownEvent = engine.revealEvent(QKey(item, null), null, "ask",
                repository.clock.now(), repository.clock.zone())
            repository.recordReveal(event)
        }
        reveal.value(item)
        cite.value("book:$ref", ref)
    }
}

/**
 * Routes a chip tap. Despite its name, topicId receives withheldItem at both call sites, so the
 * book-answer chip acts on the withheld item.
 */
private fun chip(topicId: String?,
                 scope: CoroutineScope,
                 engine: BookEngine,
                 myBooks: List<MyBook>,
                 repository: LearningRepository,
                 reveal: State<(String) -> Unit>,
                 cite: State<(String, String) -> Unit>,
                 thread: AskThread?,
                 host: AskHost,
                 controller: SoftwareKeyboardController?,
                 manager: FocusManager,
                 input: MutableState<TextFieldValue>,
                 reply: MutableState<String?>,
                 notice: MutableState<String?>,
                 open: MutableState<Boolean>,
                 turnCount: MutableIntState,
                 text: String) {
    // Both texts go through AskThreadRules.norm before comparing, so the chip matches its fixed
    // label whatever form the tap text takes.
    if (AskThreadRules.norm(text) == AskThreadRules.norm("\u09ac\u0987\u09df\u09c7 \u0989\u09a4\u09cd\u09a4\u09b0 \u09a6\u09c7\u0996\u09cb")) {
        // The book-answer chip does nothing without an item; any other chip text is sent as a chip
        // question.
        if (topicId != null) {
            bookAnswer(scope, engine, myBooks, repository, reveal, cite, topicId)
        }
    } else {
        send(thread, host, controller, manager, input, reply, notice, open, turnCount, text, Via.Chip)
    }
}

/**
 * Puts voice text in the field with all of it selected, so the next typed input replaces it.
 */
private fun onMicResult(draftId: String?,
                        scope: CoroutineScope,
                        input: MutableState<TextFieldValue>,
                        requester: FocusRequester,
                        text: String,
                        isFinal: Boolean) {
    setInput(input, TextFieldValue(text, TextRange(0, text.length)))
    // Only a final result is saved as a dictated draft and brings focus to the field; partial
    // results just update the field.
    if (isFinal) {
        if (draftId != null) {
            AskThreads.setDraft(draftId, text, true)
        }
        scope.launch {
            runCatching { requester.requestFocus() }
        }
    }
}

/**
 * With no thread this does nothing. startNew replaces the thread through newAlap; otherwise a
 * thread with turns turns the confirm flag on (the holder named busy).
 */
private fun onAlapConfirm(thread: AskThread?,
                          startNew: Boolean,
                          key: AskThreadKey,
                          topicId: String?,
                          originBook: String?,
                          scope: CoroutineScope,
                          threadId: MutableState<String?>,
                          busy: MutableState<Boolean>,
                          open: MutableState<Boolean>,
                          reply: MutableState<String?>,
                          tab: MutableState<String>,
                          requester: FocusRequester) {
    if (thread == null) {
        return
    }
    if (startNew) {
        newAlap(thread, key, topicId, originBook, scope, threadId, busy, open, reply, tab, requester)
    } else if (thread.turns.isNotEmpty()) {
        setBusy(busy, true)
    }
}

/**
 * Marks a turn as unfolded and drops the landing target; with landOn at -1 tops has no entry, so
 * the landing effect does not scroll.
 */
private fun onTypeDone(done: SnapshotStateMap<Int, Boolean>,
                       index: Int,
                       turnCount: MutableIntState) {
    done[index] = true
    setTurnCount(turnCount, -1)
}

/**
 * Logs the cite event for the turn, then cites the ref with the book prefix.
 */
private fun onCiteClick(askThread: AskThread,
                        index: Int,
                        cite: State<(String, String) -> Unit>,
                        ref: String) {
    AskEvents.signal(askThread, index, "cite")
    cite.value("book:$ref", ref)
}

private fun onRetryClick(thread: AskThread,
                         host: AskHost,
                         index: Int,
                         turnCount: MutableIntState) {
    // Landing moves back to the retried turn only when the store accepted the retry.
    if (AskThreads.retry(thread.id, host)) {
        setTurnCount(turnCount, index)
    }
}

/**
 * Copies the answer with a fixed attribution line added after a blank line, then shows the copied
 * note, which clears itself after two seconds.
 */
private fun onCopyClick(manager: ClipboardManager,
                        thread: AskThread,
                        index: Int,
                        copied: MutableState<Boolean>,
                        text: String) {
    manager.setText(AnnotatedString(text + "\n\n(Boial AI \u0989\u09a4\u09cd\u09a4\u09b0 \u00b7 \u099b\u09be\u09aa\u09be \u09b2\u09c7\u0996\u09be \u09a8\u09df)"))
    setCopied(copied, true)
    AskEvents.signal(thread, index, "copy")
}

/**
 * Records a reveal event for an item opened from a local turn, then marks the turn revealed, logs
 * it and reports the reveal. A failure while recording is swallowed and the other steps still run.
 */
private fun onItemOpen(scope: CoroutineScope,
                       thread: AskThread,
                       index: Int,
                       repository: LearningRepository,
                       engine: BookEngine,
                       reveal: State<(String) -> Unit>,
                       item: String) {
    scope.launch {
        runCatching {
            val event: AnswerShownEvent = engine.revealEvent(QKey(item, null), null, "ask",
                repository.clock.now(), repository.clock.zone())
            repository.recordReveal(event)
        }
        AskThreads.markRevealed(thread.id, index)
        AskEvents.signal(thread, index, "reveal")
        reveal.value(item)
    }
}

// Shows the answer report sheet for one turn of a thread; does nothing without a thread and turn index.
@Composable
fun AnswerReport(thread: AskThread?, turnI: Int?, onDone: (String?) -> Unit) {
    if (thread == null || turnI == null) return
    // An index past the end gives a null turn, which counts as not a FAQ answer.
    val turn = thread.turns.getOrNull(turnI)
    val isFaq = turn?.reply?.faq == true
    // The thank-you text depends on whether the turn's reply came from a FAQ.
    AnswerReportSheet(
        isFaq = isFaq,
        onSend = { category, note ->
            AskEvents.signal(thread, turnI, "report", category, note)
            onDone(if (isFaq)
                "ধন্যবাদ! শিক্ষক উত্তরটা আবার দেখবেন" else "ধন্যবাদ! আমরা উত্তরটা আবার দেখব")
        },
        onDismiss = { onDone(null) },
    )
}

/**
 * One ask turn: switches on the turn's state and draws the matching thinking line, problem card,
 * local view, answer card or notice.
 */
@Composable
private fun TurnView(
    thread: AskThread,
    turnIndex: Int,
    canRetry: Boolean,
    papers: List<LoadedPaper>,
    engine: BookEngine,
    books: List<MyBook>,
    bilingual: Boolean,
    reduceMotion: Boolean,
    onWellbeing: (() -> Unit)?,
    onCite: (String) -> Unit,
    onRetry: () -> Unit,
    onCancel: () -> Unit,
    onCopy: (String) -> Unit,
    onLocal: (String) -> Unit,
    /** Folded turns show a single line instead of the full answer card. */
    folded: Boolean = false,
    onExpand: () -> Unit = {},
    /** No report link when null. */
    onReport: (() -> Unit)? = null,
    minHeight: Dp = 0.dp,
    /** The drawing is shown separately, so the card gets a drawing key instead of an inline link. */
    drawingSeparate: Boolean = true,
    /** Tap target for the separate drawing link. */
    onDrawing: (() -> Unit)? = null,
    onCardOpen: () -> Unit = {},
) {
    // turnIndex must be a valid index; unlike AnswerReport this reads the list directly.
    val record = thread.turns[turnIndex]
    when (record.st) {
        // A pending turn shows the thinking line with a cancel action that stops the thread.
        TurnState.Pending -> Thinking(onCancel, "ask-thinking-$turnIndex")
        TurnState.Error -> {
            // Policy failures get a quiet line, not a problem card.
            val failure = record.failure ?: AskAiFailure.Provider
            if (failure in AskFailures.POLICY_FAILURES) GreyLine(
                BookAskAi.failureLine(failure),
                testTag = "ask-failed-$turnIndex",
                icon = BlIcons.sparkles
            )
            else {
                // The retry action shows only on the newest turn and only when the problem allows
                // retry; problems flagged offline get the wifi-off icon.
                val problem = AskFailures.problem(failure, record.retryable)
                TurnProblem(
                    title = problem.title,
                    body = problem.body,
                    retryKey = if (canRetry && problem.retry) "\u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09cb" else null,
                    onRetry = onRetry,
                    tag = "ask-failed-$turnIndex",
                    icon = if (problem.offline) BlIcons.wifiOff else null,
                    actionTag = "ask-retry-$turnIndex",
                )
            }
        }

        // A stopped turn offers a retry action on the newest turn only.
        TurnState.Stopped -> TurnProblem(
            title = "\u09a5\u09be\u09ae\u09be\u09a8\u09cb \u09b9\u09df\u09c7\u099b\u09c7",
            body = null,
            retryKey = if (canRetry) "\u0986\u09ac\u09be\u09b0 \u099c\u09bf\u099c\u09cd\u099e\u09c7\u09b8 \u0995\u09b0\u09cb" else null,
            onRetry = onRetry,
            tag = "ask-stopped-$turnIndex",
            actionTag = "ask-retry-$turnIndex",
        )

        // A Local turn with no local record returns early and draws nothing.
        TurnState.Local ->
            LocalView(
                thread,
                turnIndex,
                record.local ?: return,
                papers,
                engine,
                books,
                bilingual,
                reduceMotion,
                onLocal
            )

        TurnState.Ok -> {
            // An Ok turn with no reply also draws nothing.
            val reply = record.reply ?: return
            when (reply.kind) {
                ReplyKind.Answered -> {
                    // The same label is used for the folded row and the full card, so both read
                    // alike.
                    val label = AskThreadRules.label(thread, turnIndex)
                    if (folded) FoldedAnswer(
                        label,
                        reply.answer,
                        "ask-folded-$turnIndex",
                        onExpand,
                        reply.drawing != null
                    )
                    else {
                        // Only a separately shown drawing gets a key on the card.
                        val drawView = thread.id.let { sid ->
                            if (drawingSeparate && reply.drawing != null) "$sid-$turnIndex" else null
                        }
                        // The JSON is rebuilt only when the reply, label, bilingual or reduce-motion
                        // flags, or drawing key change, not on every recomposition.
                        val body = remember(reply, label, bilingual, reduceMotion, drawView) {
                            // If CardJson.ask throws, body is null and no card is drawn; the tags
                            // and actions below still show.
                            runCatching {
                                CardJson.ask(
                                    listOf(
                                        BookAskAi.card(
                                            reply,
                                            label,
                                            drawView
                                        )
                                    ), bilingual = bilingual, reduceMotion = reduceMotion
                                )
                            }.getOrNull()
                        }
                        // Cite taps resolve the card anchor to a line through the reply and are
                        // dropped when none matches; draw taps are logged with their event
                        // details.
                        body?.let { json ->
                            LearnCardView(
                                json = json,
                                onTap = remember(turnIndex, reply, onCite, thread) {
                                    { tap: CardTap ->
                                        when (tap) {
                                            is CardTap.Cite -> BookAskAi.lineOf(
                                                reply,
                                                tap.anchor
                                            )?.let(onCite)
                                            is CardTap.Draw -> AskEvents.drew(
                                                thread,
                                                turnIndex,
                                                tap.ev,
                                                tap.code,
                                                tap.mode
                                            )
                                        }
                                    }
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .testTag("ask-ai-card"),
                                minHeight = minHeight,
                                onFocus = onCardOpen,
                            )
                        }
                        // Asked for a picture but none could be drawn: say so plainly.
                        if (AskDrawRules.noPicture(record.q, reply)) {
                            GreyLine(
                                "\u099b\u09ac\u09bf\u099f\u09be \u09a0\u09bf\u0995\u09ae\u09a4\u09cb \u0986\u0981\u0995\u09be \u0997\u09c7\u09b2 \u09a8\u09be, \u09a4\u09be\u0987 \u09b2\u09c7\u0996\u09be\u09df \u09ac\u09c1\u099d\u09bf\u09df\u09c7 \u09a6\u09bf\u09b2\u09be\u09ae",
                                testTag = "ask-no-picture-$turnIndex",
                                icon = BlIcons.sparkles,
                            )
                        }
                        // The drawing is not shown separately: offer a link to it instead.
                        if (!drawingSeparate && reply.drawing != null && onDrawing != null) DrawingLink(
                            onDrawing, "ask-drawing-link-$turnIndex"
                        )
                        // Answer tags on the left, report and copy actions on the right.
                        Row(
                            Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Column(
                                Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                // A guarded reply shows one of two lock tags, chosen by whether it
                                // is practice.
                                if (reply.guard != null) AnswerTag(
                                    if (reply.practice) "\u0985\u09a8\u09c1\u09b6\u09c0\u09b2\u09a8\u09c7\u09b0 \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u00b7 \u09b6\u09c1\u09a7\u09c1 \u09aa\u09a5 \u09a6\u09c7\u0996\u09be\u099a\u09cd\u099b\u09bf" else "\u0989\u09a4\u09cd\u09a4\u09b0 \u09a2\u09be\u0995\u09be \u00b7 \u09b6\u09c1\u09a7\u09c1 \u09aa\u09a5 \u09a6\u09c7\u0996\u09be\u099a\u09cd\u099b\u09bf",
                                    AskIcons.lock,
                                    "ask-guard-$turnIndex"
                                )
                                if (reply.analogy) AnswerTag(
                                    "\u0989\u09aa\u09ae\u09be \u00b7 \u09ac\u0987\u09df\u09c7 \u09a8\u09c7\u0987",
                                    BlIcons.sparkles,
                                    "ask-analogy-$turnIndex"
                                )
                            }
                            // Brief replies have nothing to report or copy.
                            if (onReport != null && !reply.brief) {
                                ReportLink(onReport, "ask-report-$turnIndex")
                            }
                            if (!reply.brief) {
                                AskIconButton(
                                    BlIcons.copy,
                                    "\u0989\u09a4\u09cd\u09a4\u09b0 \u0995\u09aa\u09bf \u0995\u09b0\u09cb",
                                    remember(onCopy, reply) { { onCopy(reply.answer) } },
                                    tag = "ask-copy-$turnIndex",
                                )
                            }
                        }
                    }
                }

                ReplyKind.NotInBook -> GreyLine(
                    "\u09ac\u0987\u09df\u09c7\u09b0 \u09b2\u09be\u0987\u09a8\u09c7 \u098f\u09b0 \u0989\u09a4\u09cd\u09a4\u09b0 \u09aa\u09be\u0993\u09df\u09be \u0997\u09c7\u09b2 \u09a8\u09be \u00b7 \u0985\u09a8\u09cd\u09af\u09ad\u09be\u09ac\u09c7 \u099c\u09bf\u099c\u09cd\u099e\u09c7\u09b8 \u0995\u09b0\u09cb",
                    testTag = "ask-not-in-book-$turnIndex"
                )
                ReplyKind.Declined -> GreyLine(
                    "\u098f\u0987 \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8\u09c7\u09b0 \u0989\u09a4\u09cd\u09a4\u09b0 \u098f\u0996\u09be\u09a8\u09c7 \u09a6\u09c7\u0993\u09df\u09be \u09af\u09be\u09ac\u09c7 \u09a8\u09be \u00b7 \u09ac\u0987\u09df\u09c7\u09b0 \u09ac\u09bf\u09b7\u09df\u09c7 \u099c\u09bf\u099c\u09cd\u099e\u09c7\u09b8 \u0995\u09b0\u09cb",
                    testTag = "ask-declined-$turnIndex"
                )
                // Urgent distress gets the full wellbeing card; otherwise a quiet care card.
                ReplyKind.Wellbeing -> {
                    // An urgent wellbeing reply gets the full card with the host's callback;
                    // otherwise the care card shows the reply, or a fixed text when the reply is
                    // blank.
                    if (reply.urgent) AiWellbeingCard(onWellbeing, urgent = true) else CareCard(
                        reply.answer.ifBlank { "\u098f\u0995\u099f\u09c1 \u09a5\u09be\u09ae\u09cb, \u098f\u0995\u099f\u09c1 \u09ac\u09bf\u09b0\u09a4\u09bf \u09a8\u09be\u0993\u0964 \u09af\u09be\u0995\u09c7 \u09ad\u09b0\u09b8\u09be \u0995\u09b0\u09cb, \u09a4\u09be\u09b0 \u09b8\u09be\u09a5\u09c7 \u0995\u09a5\u09be \u09ac\u09b2\u09cb\u0964 \u09ab\u09bf\u09b0\u09c7 \u098f\u09b2\u09c7 \u098f\u0995\u09a6\u09ae \u099b\u09cb\u099f \u098f\u0995\u099f\u09be \u0985\u0982\u09b6 \u09a6\u09bf\u09df\u09c7 \u0986\u09ac\u09be\u09b0 \u09b6\u09c1\u09b0\u09c1 \u0995\u09b0\u09ac\u0964" }, "ask-care-$turnIndex"
                    )
                }

                ReplyKind.Withheld -> GreyLine(
                    "\u098f\u099f\u09be \u09ac\u0987\u09df\u09c7 \u09a2\u09be\u0995\u09be \u0989\u09a4\u09cd\u09a4\u09b0\u09c7\u09b0 \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8 \u00b7 \u0986\u0997\u09c7 \u09a8\u09bf\u099c\u09c7 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09cb",
                    testTag = "ask-withheld-$turnIndex",
                    icon = AskIcons.lock
                )

                ReplyKind.BookOff -> GreyLine(
                    "\u098f\u0987 \u09ac\u0987\u09df\u09c7\u09b0 \u09b2\u09c7\u0996\u09be AI-\u09a4\u09c7 \u09aa\u09be\u09a0\u09be\u09a8\u09cb \u09ac\u09a8\u09cd\u09a7 \u0986\u099b\u09c7",
                    testTag = "ask-book-off-$turnIndex"
                )
                ReplyKind.SelectFirst -> GreyLine(
                    "\u098f\u0987 \u09ac\u0987\u09df\u09c7 AI \u09b6\u09c1\u09a7\u09c1 \u09ac\u09be\u099b\u09be\u0987 \u0995\u09b0\u09be \u09b2\u09be\u0987\u09a8 \u09aa\u09dc\u09c7 \u00b7 \u09b2\u09be\u0987\u09a8 \u09ac\u09c7\u099b\u09c7 \u09a8\u09bf\u09df\u09c7 \u099c\u09bf\u099c\u09cd\u099e\u09c7\u09b8 \u0995\u09b0\u09cb",
                    testTag = "ask-select-first-$turnIndex"
                )
            }
        }
    }
}

/**
 * Passes the reply's answer text to the given function.
 */
private fun turnViewReply(function: (String) -> Unit, reply: StoredReply) {
    function(reply.answer)
}

@Composable
private fun LocalView(
    thread: AskThread, i: Int, turn: LocalTurn,
    papers: List<LoadedPaper>, engine: BookEngine, myBooks: List<MyBook>,
    bilingual: Boolean, reduceMotion: Boolean, onPromptTap: (String) -> Unit,
) {
    // Prefix for this turn's test tags; the working card adds its own suffix.
    val persona = "ask-local-$i"
    when (turn.kind) {
        // The prompt card has no verdict and no solution; it only asks for an attempt.
        LocalKind.Prompt -> LocalVerdictCard(
            label = "বইয়ের উত্তরের সাথে মিলিয়ে দেখা",
            text = "ঠিক আছে, তোমার উত্তরটা লিখে পাঠাও: অপশনের অক্ষর (যেমন ‘গ’) বা যে মান এসেছে। আমি মিলিয়ে দেখব, উত্তর বলে দেব না।",
            verdict = null, already = false,
            tapKey = thread.id + "-" + i,
            persona = persona,
            icon = BlIcons.pencil,
        )
        LocalKind.Attempt -> {
            // Option letters carry no quote of their own: look the mcq up again
            // so a letter can be turned into the option text it stands for.
            val askItem = turn.item
            // Keyed on papers.size and myBooks, so the lookup reruns when papers load or the owned books
            // changes. A throwing lookup becomes null, and then every letter cites as "".
            val mcq = remember(askItem, papers.size, myBooks) {
                if (askItem == null) null else runCatching { engine.askMcq(askItem, myBooks) }.getOrNull()
            }
            // Turns an option letter into up to 120 characters of that option's text. An unknown
            // letter, a missing mcq or lines that resolve to nothing give an empty string.
            val citeOption: (String?) -> String = remember(mcq, papers) {
                { letter ->
                    mcq?.options?.firstOrNull { it.label == letter }?.let { quoteText(papers, it.lines, 120) } ?: ""
                }
            }
            // ∴-solution quotes, truncated so a dense word problem stays one card
            //  — computed only on a right verdict while the turn was not already solved.
            val solution = remember(mcq, turn.right) {
                if (!turn.right || turn.already) null
                else mcq?.solution?.takeIf(List<LineRef>::isNotEmpty)?.let { quoteText(papers, it, 600) }?.takeIf(String::isNotBlank)
            }
            // The fourth argument is true only for a right attempt that was not already solved,
            // matching the condition used for the solution.
            LocalVerdictCard(
                "বইয়ের উত্তরের সাথে মিলিয়ে দেখা", AskAttempt.text(turn, citeOption), turn.right, turn.right && !turn.already,
                thread.id + "-" + i, persona, solution,
                revealedBody = if (turn.revealed) AskAttempt.revealedText(turn, citeOption) else null,
                onReveal = if (AskAttempt.offersReveal(turn) && !turn.revealed && turn.item != null) ({ onPromptTap(turn.item) }) else null,
            )
        }
        LocalKind.Check -> {
            // Check verdicts map "right" to true, "help" to null and every other result to false.
            LocalVerdictCard(
                "AI-এর প্রশ্নের উত্তর মিলিয়ে দেখা", AskAttempt.checkText(turn),
                when (turn.result) { "right" -> true; "help" -> null; else -> false },
                turn.right, thread.id + "-" + i, persona,
            )
            // The AI's own walkthrough renders in a separate "AI উত্তর" card,
            //  never in the cited solution block above.
            turn.working?.takeIf { turn.right || turn.final }?.let { stored ->
                // On the final card, append a coach note to the stored text.
                val workingFull = if (turn.final) stored + "\n\nপরের বার নিজে চেষ্টা করো; আটকালে জিজ্ঞেস করো।" else stored
                // Keyed on bilingual and reduceMotion as well as the text, so the card rebuilds when
                // either mode flips. If building the card throws, the working card is simply not
                // shown.
                remember(workingFull, bilingual, reduceMotion) { runCatching { CardJson.ask(listOf(CardAsk("AI উত্তর", "AI উত্তর", AskAiText.blocks(workingFull), null, "ai")), bilingual, reduceMotion) }.getOrNull() }?.let {
                    LearnCardView(it, { }, Modifier.fillMaxWidth().testTag(persona + "-working"))
                }
            }
        }
    }
}

@Composable
private fun ReportLink(onClick: () -> Unit, tag: String) {
    // The row merges its icon and caption into one button for accessibility and keeps a 44dp
    // minimum tap height.
    val cs = Bl.colors
    // Quiet icon + caption on a 44dp-tall tap target.
    Row(
        modifier = Modifier.heightIn(min = 44.dp).clip(RoundedCornerShape(12.dp))
            .clickable(role = Role.Button, onClick = onClick).padding(horizontal = 8.dp)
            .semantics(mergeDescendants = true) {}.testTag(tag),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(BlIcons.flag, null, Modifier.size(16.dp), tint = cs.textSub)
        Text("ভুল মনে হচ্ছে?", color = cs.textSub, style = Bl.type.small, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * A folded answer row: its label, a three-line plain preview of the answer
 * (TeX passed through [MathText]), and a "পুরোটা ›" link — or the sparkle
 * line "আঁকা ছবি আছে · পুরোটা দেখো ›" once a drawing exists for it.
 */
@Composable
private fun FoldedAnswer(
    label: String,
    through: String,
    tag: String,
    onToggle: () -> Unit,
    drawn: Boolean = false,
) {
    val colors = Bl.colors
    // The preview is rebuilt only when the answer text changes.
    val shown = remember(through) {
        // TeX that fails to render is kept as its source
        AskThreadRules.plainAnswer(through) { latex ->
            runCatching { MathText.display(latex).text }.getOrDefault(latex)
        }
    }
    // The whole card is one button that calls onToggle, with at least 44dp of height.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.card, RoundedCornerShape(16.dp))
            .border(1.dp, colors.cardBorder, RoundedCornerShape(16.dp))
            .clickable(role = Role.Button, onClickLabel = "পুরোটা ›", onClick = onToggle)
            .heightIn(min = 44.dp)
            .padding(14.dp)
            .testTag(tag),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(text = label, color = colors.textSub, style = Bl.type.small, fontWeight = FontWeight.Bold)
        Text(
            text = shown, color = colors.textMain, style = Bl.type.body,
            maxLines = 3, overflow = TextOverflow.Ellipsis,
        )
        // With a drawing, the link line uses the sky color and its own test tag; otherwise it is
        // the plain open link.
        if (drawn) {
            Text(
                text = "AI-এর আঁকা ছবি আছে · পুরোটা দেখো ›",
                color = colors.skyInk, style = Bl.type.small, fontWeight = FontWeight.Bold,
                modifier = Modifier.testTag("$tag-drawn"),
            )
        } else {
            Text(
                text = "পুরোটা ›",
                color = colors.emeraldInk, style = Bl.type.small, fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * The quiet "আঁকা ছবি আছে · পুরোটা দেখো ›" affordance. Tapping it runs
 * [onClick].
 */
@Composable
fun DrawingLink(onClick: () -> Unit, tag: String) {
    // The icon carries no content description, so screen readers read the merged row through its
    // caption.
    val colors = Bl.colors
    Row(
        modifier = Modifier
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 4.dp)
            .semantics(mergeDescendants = true) {}
            .testTag(tag),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(imageVector = BlIcons.sparkles, contentDescription = null,
            tint = colors.skyInk, modifier = Modifier.size(16.dp))
        Text(
            text = "AI-এর আঁকা ছবি আছে · পুরোটা দেখো ›",
            color = colors.skyInk, style = Bl.type.small,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** The quote a thread opens on, built from the papers. Null when the passage cannot be found. */
fun quoteOf(
    papers: List<LoadedPaper>,
    key: AskThreadKey,
    about: List<LineRef>,
    topicId: String?,
): AskQuote? {
    // With no papers there is nothing to quote. The when is wrapped in runCatching, so anything
    // thrown while building gives null.
    if (papers.isEmpty()) return null
    val shelf = AskShelf(papers)

    return runCatching {
        when (key) {
            is AskThreadKey.Line -> {
                // A string that is no longer a ref, or that points at nothing, is dropped.
                val refs = key.refs.mapNotNull { LineRef.parse(it) }.filter { shelf.line(it) != null }
                if (refs.isEmpty()) return null

                val first = refs.first()
                // The quote's book and printed page label come from the page of the first ref.
                val (paper, stub) = shelf.stub(first.pageId) ?: return null
                val bookTitle = paper.paper.books[stub.bookId]?.title
                val page = shelf.page(first.pageId)?.second
                // sorted keeps headings and is used for the neighbour lines; lines drops headings
                // and is used for the line number, so headings are not counted.
                val sorted = page?.lines?.sortedBy { it.order }.orEmpty()
                val lines = sorted.filter { it.unit != "heading" }
                val at = lines.indexOfFirst { it.ref == first }
                val why = shelf.line(first)

                var headline = AskThreadCopy.quoteLine(
                    book = bookTitle,
                    page = stub.printedLabel,
                    line = if (at >= 0) at + 1 else null,
                )
                // An equation is named as a formula rather than by its line number.
                if (why?.unit == "equation") {
                    headline = headline.replace(Regex("লাইন [০-৯]+$"), "সূত্র")
                }

                // The whole selection as one block, cut at 240 characters.
                val block = quoteText(papers, refs, max = 240)

                // One line either side of the whole block, taken from the same page.
                val i0 = sorted.indexOfFirst { it.ref == first }
                val i9 = sorted.indexOfLast { it.ref in refs }
                val before = sorted.getOrNull(i0 - 1)?.let { quoteText(listOf(it), max = 200) }
                val after = sorted.getOrNull(i9 + 1)?.let { quoteText(listOf(it), max = 200) }

                AskQuote(
                    head = headline,
                    text = block,
                    before = before,
                    after = after,
                    go = first.value,
                )
            }

            is AskThreadKey.Topic -> {
                // The key's topic wins over the host topic; with neither, there is no quote.
                val topic = key.topicId ?: topicId ?: return null
                val paper = papers.firstOrNull { it.paper.topicMap.node(topic) != null }
                    ?: return null
                // The first paper whose topic map knows the topic supplies the title, books and
                // sections.
                val node = paper.paper.topicMap.node(topic)
                val titleBn = node?.titleBn
                // With no book on the key, the paper's first book is used.
                val bookId = key.bookId ?: paper.paper.books.keys.firstOrNull()

                // The topic, its children, and theirs.
                val scope = buildSet {
                    // Only two levels below the topic are included; deeper descendants are not.
                    add(topic)
                    for (child in paper.paper.topicMap.children(topic)) {
                        add(child.topicId)
                        for (grand in paper.paper.topicMap.children(child.topicId)) add(grand.topicId)
                    }
                }

                // Sections under the scope, limited to the chosen book when there is one.
                val spans = paper.index.sections.filter {
                    it.subtopicId in scope && (bookId == null || it.chapter.bookId == bookId)
                }
                // Both ends of every span are collected; duplicates do not matter because only the
                // first and last labels are kept after sorting.
                val pageIds = (spans.map { it.from.pageId } + spans.map { it.to.pageId })
                val stubs = pageIds.mapNotNull { shelf.stub(it)?.second }
                    // Document order, so the range runs from the first page to the last.
                    .sortedBy { it.sequence }
                    .map { it.printedLabel }

                // One label when the range starts and ends on the same page. Otherwise the two
                // labels are joined by an en dash with a word joiner on each side, so the range
                // does not break across lines.
                val pages = when {
                    stubs.isEmpty() -> null
                    stubs.first() == stubs.last() -> stubs.first()
                    else -> "${stubs.first()}\u2060\u2013\u2060${stubs.last()}"
                }
                val headline = buildString {
                    append("টপিক")
                    if (pages != null) append(" · ${AskThreadCopy.page(pages)}")
                }

                AskQuote(
                    head = headline,
                    text = AskThreadCopy.topicText(titleBn, bookId?.let { paper.paper.books[it]?.title }),
                    static = true,
                )
                // A topic with no title is nothing to open on.
                .takeIf { titleBn != null }
            }

            is AskThreadKey.Question -> {
                // A question thread quotes the page of the lines it is about.
                val ref = about.firstOrNull() ?: return null
                // A question thread with no about lines, or whose first about line has no page
                // stub, has no quote.
                val stub = shelf.stub(ref.pageId)?.second ?: return null
                AskQuote(
                    head = AskThreadCopy.page(stub.printedLabel),
                    text = quoteText(papers, about, max = 420),
                    static = true,
                )
            }
        }
    }.getOrNull()
}

/**
 * One history row per thread that has turns, newest first.
 */
fun historyRows(
    threads: List<AskThread>,
    papers: List<LoadedPaper>,
    now: Long,
): List<AskHistoryRow> {
    // Threads with no turns are left out, and rows are ordered by the thread's time, newest first.
    val shelf = AskShelf(papers)
    return threads
        .filter { it.turns.isNotEmpty() }
        .sortedByDescending { it.at }
        .map { thread ->
            val asked = thread.turns.first().q

            // What the thread was about, in one line.
            val about: String
            val anchor: String?
            when (val key = thread.key) {
                is AskThreadKey.Line -> {
                    // The first ref supplies the page label, shown with bnDigits, and a quote of
                    // at most 30 characters.
                    val ref = key.refs.firstOrNull()?.let { LineRef.parse(it) }
                    val label = ref?.let { shelf.stub(it.pageId)?.second?.printedLabel }
                    anchor = label?.let(::bnDigits)
                    val quote = ref?.let { shelf.line(it) }?.let { quoteText(listOf(it), max = 30) }
                    // Parts that could not be resolved are dropped before joining, so a missing
                    // page leaves only the quote.
                    about = listOfNotNull(
                        quote?.let { "“$it”" },
                        label?.let { AskThreadCopy.page(it) },
                    ).joinToString(" · ")
                }
                is AskThreadKey.Topic -> {
                    anchor = null
                    // The topic's title, read from the first map that has it.
                    val name = key.topicId?.let { id ->
                        papers.firstNotNullOfOrNull { it.paper.topicMap.node(id)?.titleBn }
                    }
                    // The topic's title is added only when some map has one.
                    about = "টপিক" + if (name != null) " $name" else ""
                }
                // A question thread is not about one part of the book; the row says what it asks for.
                is AskThreadKey.Question ->
                    { anchor = null; about = "\u098f\u0987 \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8\u099f\u09be \u0986\u09b0\u0993 \u09ac\u09c1\u099d\u09bf\u09df\u09c7 \u09ac\u09b2\u09cb" }
            }

            // Threads that began from a FAQ answer get an extra suffix on the about line.
            val came = if (thread.turns.first().via == Via.Faq) {
                " · যাচাই করা উত্তর থেকে শুরু"
            } else ""

            AskHistoryRow(
                id = thread.id,
                question = asked.let {
                    // Questions longer than 60 characters become the first 59, trimmed at the end,
                    // plus an ellipsis; for example 75 characters give at most 60.
                    if (it.length > 60) it.take(59).trimEnd() + "…" else it
                },
                about = about + came,
                meta = "${AskThreadCopy.turns(AskThreadRules.used(thread))} · ${AskThreadCopy.ago((now - thread.at).coerceAtLeast(0))}",
                page = anchor,
            )
        }
}

/** The text of the given lines, each looked up in the first paper that has it, cut to [max]
 *  characters. */
fun quoteText(
    papers: List<LoadedPaper>,
    refs: List<LineRef>,
    max: Int = 240,
): String {
    // Each ref is looked up in the first paper that has it; refs found in no paper are dropped.
    val lines = refs.mapNotNull { ref -> papers.firstNotNullOfOrNull { it.paper.lines.line(ref) } }
    return quoteText(lines, max)
}

fun quoteText(lines: List<Line>, max: Int = 240): String {
    // A run is its text, a formula typeset from its TeX (the raw TeX when typesetting fails),
    // or a space for a break. Whitespace is then collapsed to single spaces.
    val plain = lines.joinToString(" ") { line ->
        line.runs.joinToString("") { run ->
            when (run) {
                is Run.Text -> run.text
                is Run.Math ->
                    runCatching { MathText.display(run.latex).text }.getOrElse { run.latex }
                is Run.Break -> " "
            }
        }
    }
    val collapsed = bnCanon(plain.split(' ', '\n', '\t').filter { it.isNotEmpty() }.joinToString(" "))
    // Text within max comes back whole. Longer text is cut to max characters, trimmed at the end
    // and given an ellipsis, so 300 characters with max 240 become at most 241.
    return if (collapsed.length <= max) collapsed else collapsed.take(max).trimEnd() + "…"
}

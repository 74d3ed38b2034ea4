package com.ixdevia.student.spike.session

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.widget.Toast

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleResumeEffect

import com.ixdevia.student.spike.BuildConfig
import com.ixdevia.student.spike.app.AppActivity
import com.ixdevia.student.spike.app.AskGate
import com.ixdevia.student.spike.app.MainTab
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.ReaderLauncher
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.app.SessionAskBridge
import com.ixdevia.student.spike.crossbook.OtherBooksEntry
import com.ixdevia.student.spike.learn.engine.FeedbackAction
import com.ixdevia.student.spike.learn.engine.SessionInput
import com.ixdevia.student.spike.learn.engine.SessionRequest
import com.ixdevia.student.spike.learn.engine.SessionView
import com.ixdevia.student.spike.learn.engine.StudyTime
import com.ixdevia.student.spike.learn.store.LearningGraph
import com.ixdevia.student.spike.learn.store.Report
import com.ixdevia.student.spike.learn.store.ReportTarget
import com.ixdevia.student.spike.ui.card.PrintedTap
import com.ixdevia.student.spike.ui.report.ReportCopy
import com.ixdevia.student.spike.ui.report.ReportSheet

import java.util.UUID

import kotlinx.coroutines.launch

/**
 * The session screen, driven by [SessionController]. The running request and whether the summary
 * was shown are saved, so a restore reopens the same session; on each resume the controller
 * reloads if the learning state changed, and leaving the screen (not a configuration change)
 * tells the controller.
 */
@Composable
fun SessionEntry(requestJson: String, onExit: (SessionExit) -> Unit) {
    val context = LocalContext.current
    val repository = remember { LearningGraph.repository(context.applicationContext) }

    // The request now running. Chaining replaces it, and it is saved so a restore reopens the
    // chained session rather than the one this screen launched with.
    var running by rememberSaveable { mutableStateOf(requestJson) }
    // Whether the shown view is the summary; a restore loads with it.
    var ended by rememberSaveable { mutableStateOf(false) }

    /**
     * The bar's highest fraction so far, so the bar never moves backwards as cards advance.
     * Keyed on the running request, so a chained session starts it over.
     */
    var bar = rememberSaveable(running) { mutableFloatStateOf(0f) }
    // Keyed on the repository only, so chaining changes `running` but keeps this controller, which
    // carries the chained request itself. `running` is read again only when the screen is rebuilt
    // from saved state.
    val controller = remember(repository) {
        SessionController(repository, running)
    }

    // Effects launched earlier call the newest `onExit`, not the one captured when they started.
    val latestExit = rememberUpdatedState(onExit)
    val snapshot by repository.snapshot.collectAsState()
    val activity = remember(context) { context.findActivity() }

    LaunchedEffect(controller) {
        // A saved `ended` means the summary was up before the restore, so the load is told it
        // resumes. A session found already finished exits as Done without showing anything.
        if (controller.load(finishedBefore = ended) == LoadOutcome.AlreadyFinished) {
            // The session was already finished: leave.
            latestExit.value(SessionExit.Done)
        }
    }
    // Chaining moved to another request: save the new one.
    LaunchedEffect(controller.requestJson) {
        running = controller.requestJson
    }
    // Track whether the shown view is the summary.
    val shown = controller.view
    LaunchedEffect(shown) {
        // A null view leaves `ended` untouched, so a gap while loading does not clear the summary
        // flag.
        if (shown != null) ended = shown is SessionView.Summary
    }

    // Once the shown read block's topic is marked read, sync it to the controller.
    val readAtChapter = shown as? SessionView.ReadBlock
    val readDone =
        readAtChapter != null && snapshot?.derived?.topics?.get(readAtChapter.topicId)?.readDone == true
    // Keyed on the boolean, so the sync runs once when the topic turns read, not on every
    // recomposition.
    LaunchedEffect(readDone) {
        if (readDone) controller.syncReadDone()
    }

    // On each resume, reload if the learning state changed in the meantime.
    LifecycleResumeEffect(controller) {
        // Launched on `SessionRunner.scope` rather than the composition's scope, so leaving the
        // screen does not cancel the reload. Nothing needs undoing on pause.
        SessionRunner.scope.launch { controller.reloadIfChanged() }
        onPauseOrDispose { }
    }
    DisposableEffect(controller) {
        onDispose {
            // During a configuration change `left()` is not called. With no activity found, every
            // dispose counts as a leave.
            if (activity == null || !activity.isChangingConfigurations) {
                // A real leave, not a configuration change.
                controller.left()
            }
        }
    }

    // Null when the host is not an `AppActivity`. Routes then do nothing, and several commands
    // finish the session instead.
    val navigator = remember(activity) { (activity as? AppActivity)?.navigator }

    // The open report sheet, as `freshKey|stage`.
    var reporting by rememberSaveable { mutableStateOf<String?>(null) }
    // The concept whose other-books browser is open.
    var otherBooksKey by rememberSaveable { mutableStateOf<String?>(null) }

    val onCommand: (SessionCommand) -> Unit = { command ->
        when (command) {
            is SessionCommand.Input -> controller.dispatch(command.input)
            is SessionCommand.Submit -> {
                // Recorded before the submit is dispatched, so the two keep this order.
                controller.confidenceUsed()
                controller.dispatch(SessionInput.Submit(command.choice.toEngine()))
            }
            SessionCommand.Pause -> {
                controller.pause()
                latestExit.value(SessionExit.Paused)
            }
            SessionCommand.Done -> finishSession(controller, latestExit.value)
            SessionCommand.Ask -> {
                // When Ask helps, record it; outside a self-check it is dispatched with the flag set.
                if (AskGate.helps()) {
                    if (controller.view is SessionView.SelfCheck) {
                        controller.dispatch(SessionInput.AskOpened)
                    } else {
                        controller.dispatch(SessionInput.AskOpened, anyQuestion = true)
                    }
                }
                // Ask exits whether or not `AskGate` helps; the gate only decides whether the
                // opening is dispatched.
                askFor(controller, latestExit.value)
            }
            SessionCommand.Explain -> askFor(controller, latestExit.value, explainThis = true)
            is SessionCommand.OpenCell -> {
                controller.topicOfPattern(command.patternId)?.let { topicId ->
                    openRoute(navigator, Route.TopicBoard(topicId, patternId = command.patternId))
                }
            }
            SessionCommand.OpenReader -> {
                (controller.view as? SessionView.ReadBlock)?.let { card ->
                    controller.dispatch(SessionInput.ReadOpened)
                    val target = ReaderLauncher.bookTarget(card.chapterId, card.anchor)
                    // The reader opens only in book mode, with a resolved target and a navigator.
                    // Otherwise the session finishes.
                    if (!controller.bookMode || target == null || navigator == null) {
                        // Nothing to open in the reader: finish the session instead.
                        finishSession(controller, latestExit.value)
                    } else {
                        openRoute(
                            navigator,
                            Route.BookReader(
                                lineRef = target,
                                returnTo = "session",
                                topicId = card.topicId,
                            ),
                        )
                    }
                }
            }
            SessionCommand.AnotherBoss -> {
                // Chaining changes `controller.requestJson`, which the effect above saves into
                // `running`.
                sessionTopic(controller)?.let { controller.chain(SessionRequest.Boss(it, null, null)) }
            }
            SessionCommand.FixCells -> {
                sessionTopic(controller)?.let { controller.chain(SessionRequest.Mission(it)) }
            }
            SessionCommand.ToSeal -> {
                val topicId = sessionTopic(controller)
                // Pause and exit run inside the `finishResult` callback, so they come after the
                // result is finished. The topic is read before, while the result is still shown.
                if (topicId != null) controller.finishResult {
                    controller.pause()
                    latestExit.value(SessionExit.OpenSeal(topicId))
                }
            }
            SessionCommand.Retry -> controller.retry()
            is SessionCommand.Printed -> onPrintedTap(controller, { reporting = it }, navigator, command.tap)
            is SessionCommand.Book -> onBookFeedback(
                controller,
                navigator,
                { otherBooksKey = it },
                { reporting = it },
                command.action,
            )
            is SessionCommand.OpenLine -> openRoute(
                navigator,
                Route.BookReader(lineRef = command.lineRef, bookId = command.bookId, returnTo = "question"),
            )
            SessionCommand.NextTopic -> {
                val nextId = sessionTopic(controller)
                val next = controller.nextTopicRead(nextId)
                if (next != null) {
                    // `leaveFor` clears the live slot and exits as Done before pushing. Without a
                    // navigator it only finishes.
                    leaveFor(navigator, controller, latestExit.value,
                        Route.BookReader(lineRef = next.second))
                } else {
                    finishSession(controller, latestExit.value)
                }
            }
            SessionCommand.OpenBoard -> {
                val boardTopic = sessionTopic(controller)
                if (boardTopic != null) {
                    leaveFor(navigator, controller, latestExit.value, Route.TopicBoard(boardTopic))
                } else {
                    finishSession(controller, latestExit.value)
                }
            }
        }
    }

    // Derive the screen's inputs from the live controller + engine snapshot.
    val request = controller.request
    val bookMode = controller.bookMode
    // Titles are recomputed when the course or the book mode changes.
    val titles = remember(snapshot?.course, bookMode) { controller.titles() }
    val topicId = sessionTopic(controller)
    val summaryShown = shown is SessionView.Summary
    // The next topic is offered on the summary, when there is one to read and a navigator to open it.
    val nextAvailable = remember(topicId, summaryShown, snapshot?.course) {
        // `nextTopicRead` is called only while the summary is shown, because of the short-circuit.
        summaryShown && navigator != null && controller.nextTopicRead(topicId) != null
    }
    val settledBar = barOf(shown, controller.header, controller.progress, bookMode, bar.floatValue)
    // Raises the held fraction only when there is a total and the settled fraction is higher. With
    // 0.4 held, a settled 0.3 keeps 0.4 and a settled 0.6 makes it 0.6. A bar whose total is 0
    // never moves it.
    val latchBar = remember(settledBar, bar) {
        { if (settledBar.total > 0 && settledBar.fraction > bar.floatValue) bar.floatValue = settledBar.fraction }
    }
    // Raise the held fraction after the frame applies, never lower it.
    SideEffect(latchBar)
    val model = SessionScreenModel(
        view = shown,
        phase = controller.phase,
        modeLabel = controller.modeLabel,
        header = controller.header,
        resumed = controller.resumed,
        titles = titles,
        haptics = snapshot?.profile?.haptics ?: true,
        bossFollowUp = bossFollowUpOf(request),
        bookMode = bookMode,
        course = if (bookMode) snapshot?.course else null,
        hints = controller.hints,
        bookLinks = bookMode && navigator != null,
        lateWindow = snapshot?.let {
            // Uses the snapshot's time in the repository clock's zone. With no snapshot it is
            // false.
            StudyTime.inLateWindow(it.now, repository.clock.zone(), it.profile)
        } ?: false,
        request = request,
        bar = settledBar,
        aiOnline = SessionAskBridge.aiOnline(),
        nextTopic = nextAvailable,
        board = navigator != null && topicId != null,
    )
    SessionScreen(model, onCommand)

    // The report sheet for the shown card.
    val reportKey = reporting
    if (reportKey != null) {
        // Splits at the last '|', so a fresh key that itself holds '|' stays whole. For example,
        // "a|b|answer" gives ("a|b", "answer").
        val (freshKey, stage) = reportKey.substringBeforeLast('|') to reportKey.substringAfterLast('|')
        // The card is taken from the view shown while the sheet is composed.
        val card = cardJsonOf(controller.view)
        // On submit the sheet closes first and the report is filed on `SessionRunner.scope`, so
        // closing does not cancel it. The toast shows at once, before filing ends and whatever its
        // outcome.
        ReportSheet(
            targetLabel = SessionCards.reportTarget(card),
            kinds = sessionReportKinds(stage == "answer"),
            onSubmit = { kind, note ->
                reporting = null
                val target = reportTargetOf(freshKey)
                val paper = controller.paperOf(topicId)
                val report = Report(
                    reportId = UUID.randomUUID().toString(),
                    createdAt = repository.now(),
                    appVersion = BuildConfig.VERSION_NAME,
                    releaseId = paper?.paper?.releaseId ?: "",
                    indexId = paper?.index?.indexId,
                    kind = kind.code,
                    target = ReportTarget.question(target.first, target.second),
                    surface = "session",
                    note = note,
                    state = "queued",
                )
                SessionRunner.scope.launch {
                    // A failed filing is ignored.
                    runCatching { repository.fileReport(report) }
                }
                Toast.makeText(context, ReportCopy.confirmation(), Toast.LENGTH_LONG).show()
            },
            onDismiss = { reporting = null },
        )
    }
    // The other-books browser for the chosen concept.
    otherBooksKey?.let { key ->
        if (navigator != null) {
            // Without a navigator the browser is not shown, though the key stays set.
            OtherBooksEntry(
                nav = navigator,
                bookId = key,
                lineRef = null,
                onDismiss = { otherBooksKey = null },
            )
        }
    }
}

/** Clears the live slot and exits as done. */
private fun finishSession(controller: SessionController, onExit: (SessionExit) -> Unit) {
    // The slot is cleared before the exit callback runs.
    LiveSessions.clear(controller.slot)
    onExit(SessionExit.Done)
}

/** Pushes [route] when there is a navigator; otherwise does nothing. */
private fun openRoute(navigator: Navigator?, route: Route) {
    navigator?.push(route)
}

/**
 * Finishes the session, then pushes [route]. A book reader opened over a book reader replaces it
 * rather than stacking on it.
 */
private fun leaveFor(navigator: Navigator?, controller: SessionController, onExit: (SessionExit) -> Unit, route: Route) {
    finishSession(controller, onExit)
    if (navigator == null) return
    // Only a reader over a reader is popped first; any other pair stacks.
    if (route is Route.BookReader && navigator.current is Route.BookReader) navigator.pop()
    navigator.push(route)
}

/** The topic this session works: the shown card's, else the boss or mission request's. */
private fun sessionTopic(controller: SessionController): String? =
    controller.header?.topicId
        ?: (controller.request as? SessionRequest.Boss)?.topicId
        ?: (controller.request as? SessionRequest.Mission)?.topicId

/** Opens the report sheet for [freshKey], tagged as an answer or a card report. */
private fun reportKey(openReport: (String) -> Unit, freshKey: String?, solution: Boolean) {
    if (freshKey == null) return
    // Builds "freshKey|answer" or "freshKey|card", for example "k1|answer", which the sheet splits
    // at the last '|'. A null key opens nothing.
    openReport("$freshKey|${if (solution) "answer" else "card"}")
}

/**
 * Exits to Ask on this session's topic and its chapter. [explainThis] also hands over the shown
 * card's fresh key.
 */
private fun askFor(controller: SessionController, onExit: (SessionExit) -> Unit, explainThis: Boolean = false) {
    val topicId = controller.header?.topicId ?: sessionTopic(controller)
    // The shown card's fresh key is passed only for Explain; plain Ask passes null.
    val contextKey = if (explainThis) SessionCards.freshKey(cardJsonOf(controller.view)) else null
    onExit(SessionExit.OpenAsk(topicId, controller.chapterOf(topicId), null, contextKey))
}

/** Handles a book action from the answer feedback. */
private fun onBookFeedback(
    controller: SessionController,
    navigator: Navigator?,
    openOtherBooks: (String) -> Unit,
    openReport: (String) -> Unit,
    action: FeedbackAction,
) {
    when {
        action is FeedbackAction.OpenTeaching -> {
            // The teaching opening is dispatched only when the book is installed. Otherwise the
            // Book tab opens instead of a reader.
            if (action.installed) controller.dispatch(SessionInput.OpenTeaching)
            if (action.installed) openRoute(navigator, Route.BookReader(
                lineRef = action.lineRef,
                bookId = action.bookId,
                returnTo = "question",
            ))
            else openRoute(navigator, Route.Tab(MainTab.Book))
        }
        action is FeedbackAction.ReadTopic -> {
            // Open the named line when there is one; otherwise all books on the topic.
            val lineRef = action.lineRef
            if (lineRef != null) {
                openRoute(navigator, Route.BookReader(lineRef = lineRef, returnTo = "question"))
            } else {
                // The subtopic comes from the header's pattern cell. It is null when there is no
                // pattern or no cell, and then all books on the topic open.
                sessionTopic(controller)?.let { topicId ->
                    val cellSubtopicId = controller.header?.patternId
                        ?.let { controller.course.cell(it) }
                        ?.subtopicId
                    openRoute(navigator, Route.AllBooks(topicId, subtopicId = cellSubtopicId))
                }
            }
        }
        action is FeedbackAction.OtherBooks -> {
            controller.dispatch(SessionInput.OtherBooksOpened)
            openOtherBooks(action.conceptKey)
        }
        // Only a Feedback view supplies card JSON; any other view passes null.
        action is FeedbackAction.ReportAnswer -> reportKey(
            openReport,
            SessionCards.freshKey((controller.view as? SessionView.Feedback)?.cardJson),
            solution = true,
        )
    }
}

/**
 * A tap on a printed exercise: an option letter is dispatched as a choice, the solution button
 * steps forward, a report tap opens the report sheet for the card, and a line tap opens that line
 * in the reader once the answer is shown.
 */
private fun onPrintedTap(
    controller: SessionController,
    openReport: (String) -> Unit,
    navigator: Navigator?,
    tap: PrintedTap,
) {
    when (tap) {
        is PrintedTap.Option ->
            controller.dispatch(SessionInput.Choice(tap.label), anyQuestion = true)
        PrintedTap.SolutionNext ->
            // A worked example advances its own steps; otherwise the solution steps forward.
            controller.dispatch(
                if (controller.view is SessionView.Worked) SessionInput.NextWorkedStep else SessionInput.SolutionNext,
            )
        is PrintedTap.Report -> reportKey(openReport, tap.freshKey, solution = false)
        is PrintedTap.Line ->
            if (controller.view is SessionView.Feedback || controller.view is SessionView.BossResult) {
                // Line taps before the answer or boss result is shown are ignored.
                openRoute(navigator, Route.BookReader(lineRef = tap.ref, returnTo = "question"))
            }
        else -> Unit
    }
}

/** The activity this context wraps, if any. */
private fun Context.findActivity(): Activity? {
    var current: Context = this
    // Walks the wrapper chain down to an activity. Null when the chain ends without one, as with
    // the application context.
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

package com.ixdevia.student.spike.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.ixdevia.student.spike.ask.AskSheet
import com.ixdevia.student.spike.bank.QuestionBankEntry
import com.ixdevia.student.spike.book.BookEntry
import com.ixdevia.student.spike.commerce.CommerceHost
import com.ixdevia.student.spike.crossbook.AllBooksEntry
import com.ixdevia.student.spike.exam.CalibrationEntry
import com.ixdevia.student.spike.exam.ExamEntry
import com.ixdevia.student.spike.exam.ExamResultEntry
import com.ixdevia.student.spike.exam.ExamRunEntry
import com.ixdevia.student.spike.exam.ExamSetupEntry
import com.ixdevia.student.spike.exam.ReadinessEntry
import com.ixdevia.student.spike.feedback.FeedbackHost
import com.ixdevia.student.spike.map.ChapterEntry
import com.ixdevia.student.spike.map.MapEntry
import com.ixdevia.student.spike.mission.SealCeremonyEntry
import com.ixdevia.student.spike.mission.TopicBoardEntry
import com.ixdevia.student.spike.onboarding.OnboardingEntry
import com.ixdevia.student.spike.reader.BookReaderEntry
import com.ixdevia.student.spike.resources.ResourceDownloadsScreen
import com.ixdevia.student.spike.resources.ResourceSheetHost
import com.ixdevia.student.spike.session.SessionEntry
import com.ixdevia.student.spike.session.SessionExit
import com.ixdevia.student.spike.settings.SettingsEntry
import com.ixdevia.student.spike.ui.theme.Bl
import com.ixdevia.student.spike.wellbeing.WellbeingEntry

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Saves an Ask request as a list of (topicId, chapterId, anchor, question, threadId);
 * restores null from anything that is not a list of three to five entries.
 */
val AskRequestSaver: Saver<SessionExit.OpenAsk?, Any> = Saver(
    save = { ask ->
        ask?.let { arrayListOf(it.topicId, it.chapterId, it.anchor, it.question, it.threadId) }
            ?: arrayListOf<String?>()
    },
    restore = { v ->
        (v as? List<*>)?.takeIf { it.size in 3..5 }?.let {
            // Entries 3 and 4 are optional, and getOrNull gives null for a question or thread id
            // missing from a shorter list. The empty list saved for a null request fails the size
            // check and restores null.
            SessionExit.OpenAsk(
                it[0] as String,
                it[1] as String,
                it[2] as String,
                it.getOrNull(3) as String?,
                it.getOrNull(4) as String?,
            )
        }
    },
)

/**
 * Root nav host: tab shell with per-tab stacks, plus a full-screen overlay
 * layer for routes that hide the bottom nav.
 */
@Composable
fun AppNavHost(
    nav: Navigator,
    gate: StartGate,
    modifier: Modifier = Modifier,
) {
    // One central hook for screen analytics: every route change passes through here.
    LaunchedEffect(nav.current) {
        // Keyed on nav.current, so this reruns only when the current route changes by equality,
        // not on every recomposition.
        PilotAnalytics.screen(nav.current)
    }

    // Saveable state holder: each back-stack entry gets its own SaveableStateProvider so
    // per-screen UI state survives navigation and tab switches.
    val holder = rememberSaveableStateHolder()
    // This scope belongs to the host rather than a route, so work launched from a route keeps
    // running after that route leaves composition.
    val scope = rememberCoroutineScope()

    // The Ask sheet currently shown over the shell, if any.
    val askRequest: MutableState<SessionExit.OpenAsk?> = rememberSaveable(stateSaver = AskRequestSaver) {
        mutableStateOf(null)
    }

    // An Ask sheet that hopped into the reader for a citation; it is shown again once
    // that reader has been open and is closed again.
    val askFromReader: MutableState<SessionExit.OpenAsk?> = rememberSaveable(stateSaver = AskRequestSaver) {
        mutableStateOf(null)
    }
    // Whether the Ask reader has been seen open since the hop.
    val askReaderSeen = rememberSaveable { mutableStateOf(false) }

    // Drop saved state of entries that are no longer in any tab stack or the overlay.
    val liveKeys = entryKeys(nav)
    // This set is kept with remember, not saved. After recreation it starts empty, so the first
    // pass removes nothing and only records the live keys.
    val known = remember { mutableSetOf<String>() }
    LaunchedEffect(liveKeys) {
        (known - liveKeys).forEach { holder.removeState(it) }
        known.clear()
        known.addAll(liveKeys)
    }

    val topOverlay = nav.overlay.lastOrNull()
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Bl.colors.canvas)
            .testTag("app-shell"),
    ) {
        // Only the top overlay entry is composed. Lower entries and the shell keep their saved
        // state for as long as their keys stay live.
        if (topOverlay == null) {
            MainScaffold(nav = nav) {
                // Scope saved state to the current shell entry (tab + stack position + route),
                // so pushing a new same-type destination still gets fresh state.
                val tab = nav.selected.value
                val stack = nav.stack(tab)
                // Each tab stack must hold at least one entry, because last() throws on an empty
                // list.
                val top = stack.last()
                // The key includes the stack index, so the same route pushed twice at different
                // depths gets separate state.
                holder.SaveableStateProvider(tabStackKey(tab, stack.lastIndex, top)) {
                    RouteContent(nav, scope, gate, askRequest, top)
                }
            }
        } else {
            // Full-screen layer over the whole shell (bottom nav hidden).
            Column(modifier = Modifier.fillMaxSize()) {
                holder.SaveableStateProvider(overlayStackKey(nav.overlay.lastIndex, topOverlay)) {
                    RouteContent(nav, scope, gate, askRequest, topOverlay)
                }
            }
        }

        // These hosts come after the content in the Box, so they draw above both the shell and the
        // overlay.
        ResourceSheetHost(nav)
        CommerceHost()
        FeedbackHost()
    }

    val readerOpen = askReaderOpen(nav)
    // The seen flag holds the sheet back until the reader has actually been observed open. Without
    // it, a pass that runs before the pushed reader shows up would bring the sheet straight back.
    LaunchedEffect(readerOpen, askFromReader.value) {
        val away = askFromReader.value ?: return@LaunchedEffect
        if (readerOpen) {
            askReaderSeen.value = true
        } else if (askReaderSeen.value) {
            askFromReader.value = null
            askReaderSeen.value = false
            askRequest.value = away
        }
    }

    // The sheet is composed after the Box, so it sits over every route and host.
    askRequest.value?.let { req ->
        AskSheet(
            chapterId = req.chapterId,
            anchor = req.anchor,
            topicId = req.topicId,
            onCite = { chapterId, anchor ->
                val pending = askRequest.value
                askRequest.value = null
                ReaderLauncher.askCitation(chapterId, anchor)?.let { reader ->
                    askFromReader.value = pending
                    // Reset for each hop, so a reader seen during an earlier hop cannot restore
                    // this one early.
                    askReaderSeen.value = false
                    // When askCitation returns null, the sheet is already cleared and nothing is
                    // parked, so this Ask is dropped.
                    nav.push(reader)
                }
            },
            onDismiss = { askRequest.value = null },
            onRoute = { route -> nav.push(route) },
            onWellbeing = {
                askRequest.value = null
                nav.push(Route.Wellbeing)
            },
            question = req.question,
            threadId = req.threadId,
            onThread = { id ->
                // Remember the bound thread so a reopened sheet continues it.
                val current = askRequest.value
                if (current != null && current.threadId != id) {
                    // Only a changed id is written, which avoids a state write and recomposition
                    // when the thread is already bound.
                    askRequest.value = current.copy(threadId = id)
                }
            },
        )
    }
}

@Composable
private fun RouteContent(
    navigator: Navigator,
    scope: CoroutineScope,
    gate: StartGate,
    askRequest: MutableState<SessionExit.OpenAsk?>,
    route: Route,
) {
    when (route) {
        is Route.Tab -> when (route.tab) {
            MainTab.Book -> BookEntry(nav = navigator)
            MainTab.Map -> MapEntry(nav = navigator)
            MainTab.Exam -> ExamEntry(nav = navigator)
        }
        is Route.Onboarding -> OnboardingEntry(
            nav = navigator,
            step = route.step,
        )
        is Route.Chapter -> ChapterEntry(
            nav = navigator,
            chapterKey = route.chapterKey,
        )
        is Route.TopicBoard -> TopicBoardEntry(
            nav = navigator,
            topicId = route.topicId,
            patternId = route.patternId,
        )
        is Route.Session -> SessionEntry(
            requestJson = route.requestJson,
            onExit = { exit ->
                when (exit) {
                    SessionExit.Done -> {
                        // The session is closed first, so a route chosen by the gate is pushed on
                        // top of whatever lies under the session.
                        closeSession(navigator, route)
                        // The gate picks the destination after a finished session.
                        scope.launch {
                            // Runs in the host scope because this RouteContent leaves composition
                            // once the session closes. A null result pushes nothing.
                            gate.routeAfterSessionDone()?.let { navigator.push(it) }
                        }
                    }
                    SessionExit.Paused -> closeSession(navigator, route)
                    is SessionExit.OpenSeal -> {
                        closeSession(navigator, route)
                        // The seal ceremony replaces the closed session instead of stacking over
                        // it.
                        navigator.push(Route.SealCeremony(exit.topicId))
                    }
                    is SessionExit.OpenAsk -> askRequest.value = exit
                }
            },
        )
        is Route.SealCeremony -> SealCeremonyEntry(
            nav = navigator,
            topicId = route.topicId,
        )
        is Route.ExamSetup -> CompositionLocalProvider(LocalExamSetupExtras provides route.extras()) {
            ExamSetupEntry(
                nav = navigator,
                format = route.format,
            )
        }
        is Route.ExamRun -> ExamRunEntry(
            nav = navigator,
            examId = route.examId,
        )
        is Route.ExamResult -> ExamResultEntry(
            nav = navigator,
            examId = route.examId,
        )
        Route.Calibration -> CalibrationEntry(nav = navigator)
        Route.Readiness -> ReadinessEntry(nav = navigator)
        Route.Settings -> SettingsEntry(nav = navigator)
        Route.Wellbeing -> WellbeingEntry(navigator = navigator)
        is Route.QuestionBank -> QuestionBankEntry(
            nav = navigator,
            query = route.presetJson,
        )
        is Route.AllBooks -> AllBooksEntry(
            nav = navigator,
            topicId = route.topicId,
            subtopicId = route.subtopicId,
        )
        is Route.BookReader -> {
            // A reader opened with a return target (returnTo set) gets it as a composition local;
            // plain reader opens provide null.
            CompositionLocalProvider(
                LocalBookReaderView provides route.view,
                LocalBookReaderReturn provides route.returnTo?.let { BookReaderReturn(it, route.topicId) },
            ) {
                BookReaderEntry(
                    navigator = navigator,
                    lineRef = route.lineRef,
                    bookId = route.bookId,
                    editionId = route.editionId,
                    video = route.video,
                    topicId = route.topicId,
                )
            }
        }
        is Route.BookPaper -> BookEntry(nav = navigator)
        is Route.ResourceLibrary -> ResourceLibraryEntry(
            nav = navigator,
            chapterKey = route.chapterKey,
        )
        Route.ResourceDownloads -> ResourceDownloadsScreen(nav = navigator)
    }
}

/** Closes a session: pops it when it is the current route, otherwise removes it from the overlay. */
private fun closeSession(navigator: Navigator, session: Route.Session) {
    // The session is popped only when it is the current route. Otherwise it is taken out of the
    // overlay wherever it sits.
    if (navigator.current == session) {
        navigator.pop()
    } else {
        navigator.overlay.remove(session)
    }
}

/** A reader opened from the Ask sheet. */
private fun isAskReader(route: Route): Boolean = route is Route.BookReader && route.returnTo == "ask"

/** True when an Ask reader sits anywhere in the overlay or in any tab stack. */
private fun askReaderOpen(navigator: Navigator): Boolean =
    navigator.overlay.any { isAskReader(it) } ||
        MainTab.entries.any { tab -> navigator.stack(tab).any { isAskReader(it) } }

// Saved-state key of a tab stack entry: tab, stack position and encoded route.
private fun tabStackKey(tab: MainTab, index: Int, route: Route): String =
    "tab:${tab.name}:$index:${Route.encode(route)}"

// Saved-state key of an overlay entry: overlay position and encoded route.
private fun overlayStackKey(index: Int, route: Route): String =
    "overlay:$index:${Route.encode(route)}"

/** Saved-state keys of every entry in the tab stacks and the overlay. */
private fun entryKeys(navigator: Navigator): Set<String> = HashSet<String>().apply {
    // These keys are built by the same functions the providers use. Any change to key format must
    // be made in both places, or live state will be removed.
    MainTab.entries.forEach { tab ->
        navigator.stack(tab).forEachIndexed { index, route -> add(tabStackKey(tab, index, route)) }
    }
    navigator.overlay.forEachIndexed { index, route -> add(overlayStackKey(index, route)) }
}

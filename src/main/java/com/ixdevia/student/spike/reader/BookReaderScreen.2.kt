package com.ixdevia.student.spike.reader

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.ask.AskEvents
import com.ixdevia.student.spike.ask.ChapterInsights
import com.ixdevia.student.spike.learn.bookdata.Line
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.engine.SessionRequest
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.resources.PageRes
import com.ixdevia.student.spike.resources.ResScope
import com.ixdevia.student.spike.resources.ResSheet
import com.ixdevia.student.spike.resources.ResourceUi
import com.ixdevia.student.spike.resources.topicTitle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun attachLifecycleEffect(
    state: BookReaderState,
) {
    val context: Context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    // Keyed on the lifecycle, so a new owner disposes the old observer first and attaches a fresh
    // one; AskEvents.attach then runs again for that owner.
    DisposableEffect(lifecycle) {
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
        lifecycle.addObserver(observer)
        // Disposal also closes the visit and saves the resume point, so leaving composition
        // without an ON_STOP still persists them.
        onDispose { lifecycle.removeObserver(observer); state.closeVisit(); state.saveResume() }
    }
}

private fun savedState(holder: MutableState<ReaderSaved>): ReaderSaved = holder.value

private fun topicSpans(holder: MutableState<List<TopicSpan>>): List<TopicSpan> = holder.value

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
    // The revealed groups are passed as a copied set, so later reveals do not change this result.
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
private fun heatMap(
    chrome: Boolean,
    insights: ChapterInsights,
    chapterId: String,
    lines: List<Line>,
    view: ReaderView,
): Map<String, Int> {
    // Heat is computed over the line keys in the order the lines are given.
    return ReaderHeatRules.heat(chrome, view, insights, chapterId, lines.map { it.ref.lineKey })
}

private fun rangeValue(holder: MutableState<IntRange>): IntRange = holder.value

private fun flagValue(holder: MutableState<Boolean>): Boolean = holder.value

private fun setFlag(holder: MutableState<Boolean>, value: Boolean) { holder.value = value }

/** Routes a book tap to its effect. */
private fun handleTap(
    tap: BookTap,
    state: BookReaderState,
    lines: List<Line>,
    maps: Pair<LineMap, Map<String, AnswerGroup>>?,
    chapterAnswers: List<AnswerGroup>,
    navigator: Navigator,
    bookId: String?,
    resourceLedger: ResScope?,
    scope: CoroutineScope,
    topicEndsHolder: MutableState<Map<String, TopicEnd>>,
    shelf: BookShelf,
    chrome: MutableState<Boolean>,
) {
    // Every tap counts as an interaction, including taps that end up changing nothing.
    state.interact()
    when (tap) {
        is BookTap.Line -> {
            state.enterPage(tap.ref.pageId)
            state.setSelection(listOf(tap.ref))
            state.setSheet(ReaderSheet.Passage)
        }

        is BookTap.Select -> {
            // An empty range leaves the current selection and sheet as they were.
            val refs = BookPassage.range(lines, tap.from, tap.to)
            if (refs.isNotEmpty()) {
                state.setSelection(refs)
                state.setSheet(ReaderSheet.Passage)
            }
        }

        // Reveals only the tapped group; a group already revealed is left alone.
        is BookTap.Reveal -> {
            // The page map is tried first, then the chapter answers; an unknown group id leaves
            // everything unchanged.
            val group = maps?.second?.get(tap.group)
                ?: chapterAnswers.firstOrNull { it.id == tap.group }
            if (group != null && group.key !in state.revealed) {
                state.reveal(listOf(group), scope)
            }
        }

        // Opens the partial reveal sheet when any of the named groups is still hidden,
        // entering the page of the first group's first line.
        is BookTap.RevealMany -> {
            // Ids found in neither the page map nor the chapter answers are dropped; if none
            // resolve, nothing happens.
            val groups = tap.groups.mapNotNull { maps?.second?.get(it) ?: chapterAnswers.firstOrNull { g -> g.id == it } }
            if (groups.isNotEmpty()) {
                if (groups.all { it.key in state.revealed }) return
                groups.firstOrNull()?.refs?.firstOrNull()?.let { state.enterPage(it.pageId) }
                state.setSheet(ReaderSheet.RevealPart(groups.map { it.id }))
            }
        }

        BookTap.RevealAll -> {
            // With no chapter answers, all() is true for the empty list, so the reveal-all sheet
            // never opens.
            if (chapterAnswers.all { it.key in state.revealed }) return
            state.setSheet(ReaderSheet.RevealAll)
        }

        is BookTap.RevealAllOn -> {
            // Unlike RevealAll, this opens the sheet without checking whether anything is still
            // hidden.
            state.enterPage(tap.pageId)
            state.setSheet(ReaderSheet.RevealAll)
        }

        // Starts a quick check on the topic, only when its end has questions.
        is BookTap.TopicCheck -> {
            topicEnds(topicEndsHolder)[tap.topicId]?.let { end ->
                if (end.doc.questions > 0) {
                    // The visit is closed and the resume point saved before the new route is
                    // pushed.
                    state.closeVisit(); state.saveResume()
                    navigator.push(Route.Session(SessionRequest.QuickCheck(end.span.chapter.bookChapterId, end.span.anchors.map { it.value }, end.span.topicId, null).toJson()))
                }
            }
        }

        is BookTap.TopicBank -> {
            if (tap.topicId in topicEnds(topicEndsHolder)) {
                // Only topics present in the topic-end map open the bank; other ids are ignored.
                state.closeVisit(); state.saveResume()
                navigator.push(Route.QuestionBank(ReaderTopics.bankPreset(tap.topicId)))
            }
        }

        // Jumps to the next topic, only when its page is on the shelf.
        is BookTap.NextTopic -> {
            topicEnds(topicEndsHolder)[tap.topicId]?.next?.let { next ->
                if (shelf.shelfPage(next.at.pageId) != null) state.goTo(next.at.pageId, next.at)
            }
        }

        is BookTap.At -> {
            // The top ref is set before entering the page; PageAt below clears it instead.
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
            setFlag(chrome, when (tap.action) { "show" -> true; "hide" -> false; else -> !flagValue(chrome) })
        }

        BookTap.More -> state.setSheet(ReaderSheet.More)

        is BookTap.Resource -> {
            if (bookId != null && resourceLedger != null) {
                // An id with no view opens nothing; the locked state is read from the same ledger.
                resourceLedger.view(tap.id)?.let { v ->
                    ResourceUi.open(bookId, v, tap.from, resourceLedger.locked(v))
                }
            }
        }

        // The key's prefix picks the sheet's kind.
        is BookTap.ResourcePick -> {
            bookId?.let {
                // Keys shorter than two characters fall through to "marker", as does any unmatched
                // prefix.
                val kind = when (tap.key.take(2)) { "rc" -> "chip"; "rt" -> "scan"; else -> "marker" }
                ResourceUi.show(ResSheet.Pick(it, tap.ids, kind))
            }
        }

        is BookTap.ResourceTopic -> {
            if (bookId != null && resourceLedger != null) {
                ResourceUi.show(ResSheet.TopicList(bookId, listOf(tap.topicId),
                    topicTitle(resourceLedger, tap.topicId), "strip"))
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
    // The flag is set before the coroutine starts, so a repeated call while the pop is pending
    // returns here and records nothing twice.
    if (finishedFlag(finished)) return
    setFinishedFlag(finished, true)
    state.closeVisit(); state.saveResume()
    scope.launch {
        // A null topic skips recording, and runCatching swallows a failed record so the pop below
        // still runs.
        if (topicId != null) runCatching {
            repository.record(
                listOf(ReaderEvents.readDone(repository.clock, topicId, null)),
            )
        }
        // Pops even when recording failed.
        navigator.pop()
    }
}

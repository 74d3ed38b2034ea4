package com.ixdevia.student.spike.book

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ixdevia.student.spike.app.MainTab
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.learn.store.LearningGraph
import com.ixdevia.student.spike.learn.store.LearningRepository
import kotlinx.coroutines.launch

/**
 * Book-tab root: drains pending reports on resume, then hosts the bookshelf → reader flow,
 * driven by the [Navigator] back-stack and its reselect/focus edges.
 */
@Composable
fun BookEntry(nav: Navigator) {
    val context = LocalContext.current
    val repository = remember { LearningGraph.repository(context.applicationContext) }
    // This runs on every resume, including the first, and is not tied to composition.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { sendReports(context, repository) }
    BookShelf(nav)
}

/** The shelf owns the Navigator side, so the layered stay-alive tab host can host it statically. */
@Composable
private fun BookShelf(navigator: Navigator) {
    val context = LocalContext.current
    // With no backing Activity there is no model owner, so the shelf renders nothing.
    val activity = remember(context) { context.findActivity() } ?: return
    val model = remember(activity) { shelfModel(activity) }
    val repository = remember { LearningGraph.repository(context.applicationContext) }
    // Repository snapshots are reduced to shelf-relevant content changes, so newly downloaded
    // material can change which papers are offline/ready/downloading.
    val contentChanges = remember(repository) { repository.snapshot.shelfContentChanges() }
    val content by contentChanges.collectAsStateWithLifecycle(initialValue = null)
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { model.refresh() }
    // Keying by null on first composition is intentional: the initial resume refresh covers it,
    // while every later content emission triggers a reload.
    LaunchedEffect(model, content) {
        if (content != null) model.reload()
    }

    val reselect by navigator.reselect
    LaunchedEffect(reselect) {
        // Reselects of other tabs are ignored, and the stamp is passed through unchanged.
        reselect?.let { (tab, stamp) -> if (tab == MainTab.Book) model.onReselect(stamp) }
    }
    // Pending book focus → open that paper. Same consume-the-edge contract as reselect.
    val bookFocus by navigator.bookFocus
    LaunchedEffect(bookFocus) {
        // The focus is read through consume rather than from the observed value, so each pending
        // focus opens its paper only once.
        navigator.consumeBookFocus()?.let { model.openPaper(it) }
    }

    // Actions are rebuilt only when the navigator changes, so ShelfTab keeps the same lambdas
    // across recompositions.
    remember(navigator) {
        ShelfActions(
            openLine = { lineRef, bookId, editionId ->
                navigator.push(Route.BookReader(lineRef, bookId, editionId))
            },
            openSettings = { navigator.push(Route.Settings) },
        )
    }.let { actions -> ShelfTab(model, actions) }
}

/** Fire-and-forget pending-report drain on a process-wide IO scope, so it outlives the UI. */
private fun sendReports(context: Context, repo: LearningRepository) {
    val app = context.applicationContext
    reportScope.launch {
        // A thrown failure or a null result ends the drain quietly; the next resume tries again.
        val delivered = runCatching { ReportSender.sendPending(app) }.getOrNull() ?: return@launch
        // The repository is refreshed only when at least one report actually went out.
        if (delivered.sent <= 0) return@launch
        runCatching { repo.refresh() }
    }
}

/**
 * The SupervisorJob keeps one failed drain from cancelling the scope, so later resumes can still
 * launch.
 */
private val reportScope = kotlinx.coroutines.CoroutineScope(
    kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO,
)

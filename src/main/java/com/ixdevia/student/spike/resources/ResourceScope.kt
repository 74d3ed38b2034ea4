package com.ixdevia.student.spike.resources

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.store.LearningGraph

/** Resource scope for [paperId], or null without one. Ids already shown come from the learning event log; [accepted] adds ids accepted within the live session. */
@Composable
fun rememberResScope(
    paperId: String?,
    papers: List<LoadedPaper>,
    accepted: Set<String> = emptySet(),
    refreshOnMount: Boolean = false,
): ResScope? {
    val context = LocalContext.current
    // Returns before any remember or collect, so a null id subscribes to nothing.
    paperId ?: return null
    // The flow is fetched again only when paperId changes.
    val paperFlow = remember(paperId) { ResourceGraph.paper(context, paperId) }
    // Runs once per paperId and refreshOnMount pair, not on every recomposition.
    LaunchedEffect(paperId, refreshOnMount) { if (refreshOnMount) ResourceGraph.refresh(context, paperId, false) }
    val setState = paperFlow.collectAsState()
    val settled = ResourceProgress.settled.collectAsState()
    val download = ResourceDownloads.coarse.collectAsState()
    val store = remember(context) { Media.attach(context) }
    val filesState = store.entries.collectAsState()
    val net = rememberNet()
    val settings = rememberResSettings()
    val shown = ResourceUi.shown.collectAsState()
    val snapshot = remember(context) { LearningGraph.repository(context).snapshot }.collectAsState()
    val recordedRaw = snapshot.value?.derived?.events
    // Recomputed only when the event list itself changes.
    val recorded = remember(recordedRaw) { ResScope.shownOf(recordedRaw.orEmpty()) }
    val displaySet = setState.value
    // Anchors use view-local time, read again whenever the set changes.
    val now = remember(displaySet) { ResourceClock.now(context) }
    val views = remember(displaySet, papers, now) {
        // With no set yet, the scope has no views.
        val anchored = displaySet?.let { ResourceAnchors.views(it, papers, now) } ?: emptyList()
        val raw = displaySet?.resources.orEmpty()
        // Kept resources without an anchored view still get a view, with no anchors.
        val riderOnly = raw.filter { ResourceGraph.keepResource(it) && anchored.none { v -> v.id == it.id } }.map { ResView(it, emptyList()) }
        anchored + riderOnly
    }
    val shownSet = recorded + shown.value + accepted   // accepted ids count as shown before they are recorded
    val progress = settled.value
    val coarse = download.value
    val files = filesState.value
    // Keys compare by equality, so a rebuilt shownSet holding the same ids keeps the same scope.
    return remember(paperId, displaySet, views, progress, coarse, files, net, settings, shownSet, papers) {
        ResScope(paperId, displaySet, views, progress, coarse, files, net, settings, shownSet, papers)
    }
}

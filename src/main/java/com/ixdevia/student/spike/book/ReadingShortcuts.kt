/*
 * Builds reading shortcuts for book mode and hands them to Compose. load runs on the IO dispatcher
 * and reads the learning graph repository's current snapshot, anchors and events. It passes them
 * to ReadingShortcutsLogic.book along with a first-line lookup from ShelfIndexBuilder, then pairs
 * the shortcuts with the set of read pages. rememberReadingShortcuts keeps the latest result in
 * Compose state, and open hands a shortcut's chapter and anchor to ReaderLauncher.
 */
package com.ixdevia.student.spike.book

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

import com.ixdevia.student.spike.app.ReaderLauncher
import com.ixdevia.student.spike.learn.course.ContentMode
import com.ixdevia.student.spike.learn.store.LearningGraph

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ReadingShortcuts {
    suspend fun load(context: Context, visibleBookIds: Set<String>? = null): ReadingShortcutsData = withContext(Dispatchers.IO) {
        val applicationContext = context.applicationContext
        val repository = runCatching { LearningGraph.repository(applicationContext) }.getOrNull()
        val snapshot = repository?.snapshot?.value
        // A missing repository or snapshot, a mode other than book, or no papers all give empty
        // data instead of an error.
        if (repository == null || snapshot == null || snapshot.mode != ContentMode.BOOK || snapshot.papers.isEmpty()) {
            return@withContext ReadingShortcutsData()
        }
        // Failures while reading anchors or events fall back to empty lists instead of cancelling
        // the whole load.
        val anchors = runCatching { repository.anchors?.all() }.getOrNull().orEmpty()
        val events = runCatching { repository.events() }.getOrDefault(emptyList())
        val shortcuts = ReadingShortcutsLogic.book(
            anchors = anchors,
            papers = snapshot.papers,
            events = events,
            visibleBookIds = visibleBookIds,
            firstLine = { pageId -> ShelfIndexBuilder.pageLine(snapshot.papers, pageId)?.value },
        )
        ReadingShortcutsData(shortcuts, ReadProgress.readPages(events))
    }
    fun open(context: Context, s: ReadingShortcut) { ReaderLauncher.open(context, s.chapterId, s.anchor) }
}

/**
 * Loads the reading shortcuts for the given shelf. The list is reloaded on every
 * ON_RESUME and whenever [key] or [visibleBookIds] change.
 */
@Composable
fun rememberReadingShortcuts(
    key: Any? = null,
    visibleBookIds: Set<String>? = null,
): ReadingShortcutsData {
    val ctx = LocalContext.current
    // Keyed on visibleBookIds, so a new set starts from empty data instead of showing the previous
    // shelf's shortcuts.
    val state = remember(visibleBookIds) { mutableStateOf(ReadingShortcutsData()) }
    // The counter's value is never read; changing it only alters a LaunchedEffect key, which
    // restarts the effect.
    var resume by remember { mutableIntStateOf(0) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { resume++ }
    LaunchedEffect(resume, key, visibleBookIds) {
        state.value = ReadingShortcuts.load(ctx, visibleBookIds)
    }
    return state.value
}

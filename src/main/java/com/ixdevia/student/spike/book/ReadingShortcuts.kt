package com.ixdevia.student.spike.book

import android.content.Context

import com.ixdevia.student.spike.app.ReaderLauncher
import com.ixdevia.student.spike.learn.course.ContentMode
import com.ixdevia.student.spike.learn.store.LearningGraph

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ReadingShortcuts {
    /**
     * Repository and event reads run on the IO dispatcher, off the caller's thread.
     */
    suspend fun load(context: Context, visibleBookIds: Set<String>? = null): ReadingShortcutsData = withContext(Dispatchers.IO) {
        val applicationContext = context.applicationContext
        // A failure to get the repository yields empty data instead of throwing.
        val repository = runCatching { LearningGraph.repository(applicationContext) }.getOrNull()
        val snapshot = repository?.snapshot?.value
        // Shortcuts exist only in BOOK mode with at least one paper.
        if (repository == null || snapshot == null || snapshot.mode != ContentMode.BOOK || snapshot.papers.isEmpty()) {
            return@withContext ReadingShortcutsData()
        }
        // Failed anchor or event reads fall back to empty lists, so shortcuts still build.
        val anchors = runCatching { repository.anchors?.all() }.getOrNull().orEmpty()
        val events = runCatching { repository.events() }.getOrDefault(emptyList())
        val shortcuts = ReadingShortcutsLogic.book(
            anchors = anchors,
            papers = snapshot.papers,
            events = events,
            visibleBookIds = visibleBookIds,
            pageLabel = { chapterId -> ShelfIndexBuilder.pageLine(snapshot.papers, chapterId) },
        )
        // Read pages come from the same events used to build the shortcuts.
        ReadingShortcutsData(shortcuts, ReadProgress.readPages(events))
    }
    fun open(context: Context, s: ReadingShortcut) { ReaderLauncher.open(context, s.chapterId, s.anchor) }
}

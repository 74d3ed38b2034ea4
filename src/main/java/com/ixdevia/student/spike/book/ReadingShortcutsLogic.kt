/*
 * Builds at most MAX_RECENT reading shortcuts from the learner's history. When there are page
 * events with active time, the newest focused pages are turned into shortcuts by shortcutAt and
 * kept once per place. Otherwise, saved "resume" anchors are used, giving one shortcut per book.
 * In both paths, visibleBookIds limits results to those books, and a null set lets every book
 * through.
 */
package com.ixdevia.student.spike.book

import com.ixdevia.student.spike.app.ReaderLauncher
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.engine.LearningEvent
import com.ixdevia.student.spike.learn.engine.PageEventV2
import com.ixdevia.student.spike.learn.store.SavedAnchor
import com.ixdevia.student.spike.learn.text.bnDigits

object ReadingShortcutsLogic {
    const val MAX_RECENT = 3
    const val MAX_TITLE = 22

    // Trims the title and caps it at MAX_TITLE characters, ending with "…" when cut.
    fun short(title: String): String =
        title.trim().let { if (it.length > MAX_TITLE) it.take(MAX_TITLE - 1).trimEnd() + "…" else it }

    /**
     * Picks the first loaded paper that has the page as a stub or in its lines, and returns null
     * if no paper has it.
     */
    private fun paperOf(papers: List<LoadedPaper>, pageId: String): LoadedPaper? =
        papers.firstOrNull { pageId in it.paper.stubs || it.paper.lines.page(pageId) != null }

    private fun placeTitle(papers: List<LoadedPaper>, pageId: String): String? =
        paperOf(papers, pageId)?.let { ShelfIndexBuilder.placeTitle(it, pageId) }

    fun book(
        anchors: List<SavedAnchor>,
        papers: List<LoadedPaper>,
        events: List<LearningEvent> = emptyList(),
        visibleBookIds: Set<String>? = null,
        firstLine: (String) -> String? = { null },
    ): List<ReadingShortcut> {
        // Only the newest resume anchor is kept; shortcutAt uses its first line ref only when that
        // anchor is on the same page.
        val recentResume = anchors.filter { it.kind == "resume" }.maxByOrNull { it.updatedAt }
        // Keeps pages with positive active time, newest first, each page once.
        val focusedPages = events.filterIsInstance<PageEventV2>()
            .filter { it.activeMs > 0L }
            .sortedByDescending { it.at }
            .map { it.pageId }
            .distinct()

        // Builds the shortcut for a focused page, keyed by its place (or book chapter).
        fun shortcutAt(pageId: String): Pair<String, ReadingShortcut>? {
            val loaded = paperOf(papers, pageId) ?: return null
            val stub = loaded.paper.stubs[pageId] ?: loaded.paper.lines.page(pageId)?.stub ?: return null
            if (visibleBookIds != null && stub.bookId !in visibleBookIds) return null
            // Pages without a place fall back to a "bc:"-prefixed chapter key, so they still group
            // per chapter during deduplication.
            val placeId = ShelfIndexBuilder.placeOf(loaded, pageId)?.topicId ?: "bc:${stub.bookChapterId}"
            // A page with neither a resume line nor a firstLine result yields no shortcut.
            val line = recentResume
                ?.takeIf { it.pageId == pageId }
                ?.lineRefs
                ?.firstOrNull()
                ?.value
                ?: firstLine(pageId)
                ?: return null
            val title = ShelfIndexBuilder.placeTitle(loaded, pageId)
                ?: loaded.paper.books[stub.bookId]?.title
                ?: return null
            return placeId to ReadingShortcut(
                "book:$line",
                null,
                title,
                bnDigits(stub.printedLabel),
            )
        }

        // Deduplication runs before take. For example, newest pages A and B in one place and C in
        // another give two shortcuts, A and C.
        val shortcuts = if (focusedPages.isNotEmpty()) {
            focusedPages.asSequence()
                .mapNotNull { pageId -> shortcutAt(pageId) }
                .distinctBy { (placeId, _) -> placeId }
                .take(MAX_RECENT)
                .map { (_, shortcut) -> shortcut }
                .toList()
        } else {
            // Sorting before distinctBy keeps each book's newest anchor.
            anchors.filter { it.kind == "resume" }
                .sortedByDescending { it.updatedAt }
                .distinctBy { it.bookId }
                .mapNotNull { anchor ->
                    if (visibleBookIds != null && anchor.bookId !in visibleBookIds) return@mapNotNull null
                    // Anchors for which bookLastRead gives null are skipped and do not count
                    // toward MAX_RECENT.
                    val last = ReaderLauncher.bookLastRead(anchor, papers) ?: return@mapNotNull null
                    ReadingShortcut(
                        last.chapterId,
                        null,
                        placeTitle(papers, anchor.pageId) ?: last.title,
                        last.pageLabel,
                    )
                }
                .take(MAX_RECENT)
        }
        return shortcuts
    }
}

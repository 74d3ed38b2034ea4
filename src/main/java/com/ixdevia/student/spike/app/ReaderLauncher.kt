package com.ixdevia.student.spike.app

import android.content.Context
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.course.ContentMode
import com.ixdevia.student.spike.learn.store.LearningGraph
import com.ixdevia.student.spike.learn.store.SavedAnchor
import com.ixdevia.student.spike.learn.text.bnDigits
import com.ixdevia.student.spike.reader.ReaderReturn

/**
 * Turns citation anchors and `book:` chapter ids into reader targets
 * (`book:<line ref>`) and opens the reader on them.
 *
 * Callers differ only in how the reader closes:
 *   - [ReaderReturn.Back] is the default.
 *   - the citation tap is [openCitation], which routes through [open] with
 *     `ReaderReturn.Question`.
 *   - a session return overrides [ReaderReturn] (see [bookReturn]).
 */
object ReaderLauncher {

    const val BOOK_PREFIX = "book:"

    /** The line ref to open: the parsed [anchor] when it is a line ref, else a
     *  [chapterId] of the form `book:<line ref>`. Null when neither resolves. */
    fun bookTarget(chapterId: String, anchor: String?): String? {
        // The anchor wins over the chapter id. An anchor that does not parse as a line ref falls
        // through to the chapter id instead of failing the lookup.
        val fromAnchor = anchor?.let { LineRef.parse(it) }?.value
        if (fromAnchor != null) return fromAnchor
        if (!chapterId.startsWith(BOOK_PREFIX)) return null
        val candidate = chapterId.removePrefix(BOOK_PREFIX)
        // A `book:` id whose remainder is not a valid line ref yields null, never a half-parsed
        // target.
        return candidate.takeIf { LineRef.parse(it) != null }
    }

    /** The reader's close argument: a session return wins over [returnTo]. */
    fun bookReturn(sessionReturn: Boolean, returnTo: ReaderReturn): String? = when {
        // Checked first, so a session return overrides any [returnTo], including Question and
        // BoardRead.
        sessionReturn -> "session"
        returnTo == ReaderReturn.Question -> "question"
        returnTo == ReaderReturn.BoardRead -> "board-read"
        else -> null
    }

    /**
     * Open the reader on the target of [chapterId]/[anchor]; does nothing when
     * there is none. [sessionReturn] and [returnTo] decide how the reader closes.
     */
    fun open(
        context: Context,
        chapterId: String,
        anchor: String?,
        sessionReturn: Boolean = false,
        returnTo: ReaderReturn = ReaderReturn.Back,
    ) {
        // No resolvable target means no navigation at all; the caller gets no signal.
        val target = bookTarget(chapterId, anchor) ?: return
        openAppRoute(
            context,
            Route.BookReader(target, null, null, returnTo = bookReturn(sessionReturn, returnTo)),
        )
    }

    /** A citation tap opens the exact line and returns to the question that cited it. */
    fun openCitation(context: Context, chapterId: String, anchor: String) =
        open(context, chapterId, anchor, returnTo = ReaderReturn.Question)

    /** The reader route for a citation opened from Ask, or null when the anchor
     *  does not resolve to a book line. */
    fun askCitation(chapterId: String, anchor: String): Route.BookReader? {
        val target = bookTarget(chapterId, anchor) ?: return null
        return Route.BookReader(target, null, null, returnTo = "ask")
    }

    // ── Continue reading: the student's last place in the book ──────────────

    /**
     * The student's newest `resume` anchor, turned into something openable. Null
     * when the repository or snapshot is unavailable, the content is not in book
     * mode, there are no papers, or no resume anchor resolves.
     */
    suspend fun bookLastRead(context: Context): LastRead? {
        // A repository that cannot be obtained counts as "no last place" rather than an error.
        val repository = runCatching { LearningGraph.repository(context.applicationContext) }.getOrNull()
            ?: return null
        val snapshot = repository.snapshot.value ?: return null
        if (snapshot.mode != ContentMode.BOOK || snapshot.papers.isEmpty()) return null
        // A null anchor store and a failing read both become an empty list, which ends in null
        // below.
        val anchors = runCatching { repository.anchors?.all() }.getOrNull().orEmpty()
        // On equal `updatedAt`, maxByOrNull keeps the first such anchor in store order.
        val resume = anchors.filter { it.kind == "resume" }
            .maxByOrNull { it.updatedAt } ?: return null
        return bookLastRead(resume, snapshot.papers)
    }

    /**
     * The pure half of [bookLastRead]: finds the paper holding the anchor's page,
     * its page stub and book title, and the line to open (the anchor's first line
     * ref, else the page's first line). Null when any of these is missing.
     */
    fun bookLastRead(resume: SavedAnchor, papers: List<LoadedPaper>): LastRead? {
        // When several papers know the page, list order decides which one is used.
        val paper = papers.firstOrNull {
            it.paper.stubs.containsKey(resume.pageId) || it.paper.lines.page(resume.pageId) != null
        } ?: return null
        // The paper's stub map is preferred over the stub carried by the page's lines.
        val stub = paper.paper.stubs[resume.pageId]
            ?: paper.paper.lines.page(resume.pageId)?.stub
            ?: return null
        val title = paper.paper.books[resume.bookId]?.title ?: return null
        // A saved line ref wins. Otherwise the page's first line is used, so the reader still
        // opens on the right page.
        val line = resume.lineRefs.firstOrNull()?.value
            ?: paper.paper.lines.page(resume.pageId)?.lines?.firstOrNull()?.ref?.value
            ?: return null
        // Prefixed so [bookTarget] can strip `book:` and re-parse it when the place is opened.
        return LastRead(
            chapterId = "$BOOK_PREFIX$line",
            title = title,
            // The page's printed label in Bengali digits.
            pageLabel = bnDigits(stub.printedLabel),
        )
    }

}

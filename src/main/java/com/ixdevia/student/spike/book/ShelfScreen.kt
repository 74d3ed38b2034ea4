/*
 * Draws the book tab as a stack of levels taken from the view model's path. The last level picks
 * both the bar and the body, and an empty path shows the subjects home. Sheets are opened by
 * writing a saveable "verb|paperId|bookId" string. That string is resolved against the current
 * shelf on every composition, and the sheet closes when its paper or book has gone. Manual
 * refreshes and download jobs run in this composition's coroutine scope and report through
 * CleanToasts. The rest of the file builds the paper detail, the status eyebrow and the download,
 * own-book and remove sheets from the same shelf data.
 */
package com.ixdevia.student.spike.book

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.ixdevia.student.spike.learn.text.bnDigits
import com.ixdevia.student.spike.resources.Media
import com.ixdevia.student.spike.resources.ResourceCopy
import com.ixdevia.student.spike.resources.ResourceGraph
import com.ixdevia.student.spike.resources.ResourceText
import com.ixdevia.student.spike.ui.BlIconButton
import com.ixdevia.student.spike.ui.clean.book.CleanBackBar
import com.ixdevia.student.spike.ui.clean.book.CleanBar
import com.ixdevia.student.spike.ui.clean.CleanCta
import com.ixdevia.student.spike.ui.clean.book.CleanCtaRow
import com.ixdevia.student.spike.ui.clean.book.CleanHero
import com.ixdevia.student.spike.ui.clean.CleanLabel
import com.ixdevia.student.spike.ui.clean.book.CleanNote
import com.ixdevia.student.spike.ui.clean.book.CleanPick
import com.ixdevia.student.spike.ui.clean.CleanRow
import com.ixdevia.student.spike.ui.clean.book.CleanSheet
import com.ixdevia.student.spike.ui.clean.book.CleanToastHost
import com.ixdevia.student.spike.ui.clean.book.CleanToasts
import com.ixdevia.student.spike.ui.clean.book.CleanTopBar
import com.ixdevia.student.spike.ui.clean.book.CleanType
import com.ixdevia.student.spike.ui.clean.book.EyebrowTone
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.state.EmptyState
import com.ixdevia.student.spike.ui.state.LoadingSkeleton
import com.ixdevia.student.spike.ui.state.OfflineState
import com.ixdevia.student.spike.ui.state.SkeletonKind
import com.ixdevia.student.spike.ui.theme.Bl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The book tab: the subject home, then the paper detail, the book and
 * chapter levels, and the sheets that act on them.
 */
@Composable
fun ShelfTab(
    model: ShelfViewModel,
    actions: ShelfActions,
    modifier: Modifier = Modifier,
) {
    // The shelf state decides the body: loading, no content, offline or ready.
    val state by model.ui.collectAsStateWithLifecycle()
    // The path is the navigation stack of ShelfLevel entries, and only its last entry is drawn.
    val path by model.path.collectAsStateWithLifecycle()
    // This value is only handed down as the `refresh` argument of the cover-drawing composables,
    // so each new value makes them recompose.
    val mediaTick by model.covers.collectAsStateWithLifecycle()
    val c = Bl.colors
    // Refresh and download watchers launch here, so they are tied to this composable and are
    // cancelled by Compose when it leaves composition.
    val scope = rememberCoroutineScope()
    // This is non-null only in the Ready state, and every branch that reads the shelf checks it
    // first.
    val shown = state as? ShelfUi.Ready
    // A null value means the path is empty and the tab is at its root.
    val at = path.lastOrNull()
    // This resolves only when the top level is a Paper that still exists on the shelf. That is why
    // both the bar and the body test `paper != null` before any other level case.
    val paper = (at as? ShelfLevel.Paper)?.let { shown?.shelf?.paper(it.paperId) }
    // The open sheet as "verb|paperId|bookId"; null while none is shown.
    val sheetState = rememberSaveable { mutableStateOf<String?>(null) }
    // The delegated var is for reads and writes in composition. The raw sheetState is passed to
    // watch so a finished download can clear it from a coroutine.
    var sheet by sheetState
    // Every book id on the shelf, for the reading shortcuts.
    val bookIds = shown?.shelf?.subjects
        ?.flatMap { it.papers }
        ?.flatMap { it.books }
        ?.map { it.bookId }
        ?.toSet()
    // Both inputs are null until the shelf is Ready, and the shortcuts are re-derived from the
    // index and the book id set.
    val shortcuts = rememberReadingShortcuts(shown?.index, bookIds)
    // Coming back to the tab refreshes the shelf.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { model.refresh() }
    // A refresh can retract what a level pointed at: snap back to the root.
    val stale = shown != null && path.isNotEmpty() && !pathValid(shown, path)
    // The effect is keyed on stale, so it re-runs only when stale changes value. It does nothing
    // when stale is false.
    LaunchedEffect(stale) { if (stale) model.popTo(0) }

    // The column stacks the bar above a weighted body box. The test tag marks the whole tab.
    Column(modifier.fillMaxSize().background(c.canvas).testTag("book-shelf")) {
        // A level's bar names its parent; a stale path falls back to the top bar.
        when {
            // This branch does not look at stale: a resolved paper is shown even if an earlier
            // level on the path no longer stands.
            paper != null -> CleanBackBar(
                listOf(paper.subjectName),
                "\u09aa\u09a4\u09cd\u09b0\u09c7\u09b0 \u09ac\u09bf\u09b8\u09cd\u09a4\u09be\u09b0\u09bf\u09a4",
                onBack = { model.back() },
                onCrumb = { model.back() },
            )
            // Back pops one level, while the crumb jumps straight to the root with popTo(0).
            shown != null && at is ShelfLevel.Subject && !stale -> CleanBackBar(
                listOf("\u09ac\u0987"),
                subjectName(shown, at.subjectId),
                onBack = { model.back() },
                onCrumb = { model.popTo(0) },
            )
            shown != null && at is ShelfLevel.Paper && !stale -> CleanBackBar(
                emptyList(),
                "\u09aa\u09a4\u09cd\u09b0\u09c7\u09b0 \u09ac\u09bf\u09b8\u09cd\u09a4\u09be\u09b0\u09bf\u09a4",
                onBack = { model.back() },
            )
            // The bar's title is the book's shortWriter text, or empty if the book cannot be found
            // on its paper.
            shown != null && at is ShelfLevel.Book && !stale -> CleanBackBar(
                listOf(subjectName(shown, at.subjectId)),
                shown.shelf.paper(at.paperId)?.book(at.bookId)?.let { shortWriter(it) }.orEmpty(),
                onBack = { model.back() },
                onCrumb = { model.back() },
            )
            // The chapter is looked up in the paper's chapters, not the book's. Its bar title is
            // the order through bnDigits, then ". ", then the title: order 3 gives bnDigits("3") +
            // ". " + title.
            shown != null && at is ShelfLevel.Chapter && !stale -> {
                val book = shown.shelf.paper(at.paperId)?.book(at.bookId)
                CleanBackBar(
                    listOf(book?.let { shortWriter(it) }.orEmpty()),
                    shown.shelf.paper(at.paperId)?.chapters
                        ?.firstOrNull { it.topicId == at.chapterId }
                        ?.let { "${bnDigits(it.order.toString())}. ${it.title}" }.orEmpty(),
                    onBack = { model.back() },
                    onCrumb = { model.back() },
                )
            }
            else -> CleanTopBar(
                "\u09ac\u0987",
                actions = {
                    if (shown != null) {
                        // While a refresh runs, the refresh button is replaced, so the top bar
                        // offers no second manual refresh until it finishes.
                        if (shown.refreshing) {
                            // Sized like the icon button it replaces.
                            Box(
                                Modifier.size(48.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The 20dp spinner is centred in a 48dp box so the actions row
                                // keeps its width.
                                CircularProgressIndicator(
                                    Modifier.size(20.dp),
                                    color = c.emerald,
                                    strokeWidth = 2.dp,
                                )
                            }
                        } else {
                            // A null paperId makes refreshAsked pick the whole-shelf toast
                            // wording.
                            BlIconButton(
                                BlIcons.refreshCw,
                                "\u09b9\u09be\u09b2\u09a8\u09be\u0997\u09be\u09a6",
                                onClick = { refreshAsked(scope, model, null) },
                                modifier = Modifier.testTag("shelf-refresh"),
                            )
                        }
                    }
                    BlIconButton(
                        BlIcons.settings, "সেটিংস",
                        onClick = actions.openSettings,
                        modifier = Modifier.testTag("shelf-settings"),
                    )
                },
            )
        }

        // Body and toast host share one box.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // The subject `s` is smart-cast inside the Ready branch and is the same object as
            // `shown`.
            when (val s = state) {
                ShelfUi.Loading -> LoadingSkeleton(SkeletonKind.List, Modifier.testTag("shelf-loading"))
                ShelfUi.NoContent -> EmptyState(
                    icon = BlIcons.bookOpen,
                    title = "\u098f\u0996\u09a8\u09cb \u0995\u09cb\u09a8\u09cb \u09ac\u0987 \u09a8\u09c7\u0987",
                    body = "\u09a8\u09a4\u09c1\u09a8 \u09ac\u0987 \u09af\u09cb\u0997 \u09b9\u09b2\u09c7 \u098f\u0996\u09be\u09a8\u09c7 \u09a6\u09c7\u0996\u09be\u09ac\u09c7\u0964",
                )
                ShelfUi.Offline -> OfflineState(
                    title = "\u09ac\u0987\u09df\u09c7\u09b0 \u09a4\u09be\u09b2\u09bf\u0995\u09be \u0986\u09a8\u09be \u09af\u09be\u09df\u09a8\u09bf",
                    body = "\u0987\u09a8\u09cd\u099f\u09be\u09b0\u09a8\u09c7\u099f \u09ac\u09be \u09b8\u09be\u09b0\u09cd\u09ad\u09be\u09b0 \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf\u0964 \u098f\u0995\u099f\u09c1 \u09aa\u09b0\u09c7 \u0986\u09ac\u09be\u09b0 \u099a\u09c7\u09b7\u09cd\u099f\u09be \u0995\u09b0\u09cb\u0964",
                    actionLabel = "আবার চেষ্টা করো",
                    onAction = { model.refresh() },
                    tag = "shelf-retry",
                )
                is ShelfUi.Ready -> {
                    // A stale path, or a paper that no longer exists,
                    // shows the subject home.
                    when {
                        // The paper detail comes first for the same reason as in the bar: a
                        // resolved paper wins over every other case.
                        paper != null -> PaperDetail(
                            paper = paper,
                            refresh = mediaTick,
                            model = model,
                            onSheet = { sheet = it },
                            onCheck = { refreshAsked(scope, model, paper.paperId) },
                            onBook = { book ->
                                model.push(ShelfLevel.Book(paper.subjectId, paper.paperId, book.bookId))
                            },
                        )
                        // The root home also shows for a stale path, and for a Paper level whose
                        // paper did not resolve above.
                        at == null || stale || at is ShelfLevel.Paper -> SubjectsHome(s, shortcuts, onSubject = {
                            model.push(ShelfLevel.Subject(it.subjectId))
                        })
                        // Only a valid subject reaches here, because a missing subject makes
                        // pathValid false and so takes the stale branch above.
                        at is ShelfLevel.Subject -> {
                            val subject = s.shelf.subjects.firstOrNull { sj ->
                                sj.subjectId == at.subjectId
                            }
                            if (subject != null) {
                                SubjectScreen(
                                    subject = subject,
                                    refresh = mediaTick,
                                    onPaper = { model.openPaper(it.paperId) },
                                    onBook = { p, book ->
                                        if (book.onPhone) {
                                            // A book already on the phone opens its own level. Any
                                            // other book opens the download sheet instead.
                                            model.push(
                                                ShelfLevel.Book(
                                                    subjectId = subject.subjectId,
                                                    paperId = p.paperId,
                                                    bookId = book.bookId,
                                                )
                                            )
                                        } else {
                                            // The sheet string built here is parsed back below
                                            // with split('|').
                                            sheet = Sheets.of("download", p.paperId, book.bookId)
                                        }
                                    },
                                )
                            }
                        }
                        // Picking a chapter pushes a Chapter level that carries the subject, paper
                        // and book ids of the current level along with the chapter id.
                        at is ShelfLevel.Book -> BookScreen(
                            s = s,
                            level = at,
                            onChapter = {
                                model.push(ShelfLevel.Chapter(at.subjectId, at.paperId, at.bookId, it))
                            },
                            onDownload = { sheet = Sheets.of("download", at.paperId, at.bookId) },
                            onRemove = { sheet = Sheets.of("remove-book", at.paperId, at.bookId) },
                        )
                        // A topic leaves the tab through actions.openLine with the line reference,
                        // book and edition of the picked result.
                        at is ShelfLevel.Chapter -> ChapterScreen(
                            s = s,
                            level = at,
                            shortcuts = shortcuts,
                            onTopic = { r ->
                                actions.openLine(r.lineRef, r.bookId, r.editionId)
                            },
                        )
                    }
                }
            }
            // The host is drawn after the body in the same Box, so toasts sit on top of it at the
            // bottom.
            CleanToastHost(Modifier.align(Alignment.BottomCenter))
        }
    }

    // Back pops a level while no sheet is open.
    BackHandler(enabled = path.isNotEmpty() && sheet == null) { model.back() }

    // The sheet payload is re-derived against the current shelf: a sheet
    // whose paper is gone closes instead of rendering empty.
    val payload = sheet
    // Outside the Ready state nothing is drawn, but the saved sheet string is kept. It reappears
    // once the shelf is ready again.
    if (payload != null && shown != null) {
        // For example "download|p1|b2" splits into three parts, while "mybook|p1" gives two parts,
        // so index 2 is then null.
        val parts = payload.split('|')
        // This is null when the paper named in the payload is not on the current shelf.
        val sheetPaper = shown.shelf.paper(parts.getOrNull(1).orEmpty())
        // This is null when the payload has no book part or when the paper no longer lists that
        // book.
        val sheetBook = parts.getOrNull(2)?.let { sheetPaper?.book(it) }
        when {
            // Writing the state here during composition closes the sheet, and the next composition
            // draws nothing.
            sheetPaper == null -> sheet = null
            // The book button downloads just this book. The update button downloads the whole
            // paper, and its watch call is made with update = true.
            parts[0] == "download" && sheetBook != null -> DownloadSheet(
                paper = sheetPaper,
                book = sheetBook,
                refresh = mediaTick,
                onDismiss = { sheet = null },
                onDownloadBook = {
                    watch(scope, model, sheetState, model.download(sheetPaper.paperId, sheetBook.bookId), sheetPaper.paperId, sheetBook.bookId, false)
                },
                onDownloadUpdate = {
                    watch(scope, model, sheetState, model.download(sheetPaper.paperId), sheetPaper.paperId, sheetBook.bookId, true)
                },
            )
            // This verb needs only the paper, so any book part of the payload is ignored. Each
            // pick goes straight to chooseMyBook.
            parts[0] == "mybook" -> MyBookSheet(
                paper = sheetPaper,
                refresh = mediaTick,
                onDismiss = { sheet = null },
                onPick = { bookId, editionId ->
                    model.chooseMyBook(sheetPaper.paperId, bookId, editionId)
                },
            )
            parts[0] == "remove-paper" -> {
                // The context is read in composition because the onConfirm lambda cannot read
                // CompositionLocals.
                val context = LocalContext.current
                // Keyed on the paper id, so the stored video byte count is read once per paper
                // rather than on every recomposition.
                val pending = remember(sheetPaper.paperId) {
                    Media.attach(context).videoBytes(sheetPaper.paperId)
                }
                // The note is appended only when pending is above 0. With pending 0 the body is
                // removePaperBody alone.
                RemoveSheet(
                    body = ShelfCopy.removePaperBody(sheetPaper.installedBytes) +
                        if (pending > 0) " " + ResourceCopy.bookRemoveNote(ResourceText.mb(pending)) else "",
                    tag = "remove-sheet",
                    onDismiss = { sheet = null },
                    onConfirm = {
                        model.removePaper(sheetPaper.paperId)
                        // A failed local media cleanup must not block the removal.
                        runCatching {
                            // The model removal runs first. If removePaper throws here,
                            // ResourceGraph.forget is skipped, but the sheet still closes, the
                            // level pops and the toast shows.
                            Media.attach(context).removePaper(sheetPaper.paperId)
                            ResourceGraph.forget(context, sheetPaper.paperId)
                        }
                        sheet = null
                        model.back()
                        CleanToasts.show("\u09ab\u09cb\u09a8 \u09a5\u09c7\u0995\u09c7 \u09b8\u09b0\u09be\u09a8\u09cb \u09b9\u09b2\u09cb")
                    },
                )
            }
            // On confirm, the model removes the book, the sheet closes, and back pops the level
            // that was showing it.
            parts[0] == "remove-book" && sheetBook != null -> RemoveSheet(
                body = "\u098f\u0987 \u09ac\u0987\u09df\u09c7\u09b0 \u09aa\u09be\u09a4\u09be \u09ab\u09cb\u09a8 \u09a5\u09c7\u0995\u09c7 \u09ae\u09c1\u099b\u09c7 \u09af\u09be\u09ac\u09c7\u0964 \u09aa\u09dc\u09be\u09b0 \u099c\u09be\u09df\u0997\u09be, \u09ac\u09c1\u0995\u09ae\u09be\u09b0\u09cd\u0995 \u0986\u09b0 \u09a4\u09cb\u09ae\u09be\u09b0 \u0989\u09a4\u09cd\u09a4\u09b0 \u09a5\u09c7\u0995\u09c7 \u09af\u09be\u09ac\u09c7; \u09aa\u09b0\u09c7 \u0986\u09ac\u09be\u09b0 \u09a8\u09be\u09ae\u09be\u09a4\u09c7 \u09aa\u09be\u09b0\u09ac\u09c7\u0964",
                tag = "remove-book-sheet",
                onDismiss = { sheet = null },
                onConfirm = {
                    model.removeBook(sheetPaper.paperId, sheetBook.bookId)
                    sheet = null
                    model.back()
                    CleanToasts.show("\u09ab\u09cb\u09a8 \u09a5\u09c7\u0995\u09c7 \u09b8\u09b0\u09be\u09a8\u09cb \u09b9\u09b2\u09cb")
                },
            )
            else -> sheet = null // unknown verb, or a book that is gone
        }
    }
}

/** Runs a manual refresh and toasts what it found. */
private fun refreshAsked(
    scope: CoroutineScope,
    model: ShelfViewModel,
    paperId: String?,
) {
    // The coroutine outlives the click, but it is cancelled with the tab's composition scope.
    scope.launch {
        // This suspends until the refresh ends. The receipt says whether the server was reached
        // (`live`) and which paper ids have updates.
        val receipt = model.refreshNow()
        // The branches are tried in order. Not live wins; a null paperId then splits on whether
        // `updates` is empty; a paper id is checked for membership. For example: null and {} gives
        // the second text, null and {p2} the third, p1 and {p2} the fourth, p1 and {p1} the last.
        CleanToasts.show(
            when {
                !receipt.live -> "\u09b8\u09be\u09b0\u09cd\u09ad\u09be\u09b0 \u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf \u00b7 \u09ab\u09cb\u09a8\u09c7 \u09a5\u09be\u0995\u09be \u09ac\u0987 \u09aa\u09dc\u09be \u09af\u09be\u09ac\u09c7"
                paperId == null && receipt.updates.isEmpty() -> "\u09b9\u09be\u09b2\u09a8\u09be\u0997\u09be\u09a6 \u09b9\u09b2\u09cb \u00b7 \u09b8\u09ac \u09ac\u0987 \u09b8\u09b0\u09cd\u09ac\u09b6\u09c7\u09b7"
                paperId == null -> "\u09a8\u09a4\u09c1\u09a8 \u09b8\u0982\u09b8\u09cd\u0995\u09b0\u09a3 \u098f\u09b8\u09c7\u099b\u09c7 \u00b7 \u09aa\u09a4\u09cd\u09b0\u09c7\u09b0 \u09ac\u09bf\u09b8\u09cd\u09a4\u09be\u09b0\u09bf\u09a4\u09c7 \u09b9\u09be\u09b2\u09a8\u09be\u0997\u09be\u09a6 \u0995\u09b0\u09cb"
                // The else text that follows is the same string as the whole-shelf update text
                // above.
                paperId !in receipt.updates -> "\u09a8\u09a4\u09c1\u09a8 \u0995\u09bf\u099b\u09c1 \u09a8\u09c7\u0987 \u00b7 \u09b8\u09ac \u09ac\u0987 \u09b8\u09b0\u09cd\u09ac\u09b6\u09c7\u09b7 \u09b8\u0982\u09b8\u09cd\u0995\u09b0\u09a3\u09c7"
                else -> "\u09a8\u09a4\u09c1\u09a8 \u09b8\u0982\u09b8\u09cd\u0995\u09b0\u09a3 \u098f\u09b8\u09c7\u099b\u09c7 \u00b7 \u09aa\u09a4\u09cd\u09b0\u09c7\u09b0 \u09ac\u09bf\u09b8\u09cd\u09a4\u09be\u09b0\u09bf\u09a4\u09c7 \u09b9\u09be\u09b2\u09a8\u09be\u0997\u09be\u09a6 \u0995\u09b0\u09cb"
            }
        )
    }
}

/** Waits for a download job, then toasts its outcome and closes the
 * download sheet of a book that has landed on the phone. */
private fun watch(
    scope: CoroutineScope,
    model: ShelfViewModel,
    sheet: MutableState<String?>,
    job: Job?,
    paperId: String,
    bookId: String,
    update: Boolean,
) {
    // A null job means the model started no download, so nothing is watched or toasted.
    if (job == null) return
    scope.launch {
        // This suspends until the job completes or is cancelled. Either way the checks below then
        // run.
        job.join()
        // Read the paper as it is now, not as the sheet last saw it.
        val paper = model.paperNow(paperId) ?: return@launch
        // A failure shows on the paper itself; no toast.
        if (paper.failure != null) return@launch
        // On an update, the toast shows only once the paper has left UpdateAvailable. The sheet
        // stays open, and its CTA then moves past the update step.
        if (update) {
            if (paper.status !is PaperStatus.UpdateAvailable) {
                CleanToasts.show("\u09b9\u09be\u09b2\u09a8\u09be\u0997\u09be\u09a6 \u09b9\u09b2\u09cb \u00b7 \u098f\u09ac\u09be\u09b0 \u09ac\u0987\u099f\u09be \u09a8\u09be\u09ae\u09be\u0993")
            }
        } else if (paper.book(bookId)?.onPhone == true) {
            // A book download toasts only when the book now reports onPhone. Otherwise this
            // function stays silent.
            CleanToasts.show("\u09a8\u09be\u09ae\u09be\u09a8\u09cb \u09b9\u09b2\u09cb \u00b7 \u098f\u0996\u09a8 \u0987\u09a8\u09cd\u099f\u09be\u09b0\u09a8\u09c7\u099f \u099b\u09be\u09dc\u09be\u0987 \u09aa\u09dc\u09be \u09af\u09be\u09ac\u09c7")
            // The sheet closes only if it still shows this same book's download sheet, so a
            // different sheet opened during the wait is left alone.
            if (sheet.value == Sheets.of("download", paperId, bookId)) sheet.value = null
        }
    }
}

/** True while every level on the path names a place that still stands. */
fun pathValid(s: ShelfUi.Ready, path: List<ShelfLevel>): Boolean =
    path.all { level -> when (level) {
        is ShelfLevel.Subject -> s.shelf.subjects.any { it.subjectId == level.subjectId }
        is ShelfLevel.Paper -> s.shelf.paper(level.paperId) != null
        is ShelfLevel.Book ->
            s.shelf.paper(level.paperId)?.book(level.bookId) != null
        is ShelfLevel.Chapter -> s.shelf.paper(level.paperId)
            ?.let { p -> p.book(level.bookId) != null && p.chapters.any { it.topicId == level.chapterId } } == true
    } }

/**
 * This returns an empty name when the subject is not on the shelf.
 */
private fun subjectName(shown: ShelfUi.Ready, subjectId: String) =
    shown.shelf.subjects.firstOrNull { it.subjectId == subjectId }?.name.orEmpty()

// ---- Paper detail --------------------------------------------------

/** A paper's status line: its failure if it has one, else its status. */
internal fun eyebrow(paper: ShelfPaper): Eyebrow {
    // A failure always outranks the status, whatever that status is.
    val failure = paper.failure
    return if (failure != null) Eyebrow(
        ShelfRules.failureTitle(failure),
        EyebrowTone.Rose,
        BlIcons.x,
    ) else when (paper.status) {
        // For an installed paper the eyebrow's text depends on how many of its books are on the
        // phone.
        PaperStatus.Installed -> {
            // Books count toward the total when they are listed or already on the phone. For
            // example, with 3 such books and 1 installed, eyebrowSome(1) is used.
            val listed = paper.books.count { it.listed || it.onPhone }
            val installed = paper.booksOnPhone
            // The range 1..<listed excludes both 0 and the full count, so 0 or 3 of 3 installed
            // both take the fixed text.
            val detail = if (installed in 1..<listed) ShelfCopy.eyebrowSome(paper.booksOnPhone)
            else "\u09ab\u09cb\u09a8\u09c7 \u0986\u099b\u09c7 \u00b7 \u09b8\u09b0\u09cd\u09ac\u09b6\u09c7\u09b7 \u09b8\u0982\u09b8\u09cd\u0995\u09b0\u09a3"
            Eyebrow(detail, EyebrowTone.Emerald, BlIcons.check)
        }
        is PaperStatus.Available -> Eyebrow(
            "\u09ab\u09cb\u09a8\u09c7 \u09a8\u09c7\u0987", EyebrowTone.Sky, BlIcons.download,
        )
        is PaperStatus.Downloading -> Eyebrow(
            "\u09a8\u09be\u09ae\u099b\u09c7", EyebrowTone.Sky, BlIcons.download,
        )
        is PaperStatus.Incomplete -> Eyebrow(
            "\u0995\u09bf\u099b\u09c1 \u0985\u0982\u09b6 \u098f\u0996\u09a8\u09cb \u09a8\u09be\u09ae\u09be\u09a8\u09cb \u09b9\u09df\u09a8\u09bf",
            EyebrowTone.Amber, BlIcons.download,
        )
        is PaperStatus.UpdateAvailable -> Eyebrow(
            "\u09a8\u09a4\u09c1\u09a8 \u09b8\u0982\u09b8\u09cd\u0995\u09b0\u09a3 \u098f\u09b8\u09c7\u099b\u09c7",
            EyebrowTone.Amber, BlIcons.refreshCw,
        )
        // An unavailable paper gets the quiet tone and no icon.
        PaperStatus.Unavailable -> Eyebrow(
            "\u098f\u0996\u09a8\u09cb \u09a8\u09be\u09ae\u09be\u09a8\u09cb \u09af\u09be\u09df \u09a8\u09be",
            EyebrowTone.Quiet, null,
        )
    }
}

/**
 * Shows one paper as a hero, then its own-book and upkeep rows, then one row per book. Taps either
 * navigate through onBook or open a sheet through onSheet with a payload string.
 */
@Composable
private fun PaperDetail(
    paper: ShelfPaper,
    refresh: Any?,
    model: ShelfViewModel,
    onSheet: (String) -> Unit,
    onCheck: () -> Unit,
    onBook: (ShelfBook) -> Unit,
) {
    val c = Bl.colors
    // CleanBody lays out the three sections under the "shelf-paper" tag.
    CleanBody("shelf-paper") {
            CleanHero(testTag = "paper-head") {
                PaperDetailHeroContent(paper, c, model)
            }

            Column {
                // The own-book row shows myBookMeta for a chosen book, or a prompt when none is
                // chosen, and always opens the mybook sheet.
                val active = paper.myBook
                // Its divider is hidden when the paper is not on the phone, because then no upkeep
                // rows follow it.
                CleanRow(
                    "\u0986\u09ae\u09be\u09b0 \u09ac\u0987",
                    active?.let { ShelfCopy.myBookMeta(bookName(it, paper.name)) }
                        ?: "\u09ac\u09c7\u099b\u09c7 \u09a8\u09be\u0993",
                    leading = { Icon(BlIcons.bookOpen, contentDescription = null, tint = c.emerald) },
                    onClick = { onSheet(Sheets.of("mybook", paper.paperId)) },
                    noDivider = !paper.onPhone,
                    testTag = "mybook-open",
                )
                // The update and remove rows appear only for a paper that is on the phone.
                if (paper.onPhone) {
                    val update = paper.status as? PaperStatus.UpdateAvailable
                    // With an update present, a tap downloads it directly. The returned Job is not
                    // watched here, so no completion toast follows. Without one, a tap runs the
                    // paper-scoped refresh check.
                    CleanRow(
                        "\u09b9\u09be\u09b2\u09a8\u09be\u0997\u09be\u09a6",
                        update?.let { ShelfCopy.updateRowNew(it.bytes) }
                            ?: "\u09b8\u09ac \u09ac\u0987 \u09b8\u09b0\u09cd\u09ac\u09b6\u09c7\u09b7 \u09b8\u0982\u09b8\u09cd\u0995\u09b0\u09a3\u09c7 \u0986\u099b\u09c7",
                        leading = { Icon(BlIcons.refreshCw, contentDescription = null) },
                        onClick = { if (update != null) model.download(paper.paperId) else onCheck() },
                        testTag = "paper-update-row",
                    )
                    // Removal goes through the remove-paper sheet rather than acting at once.
                    CleanRow(
                        "\u09ab\u09cb\u09a8 \u09a5\u09c7\u0995\u09c7 \u09b8\u09b0\u09be\u0993",
                        "\u099c\u09be\u09df\u0997\u09be \u0996\u09be\u09b2\u09bf \u09b9\u09ac\u09c7; \u09aa\u09dc\u09be\u09b0 \u099c\u09be\u09df\u0997\u09be \u0986\u09b0 \u09ac\u09c1\u0995\u09ae\u09be\u09b0\u09cd\u0995 \u09a5\u09c7\u0995\u09c7 \u09af\u09be\u09ac\u09c7",
                        leading = { Icon(BlIcons.x, contentDescription = null) },
                        onClick = { onSheet(Sheets.of("remove-paper", paper.paperId)) },
                        noDivider = true,
                        testTag = "paper-remove",
                    )
                }
            }

            Column {
                CleanLabel("\u09ac\u0987\u0997\u09c1\u09b2\u09cb")
                paper.books.forEachIndexed { index, book ->
                    val status = cellStatus(paper, book)
                    // This is non-null while this book is downloading, and the row's meta is then
                    // only the progress text.
                    val progress = paper.runFor(book.bookId)
                    val meta = if (progress != null) {
                        ShelfCopy.downloading(progress.fraction)
                    } else {
                        // The title only stands when the book names an author.
                        val authorKnown = book.authors.any { it.isNotBlank() }
                        // The edition is named only for an installed book that offers a choice.
                        val stableAction = book.onPhone && book.chooser
                        // The edition label is looked up by downloadEditionId. When no edition
                        // matches it is null, and listOfNotNull drops it.
                        val editionName = if (stableAction) {
                            book.editions.firstOrNull {
                                it.editionId == book.downloadEditionId
                            }?.label
                        } else null
                        // The parts are joined with " · ". With no author, status "S" and no
                        // chooser, for example, the meta is just "S".
                        listOfNotNull(
                            book.title.takeIf { authorKnown },
                            status,
                            editionName,
                        ).joinToString(" · ")
                    }
                    // The last row drops its divider. Badges show only for the user's own book or
                    // one on the phone. The accessibility description combines title, writer and
                    // status.
                    CleanRow(
                        shortName(book, paper.name),
                        meta,
                        leading = { ShelfCover(book, paper, Modifier.width(48.dp), refresh = refresh) },
                        onClick = { if (book.onPhone) onBook(book) else onSheet(Sheets.of("download", paper.paperId, book.bookId)) },
                        trailing = if (book.mine || book.onPhone) { { BookBadges(book) } } else null,
                        noDivider = index >= paper.books.lastIndex,
                        testTag = "book-open-${book.bookId}",
                        modifier = Modifier.semantics { contentDescription = ShelfCopy.cellDescription(book.title, book.writer, status) },
                    )
                }
            }
        }
}

// ---- Download sheet -----------------------------------------------

@Composable
private fun DownloadSheet(
    paper: ShelfPaper,
    book: ShelfBook,
    refresh: Any?,
    onDismiss: () -> Unit,
    onDownloadBook: () -> Unit,
    onDownloadUpdate: () -> Unit,
) {
    // The CTA and the note test the same conditions in the same order: this book running, another
    // book running, a failure, an update first, not gettable, then ready.
    val c = Bl.colors
    val run = paper.runFor(book.bookId)
    // Another book of the paper is downloading while this one is not.
    val otherRunning = run == null && paper.status is PaperStatus.Downloading
    // An available update has to be fetched before this book.
    val updateFirst = paper.status is PaperStatus.UpdateAvailable && run == null
    // A book can be fetched only when it is listed and still has bytes to get. For example,
    // bytesToGet 0 disables the CTA.
    val gettable = book.listed && book.bytesToGet > 0

    CleanSheet(
        title = "\u09ab\u09cb\u09a8\u09c7 \u09a8\u09be\u09ae\u09be\u0993",
        onDismiss = onDismiss,
        testTag = "download-sheet",
        cta = {
            when {
                // The disabled CTAs still carry onDismiss, but they cannot be pressed.
                run != null -> CleanCta("\u09a8\u09be\u09ae\u099b\u09c7", onDismiss, enabled = false, testTag = "download-cta")
                otherRunning -> CleanCta("\u09ab\u09cb\u09a8\u09c7 \u09a8\u09be\u09ae\u09be\u0993", onDismiss, enabled = false, testTag = "download-cta")
                // A failure is tested before updateFirst, so retry always downloads the book
                // itself, even when an update is pending.
                paper.failure != null ->
                    CleanCta("আবার চেষ্টা করো", onClick = onDownloadBook, testTag = "download-cta")
                // This routes to the paper-wide download, which watch follows with update = true.
                updateFirst -> CleanCta("\u09b9\u09be\u09b2\u09a8\u09be\u0997\u09be\u09a6", onClick = onDownloadUpdate, testTag = "download-cta")
                !gettable -> CleanCta("\u09ab\u09cb\u09a8\u09c7 \u09a8\u09be\u09ae\u09be\u0993", onClick = onDismiss, enabled = false, testTag = "download-cta")
                else -> CleanCta(
                    text = "\u09ab\u09cb\u09a8\u09c7 \u09a8\u09be\u09ae\u09be\u0993",
                    onClick = onDownloadBook,
                    testTag = "download-cta",
                )
            }
        },
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // The cover here is 64dp wide, against 48dp in the paper's book list.
            ShelfCover(book, paper, Modifier.width(64.dp), refresh = refresh)
            Column(Modifier.weight(1f)) {
                Text(book.title, color = c.textMain, style = CleanType.bookTitle)
                val whose = bookName(book, paper.name)
                // The size shows only when this book itself can be fetched now.
                val size = (if (gettable && !updateFirst) book.bytesToGet else 0L)
                    .takeIf { it > 0 }?.let { ShelfCopy.size(it) }
                // The book name is shown only when it differs from the title. When both the name
                // and the size drop out, no meta line is drawn.
                val meta = listOfNotNull(whose.takeIf { it != book.title }, size).joinToString(" · ")
                if (meta.isNotEmpty()) Text(meta, color = c.textSub, style = CleanType.meta)
            }
        }

        if (run != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // The bar and the percent text both come from the same run fraction.
                CleanBar(run.fraction, Modifier.weight(1f).testTag("download-progress"))
                Text(ShelfCopy.percent(run.fraction), color = c.textSub, style = CleanType.meta)
            }
        } else if (otherRunning) {
            CleanNote(
                "\u098f\u0987 \u09aa\u09a4\u09cd\u09b0\u09c7\u09b0 \u0986\u09b0\u09c7\u0995\u099f\u09bf \u09ac\u0987 \u09a8\u09be\u09ae\u099b\u09c7 \u00b7 \u09b6\u09c7\u09b7 \u09b9\u09b2\u09c7 \u098f\u099f\u09be \u09a8\u09be\u09ae\u09be\u0993",
                testTag = "download-other",
            )
        } else if (paper.failure != null) {
            // The failure note joins the failure's title and body with " · ".
            CleanNote(
                ShelfRules.failureTitle(paper.failure) + " \u00b7 " + ShelfRules.failureBody(paper.failure),
                testTag = "download-failure",
            )
        } else if (updateFirst) {
            // This note matches the CTA that fetches the update first.
            CleanNote("\u098f\u0987 \u09aa\u09a4\u09cd\u09b0\u09c7\u09b0 \u09a8\u09a4\u09c1\u09a8 \u09b8\u0982\u09b8\u09cd\u0995\u09b0\u09a3 \u098f\u09b8\u09c7\u099b\u09c7\u0964 \u0986\u0997\u09c7 \u09b9\u09be\u09b2\u09a8\u09be\u0997\u09be\u09a6 \u0995\u09b0\u09cb, \u09a4\u09be\u09b0\u09aa\u09b0 \u098f\u0987 \u09ac\u0987 \u09a8\u09be\u09ae\u09be\u0993\u0964")
        } else if (!gettable) {
            CleanNote("\u098f\u0987 \u09ac\u0987 \u098f\u0996\u09a8\u09cb \u09a8\u09be\u09ae\u09be\u09a8\u09cb \u09af\u09be\u09df \u09a8\u09be\u0964")
        } else {
            CleanNote("\u098f\u0995\u09ac\u09be\u09b0 \u09a8\u09be\u09ae\u09be\u09b2\u09c7 \u0987\u09a8\u09cd\u099f\u09be\u09b0\u09a8\u09c7\u099f \u099b\u09be\u09dc\u09be\u0987 \u09aa\u09dc\u09be \u09af\u09be\u09ac\u09c7\u0964")
        }
    }
}

// ---- My Book sheet ------------------------------------------------

/** Picks the paper's own book and, where it offers a choice, its edition. */
@Composable
private fun MyBookSheet(
    paper: ShelfPaper,
    refresh: Any?,
    onDismiss: () -> Unit,
    onPick: (bookId: String, editionId: String?) -> Unit,
) {
    // The selection is matched by book id against the paper's current own book.
    val chosen = paper.myBook
    CleanSheet(
        title = "\u0986\u09ae\u09be\u09b0 \u09ac\u0987",
        onDismiss = onDismiss,
        testTag = "mybook-sheet",
        cta = { CleanCta("\u09a0\u09bf\u0995 \u0986\u099b\u09c7", onClick = onDismiss, testTag = "mybook-save") },
    ) {
        // A fixed hint sits above the book choices.
        CleanNote("\u0995\u09cd\u09b2\u09be\u09b8\u09c7 \u09af\u09c7 \u09ac\u0987 \u09aa\u09dc\u09cb \u09b8\u09c7\u099f\u09be \u09ac\u09be\u099b\u09cb\u0964 \u0996\u09cb\u0981\u099c\u09be \u0986\u09b0 \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8\u09c7 \u098f\u0987 \u09ac\u0987 \u0986\u0997\u09c7 \u0986\u09b8\u09ac\u09c7\u0964")
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            paper.books.forEach { book ->
                val these = book.bookId == chosen?.bookId
                // The edition is passed only for a book that offers a choice; otherwise it is
                // null.
                CleanPick(
                    selected = these,
                    onClick = { onPick(book.bookId, book.downloadEditionId.takeIf { book.chooser }) },
                    testTag = "mybook-option-${book.bookId}",
                ) { with(MyBookSheetCoverRow) { Content(book, paper, refresh) } }
            }
        }

        // The edition choice only for a chosen book that offers one.
        val edition = chosen
        // The edition list follows the chosen book from the paper as currently drawn, not the book
        // just tapped.
        if (edition != null && edition.chooser) {
            CleanLabel("\u0995\u09cb\u09a8 \u09b8\u0982\u09b8\u09cd\u0995\u09b0\u09a3?")
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                edition.editions.forEach { option ->
                    val on = option.editionId == edition.downloadEditionId
                    // The current edition is the book's downloadEditionId, and a pick keeps the
                    // same book id.
                    CleanPick(
                        selected = on,
                        onClick = { onPick(edition.bookId, option.editionId) },
                        testTag = "edition-option-${option.editionId}",
                    ) {
                        // MyBookSheetEditionLabel draws each option's content.
                        with(MyBookSheetEditionLabel) { Content(option) }
                    }
                }
            }
        }
    }
}

// ---- Remove ---------------------------------------------------------

@Composable
private fun RemoveSheet(
    body: String,
    tag: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The title is fixed, while the body and test tag come from the caller. The CTA row pairs
    // dismiss with confirm through RemoveSheetActionsRow.
    CleanSheet(
        title = "\u09ab\u09cb\u09a8 \u09a5\u09c7\u0995\u09c7 \u09b8\u09b0\u09be\u09ac\u09c7?",
        onDismiss = onDismiss,
        testTag = tag,
        cta = { CleanCtaRow(RemoveSheetActionsRow(onDismiss, onConfirm)) },
    ) {
        // The body is the caller's text, such as the removePaperBody string with its optional
        // media note.
        CleanNote(body)
    }
}

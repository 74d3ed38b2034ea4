/*
 * Draws the reader's bottom sheet for whichever case `state.sheet` holds, and draws nothing when
 * it is null. Most branches start a `LaunchedEffect` that loads data on a background dispatcher
 * into remembered state, and draw their body inside a `BlSheet` tagged for tests. Sheets close
 * through the shared `close` lambda, which clears `state.sheet`, and then act on `BookReaderState`
 * or push a route on `nav`. The top-level `rowLead…` values wrap one `RowLead` icon each as a
 * composable lambda.
 */
package com.ixdevia.student.spike.reader

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.ReaderLauncher
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.app.rememberBookTextSize
import com.ixdevia.student.spike.app.rememberReaderHeat
import com.ixdevia.student.spike.ask.AskAiGraph
import com.ixdevia.student.spike.ask.AskAvailabilityRules
import com.ixdevia.student.spike.ask.AskCapability
import com.ixdevia.student.spike.ask.AskInsightsGate
import com.ixdevia.student.spike.ask.AskInsightsGraph
import com.ixdevia.student.spike.ask.AskSheet
import com.ixdevia.student.spike.ask.AskThreads
import com.ixdevia.student.spike.ask.BookAskAi
import com.ixdevia.student.spike.ask.OthersAskedRules
import com.ixdevia.student.spike.crossbook.OtherBooksEntry
import com.ixdevia.student.spike.feedback.FeedbackContext
import com.ixdevia.student.spike.feedback.FeedbackGraph
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.SavedAnchor
import com.ixdevia.student.spike.resources.ResScope
import com.ixdevia.student.spike.ui.clean.CleanField
import com.ixdevia.student.spike.ui.clean.CleanLabel
import com.ixdevia.student.spike.ui.clean.CleanRow
import com.ixdevia.student.spike.ui.clean.CleanTitle
import com.ixdevia.student.spike.ui.clean.GreyLine
import com.ixdevia.student.spike.ui.clean.RowLead
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.icons.ResourceIcons
import com.ixdevia.student.spike.ui.sheet.BlSheet
import com.ixdevia.student.spike.ui.theme.Bl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Being a top-level val, each lambda is created once and the same instance is passed as a leading
 * slot on every recomposition; several values draw the same icon.
 */
internal val rowLeadSearch527: @Composable () -> Unit = { RowLead(BlIcons.search) }

internal val rowLeadFilm457: @Composable () -> Unit = { RowLead(ResourceIcons.film) }

internal val rowLeadHistory745: @Composable () -> Unit = { RowLead(BookReaderIcons.history) }

internal val rowLeadPlay532: @Composable () -> Unit = { RowLead(ResourceIcons.play) }

internal val rowLeadSend520: @Composable () -> Unit = { RowLead(BlIcons.send) }

internal val rowLeadList429: @Composable () -> Unit = { RowLead(ResourceIcons.list) }

internal val rowLeadBookmark682: @Composable () -> Unit = { RowLead(BookReaderIcons.bookmark) }

internal val rowLeadBookOpen713: @Composable () -> Unit = { RowLead(BlIcons.bookOpen) }

internal val rowLeadHistory553: @Composable () -> Unit = { RowLead(BookReaderIcons.history) }

internal val rowLeadFilm544: @Composable () -> Unit = { RowLead(ResourceIcons.film) }

internal val rowLeadHistory451: @Composable () -> Unit = { RowLead(BookReaderIcons.history) }

internal val rowLeadFlag464: @Composable () -> Unit = { RowLead(BlIcons.flag) }

internal val rowLeadBookmark459: @Composable () -> Unit = { RowLead(BookReaderIcons.bookmark) }

internal val rowLeadFilm540: @Composable () -> Unit = { RowLead(ResourceIcons.film) }

internal val rowLeadUsers564: @Composable () -> Unit = { RowLead(BlIcons.users) }

internal val rowLeadLayers448: @Composable () -> Unit = { RowLead(BookReaderIcons.layers) }

internal val rowLeadListChecks525: @Composable () -> Unit = { RowLead(BlIcons.listChecks) }

internal val rowLeadMessageCircle550: @Composable () -> Unit = { RowLead(BookReaderIcons.messageCircle) }

internal val rowLeadLibrary547: @Composable () -> Unit = { RowLead(BookReaderIcons.library) }

internal val rowLeadBookmark529: @Composable () -> Unit = { RowLead(BookReaderIcons.bookmark) }

internal val rowLeadListChecks446: @Composable () -> Unit = { RowLead(BlIcons.listChecks) }

internal val rowLeadBookOpen567: @Composable () -> Unit = { RowLead(BlIcons.bookOpen) }

/**
 * The reader's sheets: whichever [BookReaderState.sheet] names, drawn over the reader, and closed
 * by setting it back to null. [groups] are the open page's answer groups, [hidden] those still
 * collapsed; [topicId] is the topic at the top of the screen and [chapterTopics] the topics the
 * chapter's resources hang on.
 */
@Composable
internal fun ReaderSheets(
    nav: Navigator,
    repo: LearningRepository,
    state: BookReaderState,
    shelf: BookShelf,
    groups: List<AnswerGroup>,
    hidden: List<AnswerGroup>,
    scope: CoroutineScope,
    topicId: String?,
    res: ResScope?,
    chapterTopics: List<String>,
    onVideobook: (() -> Unit)?,
) {
    // With no sheet set, the function returns before reading any composition locals, so nothing is
    // drawn.
    val sheet = state.sheet ?: return
    val context = LocalContext.current
    // Clearing `state.sheet` makes the next recomposition take the early return above, which
    // removes whichever sheet was showing.
    val close: () -> Unit = { state.sheet = null }
    val page = state.page
    when (sheet) {
        ReaderSheet.Passage -> {
            val refs = state.selection
            // If the page or selection is missing, nothing is drawn, but `state.sheet` stays set
            // to `Passage`.
            if (page == null || refs.isEmpty()) return
            // Keyed on the selection, so a new selection resets the actions to null until
            // `loadPassageActions` finishes on `Dispatchers.Default`; the state holder itself is
            // also handed to the body.
            val actions = remember(refs) { mutableStateOf<PassageActions?>(null) }
            LaunchedEffect(refs) { actions.value = withContext(Dispatchers.Default) { loadPassageActions(shelf, refs) } }
            val threads = AskThreads.threads.collectAsState()
            // Peeked once per chapter id and not observed, so insights that arrive later show only
            // after the chapter changes.
            val insights = remember(page.stub.bookChapterId) { AskInsightsGraph.peek(page.stub.bookChapterId) }
            // Starts false for each selection and flips only once `isPassageQuestion` returns,
            // which then recomputes `others` below.
            var question by remember(refs) { mutableStateOf(false) }
            LaunchedEffect(refs) { question = withContext(Dispatchers.Default) { isPassageQuestion(shelf, refs) } }
            val others = remember(insights, refs, question) { OthersAskedRules.view(insights, refs, question) }
            // `AskAiGraph.policy()` is not a remember key, so a policy change is picked up only
            // when the selection changes.
            val bookOff = remember(refs) { BookAskAi.selectionOff(shelf.papers, AskAiGraph.policy(), refs) }
            BlSheet(close, "passage-sheet") {
                PassageSheetBody(
                    bookOff, shelf, refs, actions.value, page, state, close, others, res, context, actions,
                    AskAvailabilityRules.current(), nav, threads,
                )
            }
        }
        is ReaderSheet.OtherBooks -> OtherBooksEntry(nav, page?.stub?.bookId, sheet.lineRef, close)
        // Both reveal cases share one body. For a part reveal, only hidden groups whose ids are in
        // `sheet.groups` are kept: with hidden ids a, b, c and groups {b}, `open` is [b]. The
        // count passed on includes only groups with a non-null `q`.
        ReaderSheet.RevealAll, is ReaderSheet.RevealPart -> {
            val part = sheet is ReaderSheet.RevealPart
            val open = if (sheet is ReaderSheet.RevealPart) hidden.filter { it.id in sheet.groups } else hidden
            val tag = if (part) "reveal-part" else "reveal-all"
            BlSheet(close, "$tag-sheet") {
                CleanTitle(if (part) BookReaderCopy.REVEAL_PART_TITLE else BookReaderCopy.REVEAL_ALL_TITLE)
                // Confirming reveals exactly the `open` groups through `state.reveal` on the
                // caller's scope, then closes the sheet.
                with(RevealAllBody(open.count { it.q != null }, part, tag, { state.reveal(open, scope); close() }, close)) { invoke() }
            }
        }
        is ReaderSheet.Ask -> {
            // `substringBefore` returns the whole anchor when it has no comma, so "x,y" gives "x"
            // and "x" stays "x". Without an anchor, the first line ref of the page, or of its
            // loose lines, is used. If there is neither, the chapter id becomes null.
            val chapterRef = sheet.anchor?.substringBefore(',')
                ?: page?.let { (it.page?.lines ?: shelf.looseLines(it.pageId)).firstOrNull()?.ref?.value }
            // On a citation the sheet closes first. The reader jumps only when the target parses
            // into a `LineRef` whose page is on this shelf; otherwise the tap just closes the
            // sheet.
            AskSheet(
                chapterId = chapterRef?.let { ReaderLauncher.BOOK_PREFIX + it },
                anchor = sheet.anchor,
                topicId = sheet.topicId ?: topicId,
                onCite = { chapterId, anchor ->
                    close()
                    ReaderLauncher.bookTarget(chapterId, anchor)?.let { LineRef.parse(it) }?.let { ref ->
                        if (shelf.shelfPage(ref.pageId) != null) state.goTo(ref.pageId, ref, listOf(ref))
                    }
                },
                onDismiss = close,
                onRoute = { route -> close(); nav.push(route) },
                onWellbeing = { close(); nav.push(Route.Wellbeing) },
                originBook = page?.stub?.bookId,
                threadId = sheet.threadId,
                focusComposer = sheet.focus,
                startHistory = sheet.history,
                revealed = state.revealedQuestions(),
                onReveal = { cq -> state.revealAsked(cq) },
                onThread = { id -> state.askReturn = id },
                video = sheet.video,
            )
        }
        ReaderSheet.Bookmarks -> {
            // The body can bump this counter to rerun the effect below and reload the bookmarks.
            val refresh = remember { mutableIntStateOf(0) }
            var list by remember { mutableStateOf<List<SavedAnchor>?>(null) }
            LaunchedEffect(refresh.intValue) {
                list = withContext(Dispatchers.IO) {
                    // A failing `all()` is caught and treated as an empty list, so the sheet shows
                    // no bookmarks instead of loading forever.
                    ReaderAnchors.bookmarks(runCatching { state.repo.anchors?.all() }.getOrNull().orEmpty())
                }
            }
            BlSheet(close, "bookmarks-sheet") {
                with(BookmarksSheetBody(list, shelf, state, close, refresh)) { SheetBody() }
            }
        }
        ReaderSheet.Books -> BlSheet(close, "books-sheet") {
            CleanTitle(BookReaderCopy.BOOKS)
            BooksSheetContent(shelf, state, close, scope)
        }
        ReaderSheet.More -> {
            var count by remember { mutableStateOf<Int?>(null) }
            LaunchedEffect(Unit) {
                count = withContext(Dispatchers.IO) {
                    // Here the whole count sits inside `runCatching`, so a failure leaves `count`
                    // null rather than zero.
                    runCatching { ReaderAnchors.bookmarks(state.repo.anchors?.all().orEmpty()).size }.getOrNull()
                }
            }
            val threads by AskThreads.threads.collectAsState()
            val features by AskCapability.featuresFlow.collectAsState()
            val chapterId = page?.stub?.bookChapterId
            // Without an open page, the title is looked up with an empty book id.
            val feedbackContext = FeedbackContext(source = "reader", label = shelf.bookTitle(page?.stub?.bookId.orEmpty()), bookId = page?.stub?.bookId, chapterId = chapterId)
            val bookId = page?.stub?.bookId
            // The "other books" action exists only when there is a topic and
            // `ReaderTopics.printedElsewhere` finds it in another book; otherwise null is passed.
            val otherBooks: (() -> Unit)? = topicId?.takeIf { ReaderTopics.printedElsewhere(shelf.papers, it, bookId) }
                ?.let { id -> { close(); nav.push(Route.AllBooks(id)) } }
            BlSheet(close, "more-sheet") {
                MoreSheetContent(
                    res, topicId, chapterTopics, count, AskAvailabilityRules.current(),
                    threads.count { it.turns.isNotEmpty() }, AskInsightsGate.on(features), rememberReaderHeat(),
                    chapterId?.let { AskInsightsGraph.peek(it) }?.anyAsked, rememberBookTextSize(), context, state,
                    feedbackContext, FeedbackGraph.state.collectAsState(), { state.sheet = it }, onVideobook, otherBooks, close,
                )
            }
        }
        ReaderSheet.Report -> {
            val first = state.selection.firstOrNull()
            // A report needs an open page and uses only the first selected line ref; without them
            // nothing is drawn while the sheet stays set.
            if (page == null || first == null) return
            // Remembered without keys, so the chosen kind and note last only while this sheet
            // stays in composition.
            val kind = remember { mutableStateOf<ReaderReportKind?>(null) }
            val note = remember { mutableStateOf("") }
            val colors = Bl.colors
            BlSheet(close, "report-sheet") {
                CleanTitle(BookReaderCopy.REPORT)
                // The sheet closes before filing, and the filing runs on the caller's `scope`, so
                // it continues after the sheet leaves composition.
                with(ReportSheetBody(colors, kind, note) { k, n ->
                    close()
                    scope.launch { FileReportAction(repo, page, k, n, first, state)() }
                }) { invoke() }
            }
        }
        ReaderSheet.Search -> BlSheet(close, "search-sheet") {
            // Built once per shelf, so the `today` and `myBooks` values read here stay fixed for
            // that shelf.
            val search = remember(shelf) { BookSearch(shelf, state.today, state.myBooks) }
            // `query` follows typing and `asked` holds the submitted text; only a change to
            // `asked` reruns the search. Both start from `state.lastSearch`.
            val query = remember { mutableStateOf(state.lastSearch) }
            val asked = remember { mutableStateOf(state.lastSearch) }
            var rows by remember { mutableStateOf<List<SearchRowGroup>?>(null) }
            LaunchedEffect(asked.value) {
                // Saving the submitted text lets a reopened search sheet start with it.
                state.lastSearch = asked.value
                // Blank text clears the results to null, which hides the count line and every
                // group.
                rows = if (asked.value.isBlank()) null
                else withContext(Dispatchers.Default) { SearchRowsLoader(search, asked.value, state).load() }
            }
            val keyboard = LocalSoftwareKeyboardController.current
            CleanTitle(BookReaderCopy.SEARCH)
            CleanField(
                value = query.value,
                onValueChange = { query.value = it },
                placeholder = BookReaderCopy.SEARCH_HINT,
                onSubmit = { asked.value = query.value; keyboard?.hide() },
                testTag = "reader-search-field",
                imeAction = ImeAction.Search,
                trailing = { with(SearchGoField(keyboard, query, asked)) { Content() } },
            )
            rows?.let { groups ->
                val n = groups.sumOf { it.rows.size }
                GreyLine(if (n == 0) BookReaderCopy.SEARCH_EMPTY else BookReaderCopy.searchCount(n, asked.value))
                val colors = Bl.colors
                groups.forEach { g ->
                    CleanLabel(g.title)
                    // The last row of each group drops its divider.
                    g.rows.forEachIndexed { i, row ->
                        CleanRow(
                            title = row.text,
                            subtitle = row.meta,
                            leading = { SearchRowLead(row).Content() },
                            onClick = { close(); state.goTo(row.ref.pageId, row.ref, listOf(row.ref)) },
                            noDivider = i == g.rows.lastIndex,
                            testTag = "reader-search-row",
                            titleContent = { SearchRowText(row, asked.value, colors.amberSoft, colors).Content() },
                        )
                    }
                }
            }
        }
        is ReaderSheet.Past -> {
            // Keyed on the item ids, so new ids reset the rows to null until `PastSheetRowsLoader`
            // finishes on `Dispatchers.Default`.
            var rows by remember(sheet.itemIds) { mutableStateOf<List<PastRow>?>(null) }
            LaunchedEffect(sheet.itemIds) { rows = withContext(Dispatchers.Default) { PastSheetRowsLoader(shelf, sheet.itemIds)(this) } }
            // Serialises the ids as an object like {"item":["a","b"]}.
            val preset = JSONObject().put("item", JSONArray(sheet.itemIds)).toString()
            BlSheet(close, "past-sheet") {
                CleanTitle(BookReaderCopy.PAST)
                // Picking a row closes the sheet and pushes the question bank route with the value
                // the body hands back.
                PastSheetBody(rows, { p -> close(); nav.push(Route.QuestionBank(p)) }, preset).Content()
            }
        }
    }
}

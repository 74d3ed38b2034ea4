/*
 * Shows one topic's material gathered across books as a screen with loading, empty, unmapped and
 * content states, derived from the repository's learning snapshot. The composable collects the
 * snapshot, builds an AllBooksState through TopicDocument on a background dispatcher, and renders
 * it. Taps on the printed document either toggle collapsed sections, open the other-books sheet,
 * open the reader at a line, or open a report sheet. Sheet selections and collapsed sections live
 * in saveable strings so they survive recreation. Two helpers build a question-bank filter and
 * open the reader at a line reference.
 */
package com.ixdevia.student.spike.crossbook

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.BuildConfig
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.store.LearningGraph
import com.ixdevia.student.spike.learn.store.LearningSnapshot
import com.ixdevia.student.spike.ui.FrostedTopBar
import com.ixdevia.student.spike.ui.PendingCheckPill
import com.ixdevia.student.spike.ui.card.PrintedTap
import com.ixdevia.student.spike.ui.card.PrintedTopicView
import com.ixdevia.student.spike.ui.clean.CleanCta
import com.ixdevia.student.spike.ui.clean.GreyLine
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.report.ReportCopy
import com.ixdevia.student.spike.ui.report.ReportSheet
import com.ixdevia.student.spike.ui.state.LoadingSkeleton
import com.ixdevia.student.spike.ui.state.SkeletonKind
import com.ixdevia.student.spike.ui.theme.Bl
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The all-books view of one topic: a back-nav [FrostedTopBar], the pending-check pill, the
 * printed topic document built by [TopicDocument], the "other books" sheet, the report sheet and
 * a snackbar host.
 *
 * <p>Collapsed sections are kept as a newline-joined saveable string keyed by the topic; the
 * [AllBooksState] is produced off the snapshot and rebuilt whenever its inputs change.
 */
@Composable
fun AllBooksEntry(
    nav: Navigator,
    topicId: String,
    subtopicId: String?,
) {
    val context = LocalContext.current
    val repo = remember { LearningGraph.repository(context.applicationContext) }
    val snapshot: LearningSnapshot? by repo.snapshot.collectAsState()

    val colors = Bl.colors
    // Keyed on topicId, so moving to another topic starts with nothing collapsed; a plain String
    // is saveable without a custom saver, which is why the set is stored joined by newlines.
    val collapsedIds = rememberSaveable(topicId) {
        mutableStateOf("")
    }
    // The filter drops the single empty segment that splitting an empty string yields, so ""
    // decodes to an empty set and "a\nb" decodes to {a, b}.
    val collapsed = collapsedIds.value.split('\n').filter { it.isNotEmpty() }.toSet()

    // Holds a chip's display name and book id packed as "name\nbookId"; null means the sheet is
    // closed.
    var otherBooks by rememberSaveable { mutableStateOf<String?>(null) }
    var reportTarget by rememberSaveable { mutableStateOf<String?>(null) }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    val resolved = snapshot
    val papers = resolved?.papers
    val profile = resolved?.profile
    val myBooks = profile?.myBooks.orEmpty()
    // Until a profile exists, the document is built bilingual with motion enabled.
    val bilingual = profile?.bilingual ?: true
    val reduceMotion = profile?.reduceMotion ?: false
    // Falls back to 0 only while there is no snapshot, a case the producer turns into Loading
    // before `now` is read.
    val now = resolved?.now ?: 0L

    // produceState restarts its producer whenever any listed key changes, so editing collapsed
    // rebuilds the whole document. `now` is not a key, so a time change alone does not trigger a
    // rebuild.
    val state = produceState<AllBooksState>(
        initialValue = AllBooksState.Loading,
        papers,
        topicId,
        myBooks,
        collapsed,
        bilingual,
        reduceMotion,
        resolved == null,
    ) {
        // With no snapshot yet, the state is reset to Loading and nothing is built.
        if (resolved == null) {
            value = AllBooksState.Loading
            return@produceState
        }
        // Building the document is kept off the main thread.
        value = withContext(Dispatchers.Default) {
            // The trailing lambda supplies the printed topic for each id; runCatching turns a
            // failure for one id into null for TopicDocument instead of aborting the build.
            TopicDocument.state(
                papers,
                topicId,
                myBooks,
                collapsed,
                bilingual,
                reduceMotion,
                now,
            ) { _, id ->
                runCatching {
                    repo.engine().printedTopic(id, myBooks, bilingual, reduceMotion)
                }.getOrNull()
            }
        }
    }.value

    // Loading and NoContent carry no title, so the top bar shows the fixed fallback label for
    // them.
    val title = when (val s = state) {
        is AllBooksState.Content -> s.title
        is AllBooksState.NothingMapped -> s.title
        else -> "\u09b8\u09ac \u09ac\u0987\u09df\u09c7"
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.card)
            .testTag("all-books"),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            FrostedTopBar(title = title, onBack = { nav.pop() })
            when (val s = state) {
                AllBooksState.Loading -> LoadingSkeleton(SkeletonKind.List)
                AllBooksState.NoContent -> GreyLine(
                    "\u098f\u0996\u09a8\u09cb \u0995\u09cb\u09a8\u09cb \u0985\u09a7\u09cd\u09af\u09be\u09df \u09a8\u09c7\u0987",
                    Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
                    BlIcons.bookOpen,
                    "all-books-no-content",
                )
                is AllBooksState.NothingMapped -> Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 18.dp, vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    GreyLine(
                        text = "\u098f\u0987 \u099f\u09aa\u09bf\u0995\u09c7\u09b0 \u0995\u09cb\u09a8\u09cb \u0985\u0982\u09b6 \u098f\u0996\u09a8\u09cb \u09ac\u0987\u0997\u09c1\u09b2\u09cb \u09a5\u09c7\u0995\u09c7 \u09ac\u09b8\u09be\u09a8\u09cb \u09b9\u09df\u09a8\u09bf",
                        icon = BlIcons.bookOpen,
                        testTag = "all-books-nothing",
                    )
                    CleanCta(
                        "\u098f\u0987 \u099f\u09aa\u09bf\u0995\u09c7\u09b0 \u099b\u09be\u09aa\u09be \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8",
                        { nav.push(Route.QuestionBank(bankPreset(s.topicId))) },
                        Modifier.fillMaxWidth(),
                        true,
                        true,
                        testTag = "all-books-bank",
                    )
                }
                is AllBooksState.Content -> {
                    // The pill appears only when at least one entry in the document is unreviewed.
                    if (s.doc.unreviewed > 0) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                        ) {
                            PendingCheckPill()
                        }
                    }
                    // Line taps open the reader through openReader. Report taps set reportTarget
                    // to the entry's label, or to the raw freshKey when no label exists. Any other
                    // tap kind is ignored. The initial topic is passed only when subtopicId is one
                    // of the document's subtopics, otherwise null.
                    PrintedTopicView(
                        json = s.doc.json,
                        onTap = { tap ->
                            when (tap) {
                                is PrintedTap.Section -> {
                                    // Toggles membership: with collapsed = {a}, tapping a gives {}
                                    // and tapping b gives {a, b}.
                                    val next = if (tap.subtopicId in collapsed) {
                                        collapsed - tap.subtopicId
                                    } else {
                                        collapsed + tap.subtopicId
                                    }
                                    // Writing back changes collapsed, which is a produceState key,
                                    // so the document is rebuilt with the new sections folded.
                                    collapsedIds.value = next.joinToString("\n")
                                }
                                is PrintedTap.Chip -> {
                                    // The label comes from the first lookup that succeeds: the
                                    // book-specific chip entry keyed by (itemId, bookId), then the
                                    // topic-wide entry for itemId, then the raw itemId.
                                    val name = s.doc.chipItems[tap.itemId to tap.bookId]
                                        ?: s.doc.entryItems[tap.itemId]
                                        ?: tap.itemId
                                    // Setting a non-null value here is what makes the other-books
                                    // sheet appear below.
                                    otherBooks = name + "\n" + tap.bookId
                                }
                                is PrintedTap.Line -> openReader(nav, papers.orEmpty(), tap.ref)
                                is PrintedTap.Report -> reportTarget =
                                    s.doc.entryItems[tap.freshKey] ?: tap.freshKey
                                else -> {}
                            }
                        },
                        topic = subtopicId?.takeIf { it in s.doc.subtopics },
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .testTag("all-books-doc"),
                    )
                }
            }
        }
        // Declared after the Column inside the Box, so the snackbar draws over the document,
        // aligned bottom-centre and lifted clear of the navigation bar.
        SnackbarHost(
            hostState = snackbar,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(16.dp),
        )
    }

    // Unpacks the string written at the chip tap. The first segment is passed as bookId and the
    // second, when present, as preferBookId.
    otherBooks?.let { packed ->
        val parts = packed.split('\n')
        OtherBooksSheet(
            nav = nav,
            bookId = parts[0],
            lineRef = null,
            preferBookId = parts.getOrNull(1),
            showAllBooksLink = false,
            onDismiss = { otherBooks = null },
        )
    }

    // The paper is looked up from the item id each composition. The label is computed even when no
    // paper matches.
    reportTarget?.let { itemId ->
        val paper = CrossBookReports.paperOf(papers.orEmpty(), itemId)
        ReportSheet(
            targetLabel = CrossBookReports.targetLabel(paper, itemId),
            kinds = CrossBookReports.KINDS,
            onSubmit = { kind, note ->
                reportTarget = null
                if (paper != null) {
                    // A report is filed only when a paper was found; in either case the sheet has
                    // already closed because reportTarget was cleared first.
                    scope.launch {
                        // Any exception from filing is swallowed, so the confirmation snackbar
                        // below is shown after the attempt whether or not it threw.
                        runCatching {
                            // Each report gets a fresh random UUID, the repository clock's time,
                            // the build's version name and the fixed surface "virtual-book".
                            repo.fileReport(
                                CrossBookReports.report(
                                    reportId = UUID.randomUUID().toString(),
                                    now = repo.clock.now(),
                                    appVersion = BuildConfig.VERSION_NAME,
                                    lp = paper,
                                    itemId = itemId,
                                    kind = kind,
                                    note = note,
                                    surface = "virtual-book",
                                ),
                            )
                        }
                        snackbar.showSnackbar(ReportCopy.confirmation())
                    }
                }
            },
            onDismiss = { reportTarget = null },
        )
    }
}

/** The question-bank preset that filters the bank to this topic. */
fun bankPreset(topicId: String): String =
    JSONObject().put("topic", JSONArray().put(topicId)).toString()

/** Opens the shared reader at [ref], taking book and edition from the first paper that knows
 *  the ref's page. */
fun openReader(nav: Navigator, papers: List<LoadedPaper>, ref: String) {
    // An unparseable ref, or one without a page id, returns without navigating.
    val line = LineRef.parse(ref) ?: return
    val pageId = line.pageId ?: return
    // Papers are tried in list order, and for each one the lines stub is checked before the stubs
    // map; the first non-null stub wins.
    val stub = papers.firstNotNullOfOrNull { p ->
        p.paper.lines.stub(pageId) ?: p.paper.stubs[pageId]
    }
    // When no paper knows the page, the reader is opened with only the ref and null book and
    // edition ids.
    nav.push(Route.BookReader(ref, stub?.bookId, stub?.editionId))
}

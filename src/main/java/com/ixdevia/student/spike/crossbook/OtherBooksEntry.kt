/*
 * Shows a sheet listing how other books cover the concept behind a book line, resolved from the
 * repository's live snapshot. The snapshot passes through OtherBooksModel.resolve into a state
 * that picks loading, no-concept, not-on-phone or ready content. In the ready case, shownTabs
 * chooses the tabs that feed a printed document, per-book reader rows, a more-books row and an
 * all-books link. Navigation from the sheet calls onDismiss before moving on. A report tap stores
 * a saved key that opens a ReportSheet, which files the report in a coroutine and then shows a
 * snackbar.
 */
package com.ixdevia.student.spike.crossbook

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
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
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.BuildConfig
import com.ixdevia.student.spike.app.MainTab
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.learn.store.LearningGraph
import com.ixdevia.student.spike.ui.BlIconButton
import com.ixdevia.student.spike.ui.card.PrintedTap
import com.ixdevia.student.spike.ui.card.PrintedTopicView
import com.ixdevia.student.spike.ui.clean.CleanCta
import com.ixdevia.student.spike.ui.clean.CleanRow
import com.ixdevia.student.spike.ui.clean.CleanTitle
import com.ixdevia.student.spike.ui.clean.GreyLine
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.report.ReportCopy
import com.ixdevia.student.spike.ui.report.ReportSheet
import com.ixdevia.student.spike.ui.sheet.BlSheet
import com.ixdevia.student.spike.ui.state.LoadingSkeleton
import com.ixdevia.student.spike.ui.state.SkeletonKind
import java.util.UUID
import kotlinx.coroutines.launch

/** The other-books sheet with no preferred book and the all-books link shown. */
@Composable
fun OtherBooksEntry(nav: Navigator, bookId: String?, lineRef: String?, onDismiss: () -> Unit) =
  OtherBooksSheet(nav, bookId, lineRef, preferBookId = null, showAllBooksLink = true, onDismiss)

/**
 * Sheet body shared by the entry points; preferBookId and showAllBooksLink shape which tabs and
 * links appear.
 */
@Composable
fun OtherBooksSheet(
  nav: Navigator,
  bookId: String?,
  lineRef: String?,
  preferBookId: String?,
  showAllBooksLink: Boolean,
  onDismiss: () -> Unit,
) {
  val context = LocalContext.current
  // Remembered so recompositions reuse one repository built from the application context.
  val repository = remember { LearningGraph.repository(context.applicationContext) }
  val snapshot by repository.snapshot.collectAsState()
  // Copied to a plain local so the null check below can smart-cast it; the delegated property
  // cannot be smart-cast.
  val snap = snapshot
  // With no snapshot or no profile, the list of own books is empty.
  val myBooks = snap?.profile?.myBooks ?: emptyList()
  val papers = snap?.papers
  // The day number re-keys the resolution when the date changes.
  val day = (snap?.now ?: 0L) / 86_400_000L

  // Resolution reruns only when one of these keys changes; snap.now moving within the same day
  // does not recompute it. For example, a now of 172_800_000 gives day 2 until midnight UTC.
  val state = remember(papers, bookId, lineRef, myBooks, preferBookId, day) {
    if (snap == null) OtherBooksState.Loading
    else OtherBooksModel.resolve(papers, bookId, lineRef, myBooks, snap.now, preferBookId)
  }
  // Collapsed subtopic ids, saved as one newline-joined string.
  var folded by rememberSaveable { mutableStateOf("") }
  // Empty entries are dropped, so "" gives an empty set and "a\nb" gives {a, b}.
  val collapsed = folded.split('\n').filter { it.isNotEmpty() }.toSet()
  // Holds the freshKey of the line being reported; a non-null value opens the ReportSheet below,
  // and saving it lets the sheet survive recreation.
  var reporting by rememberSaveable { mutableStateOf<String?>(null) }
  val snackbar = remember { SnackbarHostState() }
  val scope = rememberCoroutineScope()

  // Dismisses this sheet before pushing, so the new route is not covered by it.
  val go: (Route) -> Unit = { r -> onDismiss(); nav.push(r) }

  BlSheet(onDismiss, "other-books", false) {
    // Caps the sheet at 88% of the available height.
    Column(Modifier.fillMaxWidth().fillMaxHeight(0.88f)) {
      Row(Modifier.fillMaxWidth().padding(start = 18.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        CleanTitle(
          "\u0985\u09a8\u09cd\u09af \u09ac\u0987\u09df\u09c7",
          Modifier.weight(1f),
          "other-books-title",
        )
        BlIconButton(BlIcons.x, "\u09ac\u09a8\u09cd\u09a7 \u0995\u09b0\u09cb", onClick = onDismiss, modifier = Modifier.testTag("other-books-close"))
      }
      // weight(1f) gives the scrolling body the height left under the title row.
      Column(
        Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp)
          .navigationBarsPadding().padding(bottom = 18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
      ) {
        when (val s = state) {
          OtherBooksState.Loading -> LoadingSkeleton(SkeletonKind.List)
          OtherBooksState.NoConcept -> GreyLine("\u09b6\u09c1\u09a7\u09c1 \u098f\u0987 \u09ac\u0987\u09df\u09c7", icon = BlIcons.bookOpen, testTag = "other-books-only-here")
          OtherBooksState.NotOnPhone -> CleanRow(
            title = "\u098f\u0987 \u09ac\u0987\u09df\u09c7\u09b0 \u0985\u0982\u09b6 \u09ab\u09cb\u09a8\u09c7 \u09a8\u09c7\u0987 \u00b7 \u09a8\u09be\u09ae\u09be\u0993",
            subtitle = null,
            trailing = { Icon(BlIcons.chevronRight, contentDescription = null) },
            onClick = { go(Route.Tab(MainTab.Book)) },
            noDivider = true,
            testTag = "other-books-not-on-phone",
          )
          is OtherBooksState.Ready -> {
            val sheet = s.sheet
            // The second argument is true only when a line was given and no book is preferred.
            val tabs = OtherBooksModel.shownTabs(sheet, lineRef != null && preferBookId == null)
            // The explanatory note needs at least one tab and a non-singleton sheet; otherwise the
            // same only-here line as NoConcept is shown.
            if (tabs.isNotEmpty() && !sheet.singleton) {
              GreyLine(
                "\u098f\u0995\u0987 \u0995\u09a5\u09be \u0985\u09a8\u09cd\u09af \u09ac\u0987 \u0995\u09c0\u09ad\u09be\u09ac\u09c7 \u09b2\u09bf\u0996\u09c7\u099b\u09c7\u0964 \u099b\u09c1\u0981\u09b2\u09c7 \u09b8\u09c7\u0987 \u09aa\u09be\u09a4\u09be\u09df \u09af\u09be\u09ac\u09c7\u0964",
                testTag = "other-books-note",
              )
            } else {
              GreyLine("\u09b6\u09c1\u09a7\u09c1 \u098f\u0987 \u09ac\u0987\u09df\u09c7", icon = BlIcons.bookOpen, testTag = "other-books-only-here")
            }
            // The printed document is drawn from the paper whose id matches the resolved sheet.
            val paper = (papers ?: emptyList()).firstOrNull { it.paper.paperId == sheet.paperId }
            // A singleton sheet shows the document only when no line was given.
            if (paper != null && tabs.isNotEmpty() && (!sheet.singleton || lineRef == null)) {
              val profile = snap?.profile
              // Rebuilt only when tabs, folding or the two profile flags change; a missing profile
              // defaults to bilingual on and reduced motion off.
              val document = remember(tabs, collapsed, profile?.bilingual, profile?.reduceMotion) {
                OtherBooksModel.documentAll(paper, tabs, collapsed, profile?.bilingual ?: true, profile?.reduceMotion ?: false)
              }
              // A Section tap toggles that subtopic: with {a} folded, tapping a leaves the set
              // empty and stores "". A Line tap dismisses and opens the reader, a Report tap sets
              // reporting, and other taps do nothing.
              PrintedTopicView(
                document,
                { tap ->
                  when (tap) {
                    is PrintedTap.Section -> folded = (
                      if (tap.subtopicId in collapsed) collapsed - tap.subtopicId else collapsed + tap.subtopicId
                    ).joinToString("\n")
                    is PrintedTap.Line -> { onDismiss(); openReader(nav, papers ?: emptyList(), tap.ref) }
                    is PrintedTap.Report -> reporting = tap.freshKey
                    else -> {}
                  }
                },
                modifier = Modifier.fillMaxWidth().testTag("other-books-item"),
              )
            }
            // Rows that open the reader at the first matching line of each book.
            val items = tabs.filter { it.text && it.firstLine != null }
            // Only text tabs with a known first line get a row, since the route needs that line.
            if (items.isNotEmpty()) {
              Column(Modifier.fillMaxWidth()) {
                // The last row drops its divider only when no more-books row follows it.
                items.forEachIndexed { index, item ->
                  CleanRow(
                    title = CrossBookCopy.source(item.bookTitle, item.page),
                    subtitle = listOfNotNull(
                      if (item.mine) "\u0986\u09ae\u09be\u09b0 \u09ac\u0987" else null,
                      "\u098f\u0987 \u09aa\u09be\u09a4\u09be\u09df \u09af\u09be\u0993",
                    ).joinToString(" \u00b7 "),
                    trailing = { Icon(BlIcons.chevronRight, contentDescription = null) },
                    onClick = { go(Route.BookReader(lineRef = item.firstLine, bookId = item.bookId, editionId = item.editionId)) },
                    noDivider = index == items.lastIndex && sheet.notOnPhone.isEmpty(),
                    testTag = "other-books-open-${item.bookId}",
                  )
                }
              }
            }
            // Books not on the phone are summarised in one counted row that leads to the Book tab.
            if (sheet.notOnPhone.isNotEmpty()) CleanRow(
              title = CrossBookCopy.moreBooks(sheet.notOnPhone.size),
              subtitle = null,
              trailing = { Icon(BlIcons.chevronRight, contentDescription = null) },
              onClick = { go(Route.Tab(MainTab.Book)) },
              noDivider = true,
              testTag = "other-books-more",
            )
            // The all-books link needs a singleton sheet, the link enabled and a known topic;
            // OtherBooksEntry always enables it.
            if (sheet.singleton && showAllBooksLink && sheet.topicId != null) {
              CleanCta(
                "\u09b8\u09ac \u09ac\u0987\u09df\u09c7 \u09a6\u09c7\u0996\u09cb",
                { go(Route.AllBooks(sheet.topicId, sheet.subtopicId)) },
                Modifier.fillMaxWidth(),
                true,
                true,
                icon = BlIcons.bookOpen,
                testTag = "other-books-all",
              )
            }
          }
        }
        // The snackbar host sits at the end of the scrolling body, after the content.
        SnackbarHost(snackbar)
      }
    }
  }
  // Copied to a local so the null check smart-casts the saved state.
  val targetKey = reporting
  if (targetKey != null) {
    // paperOf may return null; a label is still built and the sheet still opens.
    val paper = CrossBookReports.paperOf(papers ?: emptyList(), targetKey)
    val target = CrossBookReports.targetLabel(paper, targetKey)
    val kinds = CrossBookReports.KINDS
    // Submitting clears reporting first, so the sheet closes before filing; a report is filed only
    // when the paper was found.
    ReportSheet(
      targetLabel = target,
      kinds = kinds,
      onSubmit = { kind, reason ->
        reporting = null
        if (paper != null) {
          scope.launch {
            // Failures from fileReport are caught and dropped, so the confirmation below shows
            // whether or not filing succeeded.
            runCatching {
              // Each report gets a fresh random UUID, the repository clock's time, the app version
              // name and the fixed "alternates" source.
              repository.fileReport(CrossBookReports.report(
                UUID.randomUUID().toString(), repository.clock.now(), BuildConfig.VERSION_NAME,
                paper, targetKey, kind, reason, "alternates",
              ))
            }
            // Runs after the filing attempt in the same coroutine, so the confirmation appears
            // once the attempt has ended.
            snackbar.showSnackbar(ReportCopy.confirmation())
          }
        }
      },
      onDismiss = { reporting = null },
    )
  }
}

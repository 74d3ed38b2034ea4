/*
 * Composes the board body for one selected book topic from state and data that the caller has
 * already built: a progress bar, a read or next-step hero, a practice list with a review-only
 * filter, a no-question line, helper rows and a pending-check pill. Taps either push routes on the
 * shared Navigator or set MutableState holders owned by the caller (sheetFor, noQuestionsOpen,
 * bossOpen, help, reviewOnly), so sheets and dialogs are drawn elsewhere. A read-done tap takes a
 * timestamp from bookBoardBodyStamp, which advances lastStamp, and then bookBoardBodyRecord
 * launches the write on the given scope. The ref.noLoop flag switches the layout: it hides
 * progress and the boss row and hands the whole hero to BoardHero.
 */
package com.ixdevia.student.spike.mission

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ixdevia.student.spike.app.MainTab
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.learn.engine.LearningEvent
import com.ixdevia.student.spike.learn.engine.SessionRequest
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.LearningSnapshot
import com.ixdevia.student.spike.map.MapPracticeFilter
import com.ixdevia.student.spike.ui.PendingCheckPill
import com.ixdevia.student.spike.ui.board.BoardCell
import com.ixdevia.student.spike.ui.board.BoardUi
import com.ixdevia.student.spike.ui.clean.MapCta
import com.ixdevia.student.spike.ui.clean.MapLabel
import com.ixdevia.student.spike.ui.clean.MapLink
import com.ixdevia.student.spike.ui.clean.MapMeta
import com.ixdevia.student.spike.ui.clean.MapProgress
import com.ixdevia.student.spike.ui.clean.MapRow
import com.ixdevia.student.spike.ui.theme.Bl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * নির্বাচিত বইয়ের বোর্ড শরীর: অগ্রগতি, হিরো CTA, অনুশীলন, প্রশ্ন ছাড়া অংশ,
 * সব-বইয়ের সারি, সহায়তা, এবং অমীমাংসিত সূচক। বাইরের অবস্থা/ডেটা আগেই তৈরি
 * করা — এখানে শুধু ব্যবহার করা হয়।
 */
@Composable
internal fun BookBoardBodyContent(
    ref: BookTopicRef,
    board: BoardUi,
    hero: BoardHeroUi,
    nav: Navigator,
    scope: CoroutineScope,
    repo: LearningRepository,
    snap: LearningSnapshot,
    topicId: String,
    tiles: List<TypeTileUi>,
    noQuestion: List<BoardCell>,
    lastStamp: MutableLongState,
    noLoopRead: State<Known<BoardRead>?>,
    visibleDueCount: Int,
    reviewOnly: MutableState<Boolean>,
    typeGroups: List<TypeGroupUi>,
    dueIds: Set<String>,
    cellId: String,
    sheetFor: MutableState<String?>,
    noQuestionsOpen: MutableState<Boolean>,
    bossRow: BossRowUi,
    bossOpen: MutableState<Boolean>,
    help: MutableState<Boolean>,
) {
  Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
          // অগ্রগতি — লুপ ছাড়া টপিকে দেখানো হয় না।
          if (!ref.noLoop) {
            // When summary returns null, no progress bar is drawn at all, and fraction is only
            // computed for boards that have a summary.
            TopicBoardModel.summary(board)?.let {
              MapProgress(
                  TopicBoardModel.fraction(board),
                  Modifier.testTag("book-progress"),
                  it,
              )
            }
          }

          // ── হিরো ───────────────────────────
          val onCta: () -> Unit =
              remember(hero, nav) {
                {
                  // The remember keys keep this lambda identical across recompositions until hero
                  // or nav changes. A Session action becomes a serialised session route, and an
                  // Open action pushes its route unchanged.
                  when (val action = hero.action) {
                    is BoardAction.Session ->
                        bookBoardBodyStartSession(nav = nav, request = action.request)
                    is BoardAction.Open -> nav.push(action.route)
                  }
                }
              }
          // The timestamp is taken when the tap happens, not during composition, so repeated taps
          // on the same snapshot still get increasing stamps.
          val onQuiet: (BoardQuiet) -> Unit =
              remember(scope, repo, snap, topicId, nav) {
                { q: BoardQuiet ->
                  when (q) {
                    // পড়া শেষের ঘটনা রেকর্ড করা হয়
                    BoardQuiet.ReadDone ->
                        bookBoardBodyRecord(
                            scope = scope,
                            repo = repo,
                            event =
                                MissionEvents.readDone(
                                    now = bookBoardBodyStamp(snap, lastStamp),
                                    topicId = topicId,
                                ),
                        )
                    // OtherTopic switches to the Map tab rather than opening a specific topic.
                    BoardQuiet.OtherTopic -> nav.push(Route.Tab(MainTab.Map))
                    // প্রশ্ন ব্যাংক বর্তমান টপিকের preset দিয়ে খোলে
                    BoardQuiet.Bank -> nav.push(Route.QuestionBank(BookBoards.bankPreset(topicId)))
                  }
                }
              }
          if (ref.noLoop) {
            // For topics without a loop, BoardHero receives only whether a read record is known,
            // which is true when noLoopRead holds any non-null value.
            BoardHero(hero, noLoopRead.value != null, onCta, onQuiet)
          } else {
            // পড়ার হিরো হলে মূল CTA চলে, নইলে বইয়ের পড়ার route খোলে।
            val onReadCta =
                remember(hero, onCta, nav, ref) {
                  {
                    // The read button is always shown for loop topics. It runs the hero's own
                    // action only when the hero is a Read hero, and otherwise opens the book's
                    // read route for ref.topic.
                    if (hero.kind == BoardHeroKind.Read) {
                      onCta()
                    } else {
                      nav.push(BookBoards.readRoute(ref.topic))
                    }
                  }
                }
            MapCta(
                label = "বইয়ে পড়ো",
                onClick = onReadCta,
                testTag = "board-read-book",
            )
            // The done link appears only beside a Read hero. It routes through onQuiet, so tapping
            // it records a readDone event.
            if (hero.kind == BoardHeroKind.Read) {
              val onDone = remember(onQuiet) { { onQuiet(BoardQuiet.ReadDone) } }
              MapLink(
                  label = "পড়া হয়ে গেছে",
                  onClick = onDone,
                  testTag = "board-read-done",
              )
            } else {
              // Non-read heroes show a title, an optional meta line passed through
              // BookBoardCopy.friendly, the main CTA and an optional quiet link.
              MapMeta(hero.title, Modifier.testTag("board-hero-title"))
              hero.meta?.let { MapMeta(BookBoardCopy.friendly(it), Modifier.testTag("board-hero-meta")) }
              MapCta(label = hero.cta, onClick = onCta, testTag = "board-cta")
              hero.quiet?.let { q ->
                val label = TopicBoardModel.quietLabel(q)
                // Keying on q rebuilds the click lambda when the hero's quiet action changes, so
                // the link never sends a stale action.
                val onQ = remember(onQuiet, q) { { onQuiet(q) } }
                MapLink(label = label, onClick = onQ)
              }
            }
          }

          // ── অনুশীলন — প্রকার তালিকা ──────────
          if (tiles.isNotEmpty()) {
            // The practice section is skipped entirely when there are no type tiles.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
              MapLabel("অনুশীলন")
              // The filter shows the tile count and the visible due count. Toggling it writes
              // reviewOnly, which MapQuestionGroups reads below in the same recomposition.
              MapPracticeFilter(
                  shown = tiles.size,
                  due = visibleDueCount,
                  filterOn = reviewOnly.value,
                  onFilterChange = { reviewOnly.value = it },
              )
              // cellId marks the selected cell. Tapping a cell stores its id in sheetFor, and the
              // caller decides what to show for that id.
              MapQuestionGroups(
                  topicId = topicId,
                  groups = typeGroups,
                  due = dueIds,
                  reviewOnly = reviewOnly.value,
                  selectedCellId = cellId,
                  onCell = { sheetFor.value = it },
              )
            }
          }

          // ── প্রশ্ন ছাড়া অংশ — ট্যাপে তালিকা খোলে ──
          if (noQuestion.isNotEmpty() || (!ref.noLoop && tiles.isNotEmpty())) {
            // The section is entered when there are no-question cells, or when a loop topic has
            // tiles. Even then nothing is drawn unless noQuestionLine returns a line, so the
            // Column can end up empty.
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
              // heightIn keeps the tap target at least 44dp tall. The padding comes after
              // clickable, so it lies inside the clickable area. A tap only sets noQuestionsOpen
              // to true.
              BookBoards.noQuestionLine(board)?.let { line ->
                Text(
                    line,
                    modifier =
                        Modifier.fillMaxWidth()
                            .heightIn(min = 44.dp)
                            .clickable(role = Role.Button) { noQuestionsOpen.value = true }
                            .padding(vertical = 10.dp)
                            .testTag("book-no-questions"),
                    color = Bl.colors.textSub,
                    fontWeight = FontWeight.SemiBold,
                    style = Bl.type.small,
                )
              }
            }
          }

          // ── সহায়ক সারি ───────────────────────────────
          Column(verticalArrangement = Arrangement.Top) {
            // The topic check row exists only for loop topics. It is disabled while boss.open is
            // false, and a tap sets bossOpen.
            if (!ref.noLoop) {
              val boss = bossRow
              MapRow(
                  title = "টপিক যাচাই",
                  modifier = Modifier.testTag("board-boss-row"),
                  meta = boss.meta,
                  leading = { Icon(Icons.Outlined.CheckCircle, contentDescription = null) },
                  onClick = remember(bossOpen) { { bossOpen.value = true } },
                  disabled = !boss.open,
                  metaTag = "board-boss-meta",
              )
            }
            // This row opens every book's text for the current topic; see
            // bookBoardBodyOpenAllBooks.
            val onAllBooks = remember(nav, topicId) { { bookBoardBodyOpenAllBooks(nav, topicId) } }
            MapRow(
                title = "সব বইয়ে পড়ো",
                modifier = Modifier.testTag("board-row-all-books"),
                meta = "এই টপিকের সব বইয়ের লেখা এক জায়গায়",
                leading = { Icon(Icons.Outlined.Search, contentDescription = null) },
                onClick = onAllBooks,
            )
            BoardResourcesRow(snap, topicId)
            // The help row only sets help to true, and the caller owns the explanation it opens.
            MapRow(
                title = "অগ্রগতি কীভাবে হিসাব হয়",
                modifier = Modifier.testTag("board-help"),
                meta = "পড়া, অনুশীলন ও রিভিশনের হিসাব",
                leading = { Icon(Icons.Outlined.Info, contentDescription = null) },
                onClick = remember(help) { { help.value = true } },
            )
          }

          // যাচাই বাকি থাকলে সূচক দেখানো হয়
          if (ref.unreviewed) {
            // The pill depends only on ref.unreviewed, so it appears for loop and non-loop topics
            // alike.
            PendingCheckPill()
          }
        }
}

/** Starts a session on [request] over the board. */
private fun bookBoardBodyStartSession(nav: Navigator, request: SessionRequest) {
    // The session request travels inside the route as its JSON form, so it must serialise fully
    // through toJson.
    nav.push(Route.Session(request.toJson()))
}

/** Records [event] off the composition. */
private fun bookBoardBodyRecord(scope: CoroutineScope, repo: LearningRepository, event: LearningEvent) {
    // The record call runs in a coroutine on the caller's scope, so the tap returns at once and
    // the write lasts only as long as that scope. The event is wrapped in a one-element list.
    scope.launch { repo.record(listOf(event)) }
}

/**
 * The next event timestamp: strictly increasing even when snap.now stands still, so with now =
 * 1000 and a last stamp of 1000 the next is 1001.
 */
private fun bookBoardBodyStamp(snap: LearningSnapshot, lastStamp: MutableLongState): Long {
    // When snap.now is ahead, it wins: with now = 5000 and a last stamp of 1000, next is 5000.
    // Writing next back makes the following call compare against it.
    val next = maxOf(snap.now, lastStamp.longValue + 1L)
    lastStamp.longValue = next
    return next
}

/** Opens every book's text on [topicId]. */
private fun bookBoardBodyOpenAllBooks(nav: Navigator, topicId: String) {
    // The second route argument is passed as null, so the route opens for the topic alone.
    nav.push(Route.AllBooks(topicId, null))
}

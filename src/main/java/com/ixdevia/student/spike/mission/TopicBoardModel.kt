/*
 * Turns a topic's board and engine status into display models for the topic screen: sorted and
 * grouped type tiles, progress text and fraction, the hero call-to-action card, the boss row and
 * the seal card. Every function is a pure transform over its arguments plus the BookBoards and
 * BookBoardCopy helpers, and no state is kept between calls. groups builds on tiles, so the
 * filtering and sort order set in tiles carry through to groups and visibleGroups. hero chooses
 * one card by priority: a no-loop topic first, then due review cells unless a read or boss step
 * must come first, then the kind of cta.
 */
package com.ixdevia.student.spike.mission

import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.learn.course.Course
import com.ixdevia.student.spike.learn.engine.BossAvailability
import com.ixdevia.student.spike.learn.engine.CellState
import com.ixdevia.student.spike.learn.engine.CellStatus
import com.ixdevia.student.spike.learn.engine.Derived
import com.ixdevia.student.spike.learn.engine.MilestoneKind
import com.ixdevia.student.spike.learn.engine.MissionStep
import com.ixdevia.student.spike.learn.engine.SessionRequest
import com.ixdevia.student.spike.ui.board.BoardCell
import com.ixdevia.student.spike.ui.board.BoardCellLabel
import com.ixdevia.student.spike.ui.board.BoardCellState
import com.ixdevia.student.spike.ui.board.BoardRing
import com.ixdevia.student.spike.ui.board.BoardUi

object TopicBoardModel {
  /**
   * Pairs each BoardCellState with the same look that look() returns for it, in the same order, so
   * the legend and the tiles stay in step when a state or look changes.
   */
  val LEGEND: List<Pair<BoardCellState, TypeLook>> = listOf(
    BoardCellState.Empty to TypeLook.New,
    BoardCellState.Scratch to TypeLook.Known,
    BoardCellState.Closed to TypeLook.Can,
    BoardCellState.Reopened to TypeLook.Due,
  )

  /**
   * With no else branch, adding a BoardCellState breaks compilation until a look is chosen here.
   */
  fun look(state: BoardCellState): TypeLook = when (state) {
    BoardCellState.Empty -> TypeLook.New
    BoardCellState.Scratch -> TypeLook.Known
    BoardCellState.Closed -> TypeLook.Can
    BoardCellState.Reopened -> TypeLook.Due
  }

  // Rings missing from the printed order sort last.
  private fun ringOrder(r: BoardRing): Int {
    val index = BoardRing.PRINTED.indexOf(r)
    return if (index < 0) Int.MAX_VALUE else index
  }

  /**
   * Returns null only when cell is null. Otherwise it joins a non-blank title with the ring label
   * using " · ", so a blank or null title leaves just the ring label.
   */
  fun typeName(cell: BoardCell?, ringLabel: (BoardRing) -> String): String? =
    cell?.let {
      listOfNotNull(it.title.takeIf { title -> title.isNotBlank() }, ringLabel(it.ring)).joinToString(" · ")
    }

  /**
   * NoQuestions cells are dropped here and listed separately by noQuestionCells. Tiles sort by
   * wedge, then printed ring order, then patternId as a final tie-break, so the order is
   * deterministic. Each sub line is the ring label, followed by an optional thin marker and an
   * optional syllabus note.
   */
  fun tiles(board: BoardUi, ringLabel: (BoardRing) -> String): List<TypeTileUi> {
    val drawn = board.drawnCells.filterNot { it.label == BoardCellLabel.NoQuestions }
    return drawn.sortedWith(
      compareBy<BoardCell>({ it.wedge }, { ringOrder(it.ring) }, { it.patternId }),
    ).map { cell ->
      val details = listOfNotNull(
        ringLabel(cell.ring),
        cell.label.takeIf { it == BoardCellLabel.Thin }?.let { "শুধু অনুশীলন" },
        "এ বছরের সিলেবাসে নেই".takeIf { cell.syllabusExcluded },
      ).joinToString(" · ")
      // The name falls back to patternId when the title is null or blank, so a tile never shows an
      // empty name.
      TypeTileUi(
        cellId = cell.patternId,
        name = cell.title?.takeIf { it.isNotBlank() } ?: cell.patternId,
        sub = details,
        state = BookBoardCopy.stateLabel(cell.state),
        look = look(cell.state),
      )
    }
  }

  /**
   * groupBy keeps first-seen key order, so groups come out in the wedge order that tiles sorted.
   * Each group is named after its first tile, not after the wedge. getValue throws if a drawn
   * cell's patternId is missing from board.cells. If board.cells repeats a patternId, associateBy
   * keeps the last one.
   */
  fun groups(board: BoardUi, ringLabel: (BoardRing) -> String): List<TypeGroupUi> {
    val cellsById = board.cells.associateBy { it.patternId }
    return tiles(board, ringLabel)
      .groupBy { cellsById.getValue(it.cellId).wedge }
      .map { (wedge, rows) -> TypeGroupUi(wedge, rows.first().name, rows) }
  }

  // With reviewOnly, keeps only the due tiles; groups left empty are dropped.
  fun visibleGroups(
    groups: List<TypeGroupUi>,
    due: Set<String>,
    reviewOnly: Boolean,
  ): List<TypeGroupUi> = groups
    .map { group -> group.copy(tiles = group.tiles.filter { !reviewOnly || it.cellId in due }) }
    .filter { it.tiles.isNotEmpty() }

  fun noQuestionCells(board: BoardUi): List<BoardCell> =
    board.drawnCells.filter { it.label == BoardCellLabel.NoQuestions }

  /**
   * Returns null when nothing is closable, so callers can hide the line instead of showing a
   * zero-of-zero count.
   */
  fun summary(board: BoardUi): String? {
    val closable = BookBoards.closable(board)
    if (closable <= 0) return null
    return BookBoardCopy.summary(BookBoards.closed(board), closable)
  }

  /**
   * The guard avoids dividing by zero. For example, 3 closed of 4 closable gives 0.75.
   */
  fun fraction(board: BoardUi): Float {
    val closable = BookBoards.closable(board)
    return if (closable > 0) BookBoards.closed(board).toFloat() / closable else 0f
  }

  /**
   * Keeps the order of due, drops ids that belong to other topics and removes repeats. For
   * example, due [b, x, a, b] with own cells {a, b} gives [b, a].
   */
  fun dueCells(ref: BookTopicRef, due: List<String>): List<String> {
    val own = ref.topic.cells.map { it.cellId }.toSet()
    return due.filter(own::contains).distinct()
  }

  // Why a cell is due: an earned cell, a fix exam still owed, or otherwise a recheck.
  fun reviewWhy(cell: CellStatus?): ReviewWhy = when {
    cell == null -> ReviewWhy.Recheck
    cell.everClosed || cell.state == CellState.CLOSED || cell.state == CellState.REOPENED ->
      ReviewWhy.Earned
    cell.recheckDay == null && cell.fixExamId != null -> ReviewWhy.Fix
    else -> ReviewWhy.Recheck
  }

  /**
   * The reasons are collapsed into a set. A single shared reason picks its matching copy, while
   * two or more different reasons give null from singleOrNull and use the mixed copy. An empty
   * cells list also ends up as mixed, but hero only calls this with a non-empty list.
   */
  fun reviewMeta(ref: BookTopicRef, cells: List<String>): String = when (
    cells.map { reviewWhy(ref.status?.cells?.get(it)) }.toSet().singleOrNull()
  ) {
    ReviewWhy.Earned -> BookBoardCopy.reviewMeta(cells.size)
    ReviewWhy.Recheck -> BookBoardCopy.recheckMeta(cells.size)
    ReviewWhy.Fix -> BookBoardCopy.fixMeta(cells.size)
    null -> BookBoardCopy.mixedReviewMeta(cells.size)
  }

  // noLoopRead: reading progress on a no-loop topic; null opens the topic's read route.
  fun hero(
    ref: BookTopicRef,
    board: BoardUi,
    cta: BoardCta?,
    due: List<String>,
    ringLabel: (BoardRing) -> String,
    noLoopRead: BoardRead? = null,
  ): BoardHeroUi {
    val topicId = ref.topicId
    // This returns before due cells are checked, so a no-loop topic never shows a review card.
    if (ref.noLoop) {
      val continues = noLoopRead?.continues == true
      return BoardHeroUi(
        kind = BoardHeroKind.NoLoop,
        eyebrow = "এখন",
        icon = BoardHeroIcon.Book,
        amber = false,
        title = "বইয়ে পড়ো",
        meta = "এই টপিকের অনুশীলনের প্রশ্ন নেই। বইয়ের অংশটা পড়ো, আর প্রশ্ন ব্যাংকে ছাপা প্রশ্নগুলো দেখো।",
        cta = if (continues) "পড়া চালিয়ে যাও" else "পড়া শুরু করো",
        action = BoardAction.Open(noLoopRead?.route ?: BookBoards.readRoute(ref.topic)),
        quiet = BoardQuiet.Bank,
      )
    }

    val reviewCells = dueCells(ref, due)
    // While a read step or a boss challenge is pending, due reviews wait and the cta card below is
    // shown instead.
    val readsFirst = cta is BoardCta.Read || (cta is BoardCta.Start && cta.kind == BoardCta.Kind.Boss)
    if (reviewCells.isNotEmpty() && !readsFirst) {
      // A due cell the board doesn't draw falls back to the topic title.
      val typeName = typeName(board.cells.firstOrNull { it.patternId == reviewCells.first() }, ringLabel)
        ?: ref.topic.title
      return BoardHeroUi(
        kind = BoardHeroKind.Review,
        eyebrow = "এখন · রিভিশন",
        icon = BoardHeroIcon.Rotate,
        amber = true,
        title = typeName,
        meta = reviewMeta(ref, reviewCells),
        cta = "অনুশীলন করো",
        action = BoardAction.Session(SessionRequest.Review(reviewCells)),
        quiet = null,
      )
    }

    // This branch covers every case left after the no-loop and review checks. A null cta falls
    // through to a start card that opens a mission session for the topic.
    return when (cta) {
      is BoardCta.Read -> BoardHeroUi(
        kind = BoardHeroKind.Read,
        eyebrow = "এখন",
        icon = BoardHeroIcon.Book,
        amber = false,
        title = "আগে বইয়ের অংশটা পড়ে নাও",
        meta = cta.subLabel,
        cta = "পড়া শুরু করো",
        action = BoardAction.Open(
          Route.BookReader(
            lineRef = cta.anchor,
            returnTo = "board-read",
            topicId = topicId,
          ),
        ),
        quiet = BoardQuiet.ReadDone,
      )

      is BoardCta.Start -> when (cta.kind) {
        BoardCta.Kind.Scout -> BoardHeroUi(
          kind = BoardHeroKind.Scout,
          eyebrow = "এখন · যাচাই রাউন্ড",
          icon = BoardHeroIcon.Play,
          amber = false,
          title = "কোন ধরনের প্রশ্ন পারো, যাচাই করো",
          meta = cta.subLabel,
          cta = "অনুশীলন করো",
          action = BoardAction.Session(cta.request),
          quiet = null,
        )

        BoardCta.Kind.Fill -> {
          val next = ref.status?.next
          // A title is taken from the first pattern of status.next only when that step is a Fill.
          // Otherwise cell is null and the generic title is used.
          val cell = (next as? MissionStep.Fill)?.patternIds?.firstOrNull()
            ?.let { id -> board.cells.firstOrNull { it.patternId == id } }
          BoardHeroUi(
            kind = BoardHeroKind.Fill,
            eyebrow = "এখন · নতুন ধরন",
            icon = BoardHeroIcon.Play,
            amber = false,
            title = typeName(cell, ringLabel) ?: "নতুন ধরনের প্রশ্ন অনুশীলন করো",
            meta = BookBoardCopy.fillMeta(BookBoards.closable(board) - BookBoards.closed(board)),
            cta = "অনুশীলন করো",
            action = BoardAction.Session(cta.request),
            quiet = null,
          )
        }

        BoardCta.Kind.Mixed -> BoardHeroUi(
          kind = BoardHeroKind.Mixed,
          eyebrow = "এখন · মিশ্র অনুশীলন",
          icon = BoardHeroIcon.Play,
          amber = false,
          title = "সব ধরন মিলিয়ে একটু অনুশীলন",
          meta = cta.subLabel,
          cta = "অনুশীলন করো",
          action = BoardAction.Session(cta.request),
          quiet = null,
        )

        BoardCta.Kind.Boss -> BoardHeroUi(
          kind = BoardHeroKind.Boss,
          eyebrow = "এখন · টপিক যাচাই",
          icon = BoardHeroIcon.Crown,
          amber = true,
          title = "বইয়ের একটা পূর্ণ সৃজনশীল প্রশ্ন",
          meta = "হিন্ট নেই, সময়ের চাপ নেই · চার অংশ খাতায় লিখে বইয়ের উত্তরের সাথে মেলাও",
          cta = "বস চ্যালেঞ্জ শুরু করো",
          action = BoardAction.Session(cta.request),
          quiet = null,
        )
      }

      is BoardCta.Wait -> BoardHeroUi(
        kind = BoardHeroKind.Wait,
        eyebrow = "এখন",
        icon = BoardHeroIcon.Clock,
        amber = false,
        title = "আজকের মতো হয়ে গেছে",
        meta = cta.line,
        cta = BookBoards.practiceLabel(ref),
        action = BoardAction.Session(cta.practice),
        quiet = BoardQuiet.OtherTopic,
      )

      is BoardCta.Sealed -> BoardHeroUi(
        kind = BoardHeroKind.Sealed,
        eyebrow = "টপিক আয়ত্ত",
        icon = BoardHeroIcon.Trophy,
        amber = false,
        title = ref.topic.title,
        meta = "রিভিশন ঠিক সময়ে আসবে",
        cta = "আবার অনুশীলন করো",
        action = BoardAction.Session(SessionRequest.Practice(topicId)),
        quiet = null,
      )

      null -> BoardHeroUi(
        kind = BoardHeroKind.Start,
        eyebrow = "এখন",
        icon = BoardHeroIcon.Play,
        amber = false,
        title = "টপিকটা শুরু করো",
        meta = null,
        cta = "অনুশীলন করো",
        action = BoardAction.Session(SessionRequest.Mission(topicId)),
        quiet = null,
      )
    }
  }

  fun quietLabel(q: BoardQuiet): String = when (q) {
    BoardQuiet.ReadDone -> "পড়া হয়ে গেছে"
    BoardQuiet.OtherTopic -> "ম্যাপ থেকে অন্য টপিক ধরি"
    BoardQuiet.Bank -> "প্রশ্ন ব্যাংকে দেখো"
  }

  fun bossRow(boss: BookBossUi, cta: BoardCta?, result: BookBossResultUi?): BossRowUi {
    // The running check matches the one hero uses for readsFirst, so the boss row and the hero
    // card agree on when the boss is ready.
    val boss_running = cta is BoardCta.Start && cta.kind == BoardCta.Kind.Boss
    val again = result != null && BookBoards.bossAgain(result, boss, cta)
    // A running boss takes priority over the retry prompt. When neither applies, no start label is
    // shown.
    val subtitle = when {
      boss_running -> "বস চ্যালেঞ্জ শুরু করো"
      again -> "আরেকটা বস চ্যালেঞ্জ"
      else -> null
    }
    // The checks run in order, so a passed boss shows as passed even while a boss cta is active. A
    // failed last result outranks the seen-practice-only note.
    val state = when {
      boss.passed -> "পার হয়েছে"
      boss.availability == BossAvailability.None -> "এই টপিকে টপিক যাচাই নেই"
      boss_running -> "প্রস্তুত · বইয়ের একটা পূর্ণ সৃজনশীল প্রশ্ন"
      result != null && !result.passed -> "শেষ বার পাস হয়নি · আবার দেওয়া যায়"
      boss.availability == BossAvailability.SeenPracticeOnly ->
        "আগে দেখা টপিক যাচাই · অনুশীলন"
      else -> "সব ধরন ‘আয়ত্ত’ হলে খুলবে"
    }
    // A past result keeps the row open even when availability is None.
    return BossRowUi(
      meta = state,
      open = boss.availability != BossAvailability.None || result != null,
      startLabel = subtitle,
    )
  }

  fun seal(
    course: Course,
    ref: BookTopicRef,
    board: BoardUi,
    derived: Derived?,
  ): SealUi {
    // The last SEALED milestone for this topic supplies the xp and day. With no such milestone, xp
    // is 0 and day is null.
    val milestones = derived?.milestones
    val milestone = milestones
      ?.lastOrNull { it.kind == MilestoneKind.SEALED && it.topicId == ref.topicId }
    val topics = course.topicsInOrder
    // If the topic is not in topicsInOrder, index is -1 and drop(0) searches from the first topic.
    val index = topics.indexOfFirst { it.topicId == ref.topicId }
    // The next topic after this one that hasn't been sealed yet.
    val next = topics
      .drop(index + 1)
      .firstOrNull { derived?.topics?.get(it.topicId)?.sealedOnce != true }
    return SealUi(
      title = ref.topic.title,
      why = BookBoardCopy.sealWhy(BookBoards.closable(board)),
      xp = milestone?.xp ?: 0,
      day = milestone?.day,
      next = next,
      nextLabel = next?.let {
        // nextLabel is null whenever there is no later unsealed topic.
        BookBoardCopy.nextTopic(BookBoards.topicNumber(course.chapterOfTopic(it.topicId), it), it.title)
      },
    )
  }
}

package com.ixdevia.student.spike.learn.book

import com.ixdevia.student.spike.learn.engine.CellHit
import com.ixdevia.student.spike.learn.engine.Confidence
import com.ixdevia.student.spike.learn.engine.FeedbackAction
import com.ixdevia.student.spike.learn.engine.FeedbackTone
import com.ixdevia.student.spike.learn.engine.MilestoneKind
import com.ixdevia.student.spike.learn.engine.Outcome
import com.ixdevia.student.spike.learn.engine.Phase
import com.ixdevia.student.spike.learn.engine.SelfMark
import com.ixdevia.student.spike.learn.engine.SessionDriver
import com.ixdevia.student.spike.learn.engine.SessionView
import com.ixdevia.student.spike.learn.index.QKey
import com.ixdevia.student.spike.learn.store.Profile
import org.json.JSONObject

class BookSessionEngine(
    private val engine: BookEngine,
    private val profile: Profile,
) : SessionDriver {

  private inner class Run(private val s: BS) {

    /** Builds the feedback card shown after an item has been answered, skipped or marked. */
    fun feedbackView(c: Cur, t: Task): SessionView.Feedback {
      val key = parseKey(c.key)
      val entry = world.entry(c.key)?.entry
      val occurrence = world.occurrence(c.occurrenceId)
      // A null tone falls back to Neutral. Any stored name that is not a FeedbackTone constant
      // makes valueOf throw.
      val tone = FeedbackTone.valueOf(c.tone ?: "Neutral")
      val panels = ArrayList<CardPanel>()
      val actions = ArrayList<FeedbackAction>()
      val keySupportOne = entry?.keySupport?.n == 1
      c.task.mode
      val unassisted = c.assists.isEmpty()
      // Branch order sets precedence: conflict beats ungraded, and ungraded beats the outcome.
      // Only the final branch adds the report, solution, teaching, read-topic and other-books
      // actions, so the other branches end up with just Next.
      if (c.conflict) {
        panels.add(
            CardPanel(
                "conflict",
                "\u09ac\u0987\u0997\u09c1\u09b2\u09cb\u09a4\u09c7 \u0989\u09a4\u09cd\u09a4\u09b0 \u0986\u09b2\u09be\u09a6\u09be",
                "\u0995\u09cb\u09a8\u099f\u09be \u09a0\u09bf\u0995, \u09b6\u09bf\u0995\u09cd\u09b7\u0995\u09c7\u09b0 \u09b8\u09be\u09a5\u09c7 \u09ae\u09bf\u09b2\u09bf\u09df\u09c7 \u09a8\u09be\u0993",
            ))
      } else if (c.ungraded) {
        val text = if (cards.hasAnswer(key))
          "\u098f\u0987 \u09aa\u09cd\u09b0\u09b6\u09cd\u09a8\u09c7\u09b0 \u0989\u09a4\u09cd\u09a4\u09b0 \u0985\u09cd\u09af\u09be\u09aa \u098f\u0996\u09a8\u09cb \u09a8\u09bf\u099c\u09c7 \u09ae\u09c7\u09b2\u09be\u09a4\u09c7 \u09aa\u09be\u09b0\u09c7 \u09a8\u09be \u2014 \u09ac\u0987\u09df\u09c7\u09b0 \u0989\u09a4\u09cd\u09a4\u09b0\u09c7\u09b0 \u09b8\u09be\u09a5\u09c7 \u09a8\u09bf\u099c\u09c7 \u09ae\u09bf\u09b2\u09bf\u09df\u09c7 \u09a8\u09be\u0993"
        else
          "\u09ac\u0987\u09df\u09c7 \u0989\u09a4\u09cd\u09a4\u09b0 \u099b\u09be\u09aa\u09be \u09a8\u09c7\u0987"
        panels.add(CardPanel("neutral", text, null))
      } else if (c.outcome == Outcome.CORRECT) {
        val text = if (!unassisted) "\u09a0\u09bf\u0995 \u00b7 \u09b8\u09be\u09b9\u09be\u09af\u09cd\u09af\u09c7"
        else if (c.confidence == Confidence.SURE) "\u09a0\u09bf\u0995"
        else "\u09a0\u09bf\u0995 \u00b7 \u0986\u09a8\u09cd\u09a6\u09be\u099c\u09c7"
        val kind = if (tone == FeedbackTone.Guess) "guess" else "right"
        panels.add(CardPanel(kind, text, null, true))
      } else {
        val panel = if (c.outcome == Outcome.SKIPPED) {
          val text = if (c.task.phase == Phase.SCOUT)
            "\u09ab\u09be\u0981\u0995 \u09b0\u09be\u0996\u09b2\u09be\u09ae"
          else
            "\u09a6\u09c7\u0996\u09c7 \u09a8\u09be\u0993"
          CardPanel("neutral", text, null, true)
        } else if (c.selfMark == SelfMark.PARTIAL) {
          CardPanel(
              "neutral",
              "\u0995\u09bf\u099b\u09c1\u099f\u09be \u09ae\u09bf\u09b2\u09c7\u099b\u09c7",
              "\u09ac\u09be\u0995\u09bf\u099f\u09be \u09ac\u0987\u09df\u09c7\u09b0 \u0989\u09a4\u09cd\u09a4\u09b0\u09c7 \u09a6\u09c7\u0996\u09c7 \u09a8\u09be\u0993",
              true)
        } else {
          CardPanel("wrong", "\u09ad\u09c1\u09b2", null, true)
        }
        panels.add(panel)
        // MCQs also show the printed key's label and where it is printed.
        if (occurrence != null && occurrence.kind == "mcq") {
          val answer = cards.answerFor(key, occurrence, entry)
          // Without an index entry, the key's option hash comes from the off-pool lookup instead.
          val label = cards.keyLabelOn(occurrence, entry, entry?.keyOptionHash ?: cards.offPoolKeyHash(key))
          if (answer != null && label != null) {
            val text = PrintedCopy.answerPanel(
                label,
                world.bookTitle(answer.second.bookId),
                cards.pageOf(answer.first),
                answer.third)
            panels.add(CardPanel("neutral", text, null))
          }
        }
        // A key backed by a single source can be reported by the student.
        if (keySupportOne) {
          val bookTitle = entry?.let { world.keyOccurrence(it) }?.bookId?.let { world.bookTitle(it) } ?: ""
          // The AI-answer text is used only when there is no printed answer and an AI answer
          // exists. Otherwise the single-source text names the book, which is empty when there is
          // no entry or key occurrence.
          val text = if (!cards.hasPrintedAnswer(key) && cards.aiFor(key) != null)
            "\u098f\u099f\u09bf AI-\u098f\u09b0 \u0989\u09a4\u09cd\u09a4\u09b0, \u09ac\u0987\u09df\u09c7\u09b0 \u09a8\u09df \u00b7 \u09ad\u09c1\u09b2 \u09ae\u09a8\u09c7 \u09b9\u09b2\u09c7 \u099c\u09be\u09a8\u09be\u0993"
          else
            PrintedCopy.keySupportOne(bookTitle)
          panels.add(CardPanel("neutral", text, null))
          val payload = JSONObject()
              .put("canonicalQuestionId", key.canonicalQuestionId)
              .put("part", key.part ?: JSONObject.NULL)
              .toString()
          actions.add(FeedbackAction.ReportAnswer(payload))
        }
        val lineCount = solutionLines(c)
        val solutionShown = c.solutionShown
        // SolutionNext is offered only while the shown count is in [0, lineCount). With 3 lines, a
        // count of 2 offers it, 3 does not, and a negative count never does.
        if (solutionShown >= 0 && solutionShown < lineCount) {
          actions.add(FeedbackAction.SolutionNext)
        }
        val teaching = teaching(key)
        if (teaching != null) {
          actions.add(teaching)
        }
        val cellId = c.cellId
        if (cellId != null) {
          val cell = world.cell(cellId)
          if (cell != null) {
            actions.add(FeedbackAction.ReadTopic(engine.readTarget(cell.board.topicId, cell.cell.subtopicId)))
          }
        }
        val otherBooks = otherBooks(key)
        if (otherBooks != null) {
          actions.add(FeedbackAction.OtherBooks(otherBooks))
        }
      }
      // Next is added after every other action, so it is always the last one.
      actions.add(FeedbackAction.Next("\u09aa\u09b0\u09c7\u09b0\u099f\u09be"))
      val milestones = c.milestones
      val closesCell = milestones.any {
        it.kind == MilestoneKind.CELL_CLOSED || it.kind == MilestoneKind.CELL_RECLOSED || it.kind == MilestoneKind.SEALED
      }
      val header = header(t, c.cellId)
      val card = cards.card(key, myBooks, profile.bilingual, profile.reduceMotion, cardState(c, panels))
      val topicId = c.cellId?.let { world.cell(it) }?.topicId
      val snapshot = board(topicId)
      val hit = hitOf(c)
      return SessionView.Feedback(header, card, tone, actions, milestones, closesCell, snapshot, hit)
    }

    /** The cell state change caused by this answer, or null when the item has no cell. */
    fun hitOf(c: Cur): CellHit? {
      // Returns null when either hit state is missing, the item has no cell, or the cell's topic
      // is unknown.
      val hitBefore = c.hitBefore ?: return null
      val hitAfter = c.hitAfter ?: return null
      var hit: CellHit? = null
      val cellId = c.cellId
      if (cellId != null) {
        val topicId = world.cell(cellId)?.topicId
        if (topicId != null) {
          hit = CellHit(topicId, cellId, hitBefore, hitAfter, c.outcome == Outcome.CORRECT,
              c.confidence == Confidence.GUESS, c.hitAssisted, c.hitCounted)
        }
      }
      return hit
    }

    /** Opens the teaching item that confirmedly answers [q], preferring one from the student's own books. */
    fun teaching(q: QKey): FeedbackAction.OpenTeaching? {
      val answeredBy = world.occurrencesOf(q.canonicalQuestionId).flatMap { occurrence ->
        occurrence.answeredBy.filter { it.confirmed && (it.part == null || it.part == q.part) }
      }
      val items = answeredBy.mapNotNull { by ->
        world.papers.firstNotNullOfOrNull { it.paper.items[by.itemId] }
      }.distinct()
      // Prefers an item from the student's own books and otherwise takes any. Returns null when
      // nothing confirmed answers the question.
      val item = items.firstOrNull { item -> myBooks.any { it.bookId == item.chapter.bookId } }
          ?: items.firstOrNull()
          ?: return null
      // An item without lines cannot be opened, so it yields no action.
      val line = item.lines.firstOrNull() ?: return null
      // The flag is true only when the world can resolve that line.
      return FeedbackAction.OpenTeaching(line, item.chapter.bookId, world.line(line) != null)
    }

    /** The first concept behind [q] that has alternates listed in at least two entries of some paper's index. */
    fun otherBooks(q: QKey): String? {
      // Unlike teaching, part is not checked here, so any confirmed answer to the question counts.
      val answeredBy = world.occurrencesOf(q.canonicalQuestionId).flatMap { occurrence ->
        occurrence.answeredBy.filter { it.confirmed }
      }
      val items = answeredBy.mapNotNull { by ->
        world.papers.firstNotNullOfOrNull { it.paper.items[by.itemId] }
      }
      // Concepts are tried in answer order. A single index entry with alternates is not enough.
      return items.map { it.conceptKey }.firstOrNull { conceptKey ->
        world.papers.any { (it.index.alternatesFor(conceptKey)?.entries?.size ?: 0) >= 2 }
      }
    }
  }
}

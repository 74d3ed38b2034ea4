/*
 * Plain JVM tests of the rules that turn session views into UI models: feedbackPanelOf, barOf and
 * summaryActionsOf. The `header` fixture is shared by every test. `feedback` wraps a Feedback view
 * around it on a one-cell board, with a chosen tone, card JSON and optional cell hit. No Android
 * runtime or composition is involved.
 */
package com.ixdevia.student.spike.session

import com.ixdevia.student.spike.learn.course.Ring
import com.ixdevia.student.spike.learn.engine.BoardSnapshot
import com.ixdevia.student.spike.learn.engine.CellHit
import com.ixdevia.student.spike.learn.engine.CellState
import com.ixdevia.student.spike.learn.engine.CellUi
import com.ixdevia.student.spike.learn.engine.FeedbackTone
import com.ixdevia.student.spike.learn.engine.ItemHeader
import com.ixdevia.student.spike.learn.engine.ReviewTag
import com.ixdevia.student.spike.learn.engine.SessionRequest
import com.ixdevia.student.spike.learn.engine.SessionView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionRulesTest {
    /**
     * Per the bar test below, barOf reads the 4 here as the item total and the 1 as items done.
     */
    private val header = ItemHeader("অনুশীলন", 4, 1, 2, 0, ReviewTag.Reviewed, "t1", "p1")

    /**
     * The default card "{}" has no options, so a panel built from it has no correct option to
     * name.
     */
    private fun feedback(tone: FeedbackTone, card: String = "{}", hit: CellHit? = null) = SessionView.Feedback(
        header, card, tone, emptyList(), emptyList(), false,
        BoardSnapshot("t1", listOf(CellUi("p1", Ring.KA, 0, CellState.SCRATCH, false, true)), false, false), hit,
    )

    @Test
    fun theFeedbackPanelNamesTheVerdictAndWhatTheAnswerDidToItsCell() {
        // The hit moves the cell from EMPTY to SCRATCH; the panel's meta line is taken from this
        // change.
        val started = CellHit("t1", "p1", CellState.EMPTY, CellState.SCRATCH, true, false, false, true)
        val right = feedbackPanelOf(feedback(FeedbackTone.Right, hit = started))
        assertEquals(PanelTone.Ok, right.tone)
        assertEquals("সাবাশ! সঠিক উত্তর!", right.title)
        // The line under the verdict is the cell's change, not the spoken tray text.
        assertEquals("এই টাইপ চেনা হলো", right.meta)
        // The spoken text is the title and the meta joined by one space.
        assertEquals("সাবাশ! সঠিক উত্তর! এই টাইপ চেনা হলো", right.spoken)
        assertTrue(right.celebrate)

        // Option খ is the correct one, so the wrong verdict's title names it in brackets. With no
        // hit, meta is null.
        val card = """{"options":[{"label":"ক","state":"wrong"},{"label":"খ","state":"correct"}]}"""
        val wrong = feedbackPanelOf(feedback(FeedbackTone.Wrong, card))
        assertEquals(PanelTone.No, wrong.tone)
        assertEquals("প্রায় হয়েছিল · সঠিক উত্তর (খ)", wrong.title)
        assertNull(wrong.meta)
        assertFalse(wrong.right || wrong.celebrate)
    }

    @Test
    fun theBarFillsOnAScoredSummaryAndNeverMovesBack() {
        // A summary with two answers fills the bar to 4 of 4 at fraction 1. The same summary with
        // zero answers gives SessionBar.Empty.
        val summary = SessionView.Summary("শেষ", emptyList(), null, null, right = 1, answered = 2)
        assertEquals(SessionBar(4, 4, 1f, 0, true), barOf(summary, header, null, true))
        assertEquals(SessionBar.Empty, barOf(summary.copy(answered = 0), header, null, true))
        // One of four done reads as item 2; a higher held fraction is kept.
        val bar = barOf(null, header, null, false, floor = 0.6f)
        assertEquals(2, bar.current)
        assertEquals(0.6f, bar.fraction)
    }

    @Test
    fun aQuickCheckSummaryOffersTheNextTopicAndTheBoardElseTheBook() {
        val quick = SessionRequest.QuickCheck("c01", listOf("a#1"), "t1", null)
        // The positional flags: with the third and fourth true, a quick check offers NextTopic
        // then Board. With both false it offers only BackToBook. A Mission request gives
        // BackToBoard. With the first flag true, DoneNight alone is offered whatever the others
        // are.
        assertEquals(listOf(SummaryAction.NextTopic, SummaryAction.Board), summaryActionsOf(quick, false, true, true))
        assertEquals(listOf(SummaryAction.BackToBook), summaryActionsOf(quick, false, false, false))
        assertEquals(listOf(SummaryAction.BackToBoard), summaryActionsOf(SessionRequest.Mission("t1"), false, true, true))
        assertEquals(listOf(SummaryAction.DoneNight), summaryActionsOf(quick, true, true, true))
    }
}

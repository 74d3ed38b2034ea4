package com.ixdevia.student.spike.mission

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.learn.engine.SessionRequest
import com.ixdevia.student.spike.session.StubContent
import com.ixdevia.student.spike.ui.board.BoardRing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The topic board's model over content installed from the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
class TopicBoardTest {
    @Test
    fun theBoardShowsTheTopicsCellsAndStartsItsScoutRound() {
        val snap = StubContent.install(ApplicationProvider.getApplicationContext<Context>()).snapshot.value!!
        val topic = "phy1-c2-t2"
        val ref = BookBoards.find(snap.course, snap.derived, snap.papers, topic)!!
        val board = BookBoards.board(ref)
        val copy = BookBoards.copyOf(snap.config)
        val ringLabel: (BoardRing) -> String = { BookBoards.ringLabel(it, copy) }

        val tiles = TopicBoardModel.tiles(board, ringLabel)
        assertEquals(ref.topic.cells.map { it.cellId }.toSet(), tiles.map { it.cellId }.toSet())
        assertEquals(listOf(2, 2), TopicBoardModel.groups(board, ringLabel).map { it.tiles.size })
        val hero = TopicBoardModel.hero(ref, board, BookBoards.cta(ref, board), snap.derived.due, ringLabel)
        assertEquals(BoardHeroKind.Scout, hero.kind)
        assertEquals(BoardAction.Session(SessionRequest.Mission(topic)), hero.action)
        // A cell's sheet offers practice on that cell.
        val sheet = BookBoards.cellSheet(ref, "$topic-s1~mcq", "2026-03-02")!!
        assertEquals(SessionRequest.PatternPractice("$topic-s1~mcq"), sheet.practice)
        assertEquals(2, sheet.poolCount)
    }

    @Test
    fun aSealedTopicsCeremonyIsDueOnceOnItsOwnBoard() {
        val board = Route.TopicBoard("t1")
        assertTrue(MissionUi.ceremonyDue(true, "t1", emptySet(), board))
        assertFalse(MissionUi.ceremonyDue(true, "t1", setOf("t1"), board))
        assertFalse(MissionUi.ceremonyDue(true, "t1", emptySet(), Route.TopicBoard("t2")))
        assertFalse(MissionUi.ceremonyDue(false, "t1", emptySet(), board))
    }
}

/*
 * Checks the topic board screen and the rule for when a sealed topic's ceremony is due. The first
 * test installs stub content, renders the board entry for one topic under Robolectric, finds its
 * groups and tiles by test tag, then clicks the call to action and compares the navigator's
 * current route. The second test calls MissionUi.ceremonyDue directly with plain arguments,
 * changing one input per assert.
 */
package com.ixdevia.student.spike.mission

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.learn.engine.SessionRequest
import com.ixdevia.student.spike.session.StubContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The topic board over content installed from the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
class TopicBoardTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun theBoardShowsTheTopicsCellsAndItsCtaStartsTheScoutRound() {
        // The topic and tile ids below are ids in this stub content, so it is installed before the
        // board is composed.
        StubContent.install(ApplicationProvider.getApplicationContext<Context>())
        val topic = "phy1-c2-t2"
        val nav = Navigator.create(Route.TopicBoard(topic))
        rule.setContent { TopicBoardEntry(nav, topic) }
        rule.waitForIdle()
        // Its two subtopics are two groups; the first lists its types.
        rule.onNodeWithTag("type-group-0").assertExists()
        rule.onNodeWithTag("type-group-1").assertExists()
        // Tile tags join the topic id, the subtopic suffix and the type, with "~" between subtopic
        // and type.
        rule.onNodeWithTag("type-tile-$topic-s1~mcq").assertExists()
        rule.onNodeWithTag("type-tile-$topic-s1~ka-kha").assertExists()
        // performScrollTo brings the button on screen first, because it can sit below the visible
        // part of the board.
        rule.onNodeWithTag("board-cta").performScrollTo().performClick()
        // Starting the round means navigating to a Session route that carries the Mission request
        // as JSON, so the expected route is built through the same toJson.
        assertEquals(Route.Session(SessionRequest.Mission(topic).toJson()), nav.current)
    }

    @Test
    fun aSealedTopicsCeremonyIsDueOnceOnItsOwnBoard() {
        val board = Route.TopicBoard("t1")
        // Due only when the topic is sealed, its id is not in the already-shown set, and the route
        // on display is that topic's own board; each of the three asserts after this breaks one of
        // those conditions.
        assertTrue(MissionUi.ceremonyDue(true, "t1", emptySet(), board))
        assertFalse(MissionUi.ceremonyDue(true, "t1", setOf("t1"), board))
        assertFalse(MissionUi.ceremonyDue(true, "t1", emptySet(), Route.TopicBoard("t2")))
        assertFalse(MissionUi.ceremonyDue(false, "t1", emptySet(), board))
    }
}

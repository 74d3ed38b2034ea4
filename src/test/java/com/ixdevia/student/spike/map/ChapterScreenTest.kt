/*
 * Renders ChapterEntry for chapter phy1-c1 over the stub content installed in the Robolectric
 * application. The test checks that the chapter's topic rows are present and that clicking a topic
 * with practice moves the Navigator to that topic's board.
 */
package com.ixdevia.student.spike.map

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.session.StubContent
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chapter view over content installed from the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
class ChapterScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun theChapterViewListsItsTopicsAndATopicWithPracticeOpensItsBoard() {
        // Installs the stub content into the test application before anything is composed.
        StubContent.install(ApplicationProvider.getApplicationContext<Context>())
        val nav = Navigator.create(Route.Chapter("phy1-c1"))
        rule.setContent { ChapterEntry(nav, "phy1-c1") }
        rule.waitForIdle()
        rule.onNodeWithTag("chapter-topic-phy1-c1-t1").assertExists()
        // Scrolls first, since the row may sit below the visible part of the list.
        rule.onNodeWithTag("chapter-topic-phy1-c1-t2").performScrollTo().performClick()
        assertEquals(Route.TopicBoard("phy1-c1-t2"), nav.current)
    }
}

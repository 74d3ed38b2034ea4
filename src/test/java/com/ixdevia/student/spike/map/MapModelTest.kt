/*
 * Tests the Map tab over the installed stub content in two ways. It drives the composed MapEntry
 * screen through the Navigator, and it calls BookMapModel directly on the installed snapshot. The
 * model checks cover chapter rows, their topic and practice counts, download state, and the hero
 * action chosen when nothing is due.
 */
package com.ixdevia.student.spike.map

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.ixdevia.student.spike.app.MainTab
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.session.StubContent
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Map tab and its model over content installed from the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
class MapModelTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun theMapTabListsTheChaptersAndAChapterOpensItsView() {
        StubContent.install(ApplicationProvider.getApplicationContext<Context>())
        val nav = Navigator.create(Route.Tab(MainTab.Map))
        rule.setContent { MapEntry(nav) }
        // The last reading position loads off the main thread before the chapters show.
        rule.waitUntil(5_000) { rule.onAllNodesWithTag("map-chapter-phy1-c2").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("map-chapter-phy1-c1").performScrollTo().performClick()
        assertEquals(Route.Chapter("phy1-c1"), nav.current)
    }

    @Test
    fun theMapListsThePapersChaptersWithTheirCountsAndItsNextStep() {
        // install returns a repository; its snapshot must already be loaded, or the !! fails.
        val snap = StubContent.install(ApplicationProvider.getApplicationContext<Context>()).snapshot.value!!
        val map = BookMapModel.build(snap.course, snap.derived, snap.papers)
        val rows = map.papers.single().chapters
        assertEquals(listOf("phy1-c1", "phy1-c2"), rows.map { it.chapterKey })
        assertEquals(listOf(1, 2), rows.map { it.number })
        // Each chapter has two topics, one of them with a practice loop; only c2 has a closable type.
        assertEquals(listOf(2, 2), rows.map { it.topics })
        assertEquals(listOf(1, 1), rows.map { it.loopTopics })
        // total counts 0 for c1 and 1 for c2.
        assertEquals(listOf(0, 1), rows.map { it.total })
        assertEquals(listOf(false, false), rows.map { it.notDownloaded })
        // Nothing is due, so the hero sends the student to read the first open topic.
        assertEquals(MapHeroAction.Practice("phy1-c1-t2", read = true), BookMapModel.hero(map, snap.course, snap.derived, snap.today).action)
    }
}

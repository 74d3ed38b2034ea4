package com.ixdevia.student.spike.map

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ixdevia.student.spike.session.StubContent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Map tab's and the chapter view's models over content installed from the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
class MapModelTest {
    @Test
    fun theMapListsThePapersChaptersAndAChapterItsTopics() {
        val snap = StubContent.install(ApplicationProvider.getApplicationContext<Context>()).snapshot.value!!
        val map = BookMapModel.build(snap.course, snap.derived, snap.papers)
        val rows = map.papers.single().chapters
        assertEquals(listOf("phy1-c1", "phy1-c2"), rows.map { it.chapterKey })
        assertEquals(listOf(1, 2), rows.map { it.number })
        // Each chapter has two topics, one of them with a practice loop; only c2 has a closable type.
        assertEquals(listOf(2, 2), rows.map { it.topics })
        assertEquals(listOf(1, 1), rows.map { it.loopTopics })
        assertEquals(listOf(0, 1), rows.map { it.total })
        assertEquals(listOf(false, false), rows.map { it.notDownloaded })
        // Nothing is due, so the hero sends the student to read the first open topic.
        assertEquals(MapHeroAction.Practice("phy1-c1-t2", read = true), BookMapModel.hero(map, snap.course, snap.derived, snap.today).action)

        val chapter = BookMapModel.chapter(snap.course, snap.derived, snap.papers, "phy1-c1")!!
        assertEquals(listOf("phy1-c1-t1", "phy1-c1-t2"), chapter.topics.map { it.topicId })
        assertEquals(snap.course.papers.single().paperTitle, chapter.paperTitle)
    }
}

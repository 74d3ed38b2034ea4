/*
 * Installs a paper through the Book tab's shelf from the local stub server, then checks the
 * topic's all-books view and the other-books sheet that links to it. install() drives a
 * ShelfViewModel by polling until it is ready and then downloading the paper. It returns the
 * snapshot that the learning repository then holds. The first test reads the TopicDocument state's
 * JSON down to its book chips. The second renders OtherBooksEntry and checks that its link pushes
 * the AllBooks route.
 */
package com.ixdevia.student.spike.crossbook

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.book.ShelfDeps
import com.ixdevia.student.spike.book.ShelfUi
import com.ixdevia.student.spike.book.ShelfViewModel
import com.ixdevia.student.spike.delivery.StudentApi
import com.ixdevia.student.spike.learn.store.LearningGraph
import com.ixdevia.student.spike.learn.store.LearningSnapshot
import com.ixdevia.student.spike.stubs.AndroidKeyStoreStandIn
import com.ixdevia.student.spike.stubs.StudentServer
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The all-books view of a topic and the other-books sheet, over a paper the Book tab installed from the local server. */
@RunWith(RobolectricTestRunner::class)
class AllBooksTest {
    @get:Rule val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Needs a running server, so it sets the URL property before the view model is built; the
     * finally block undoes the setup even when the wait times out or the download fails.
     */
    private fun install(): LearningSnapshot {
        AndroidKeyStoreStandIn.install()
        val server = StudentServer.start()
        System.setProperty(StudentApi.URL_PROPERTY, server.baseUrl)
        val shelf = ShelfViewModel(ShelfDeps.forApp(app))
        try {
            val until = System.currentTimeMillis() + 20_000
            // The main looper is idled by hand so work posted to it runs, and the sleep gives work
            // off the main thread time to advance; after 20 seconds check throws
            // IllegalStateException.
            while (shelf.ui.value !is ShelfUi.Ready) {
                check(System.currentTimeMillis() < until) { "timed out" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            // download returns a nullable Job, and the !! fails the test if none was started for
            // PAPER; join blocks until the install finishes.
            runBlocking { shelf.download(PAPER)!!.join() }
        } finally {
            shelf.viewModelScope.cancel()
            System.clearProperty(StudentApi.URL_PROPERTY)
            server.stop()
        }
        // The repository is read after the shelf is torn down, so the installed paper must already
        // be in its published snapshot.
        return LearningGraph.repository(app).snapshot.value!!
    }

    @Test
    fun theAllBooksViewListsTheBooksOfATopic() {
        val snapshot = install()
        val state = TopicDocument.state(snapshot.papers, TOPIC, snapshot.profile.myBooks, emptySet(), true, false, snapshot.now)

        val content = state as AllBooksState.Content
        assertEquals(PAPER, content.paperId)
        val sections = JSONObject(content.doc.json).getJSONArray("sections")
        // Flattens sections, then groups, then entries, then chips into one set of book ids, so a
        // book that appears in several places counts once.
        val books = (0 until sections.length()).flatMap { i ->
            val groups = sections.getJSONObject(i).getJSONArray("groups")
            (0 until groups.length()).flatMap { g ->
                val entries = groups.getJSONObject(g).getJSONArray("entries")
                (0 until entries.length()).flatMap { e ->
                    val chips = entries.getJSONObject(e).getJSONArray("chips")
                    (0 until chips.length()).map { chips.getJSONObject(it).getString("bookId") }
                }
            }
        }.toSet()
        assertEquals(setOf(BOOK), books)
        assertTrue(content.doc.entries > 0)
    }

    @Test
    fun theOtherBooksSheetOfAnIdeaInOneBookLinksToItsTopicInAllBooks() {
        val paper = install().papers.single()
        // Picks the first item whose primary subtopic maps to TOPIC, so the sheet has that topic
        // to link to; first throws if no item maps there.
        val item = paper.paper.items.values.first { CrossBookData.topicOf(paper, it.primarySubtopic) == TOPIC }
        val nav = Navigator.create()
        compose.setContent { OtherBooksEntry(nav, item.itemId, null) {} }
        // The true argument searches the unmerged semantics tree, so a tagged child inside a
        // merged node is still found.
        compose.onNodeWithTag("other-books-all", true).performClick()
        compose.runOnIdle { assertEquals(TOPIC, (nav.current as Route.AllBooks).topicId) }
    }

    private companion object {
        const val PAPER = "physics-1"
        const val BOOK = "phy1-proj"
        const val TOPIC = "phy1-c1-t1"
    }
}

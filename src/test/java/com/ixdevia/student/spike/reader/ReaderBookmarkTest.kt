package com.ixdevia.student.spike.reader

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.ask.AskAvailability
import com.ixdevia.student.spike.ask.AskThreads
import com.ixdevia.student.spike.book.PaperDownloader
import com.ixdevia.student.spike.delivery.CatalogueV2Parser
import com.ixdevia.student.spike.delivery.StudentApi
import com.ixdevia.student.spike.delivery.StudentContent
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.MapResolver
import com.ixdevia.student.spike.learn.store.LearningGraph
import com.ixdevia.student.spike.learn.store.SavedAnchor
import com.ixdevia.student.spike.stubs.AndroidKeyStoreStandIn
import com.ixdevia.student.spike.stubs.StudentServer
import com.ixdevia.student.spike.ui.theme.BlTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Reading on the paper installed from the local student server: open at a line, bookmark it, find it listed. */
@RunWith(RobolectricTestRunner::class)
class ReaderBookmarkTest {
    @get:Rule
    val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var server: StudentServer

    @Before
    fun install() = runBlocking {
        AndroidKeyStoreStandIn.install()
        server = StudentServer.start()
        System.setProperty(StudentApi.URL_PROPERTY, server.baseUrl)
        val http = StudentContent.http()
        val catalogue = CatalogueV2Parser.parse(http.catalogue(null).first!!)
        val paperId = catalogue.display.papers.single().first
        val library = StudentContent.library(app)
        PaperDownloader(library, http).run(paperId, library.policy.listed(catalogue).filter { it.identity.paperId == paperId }, false, {}, {})
        LearningGraph.repository(app).reloadContent()
    }

    @After
    fun stop() {
        System.clearProperty(StudentApi.URL_PROPERTY)
        server.stop()
    }

    @Test
    fun theReaderOpensAtTheLineAndItsBookmarkIsListed() {
        val repo = LearningGraph.repository(app)
        val snap = repo.snapshot.value!!
        val shelf = BookShelf(snap.papers)
        val state = BookReaderState(repo, shelf, MapResolver.IDENTITY, "2026-06-01", snap.profile.myBooks, BookReaderState.INITIAL)
        val line = LineRef.parse(LINE)!!
        runBlocking { BookReaderStart.resolve(state, LINE, null, null) }
        assertEquals(line.pageId, state.pageId)
        assertEquals(line, state.focus)

        // The passage sheet over the line: "bookmark here".
        state.selection = listOf(line)
        val list = mutableStateOf<List<SavedAnchor>?>(null)
        compose.setContent {
            BlTheme(dark = false) {
                Column {
                    val threads = AskThreads.threads.collectAsState()
                    val actions = remember { mutableStateOf<PassageActions?>(null) }
                    PassageSheetBody(
                        false, shelf, listOf(line), null, state.page!!, state, {}, null, null, LocalContext.current,
                        actions, AskAvailability.On, Navigator.create(), threads,
                    )
                    with(BookmarksSheetBody(list.value, shelf, state, {}, remember { mutableIntStateOf(0) })) { SheetBody() }
                }
            }
        }
        compose.onNodeWithTag("passage-bookmark").performClick()
        compose.waitUntil(10_000) {
            runBlocking { repo.anchors?.all().orEmpty() }.any { it.kind == ReaderAnchors.BOOKMARK }
        }
        list.value = ReaderAnchors.bookmarks(runBlocking { repo.anchors?.all().orEmpty() })
        compose.waitUntil(5_000) { compose.onAllNodes(hasTestTag("bookmark-row")).fetchSemanticsNodes().size == 1 }
        assertEquals(listOf(line), list.value!!.single().lineRefs)
    }

    private companion object {
        const val LINE = "phy1-proj.2026.p02#s-0KGBC9W5"
    }
}

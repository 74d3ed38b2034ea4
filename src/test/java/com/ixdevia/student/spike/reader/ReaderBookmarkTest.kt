/*
 * Runs the book reader on a paper downloaded from a local StudentServer. Before each test, the key
 * store is replaced, StudentApi is pointed at the server, the catalogue's single paper is
 * downloaded into the library, and the repository reloads, so the reader finds real content. After
 * each test, the property is cleared and the server is stopped. One test opens the reader at a
 * line, simulates a page tap through the WebView client, and bookmarks that line. The other
 * removes a chapter and expects the stub card.
 */
package com.ixdevia.student.spike.reader

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertAny
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.book.PaperDownloader
import com.ixdevia.student.spike.delivery.CatalogueV2Parser
import com.ixdevia.student.spike.delivery.StudentApi
import com.ixdevia.student.spike.delivery.StudentContent
import com.ixdevia.student.spike.learn.bookdata.ChapterKey
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.store.LearningGraph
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
import org.robolectric.Shadows.shadowOf

/** The reader, opened through its entry on the paper installed from the local student server. */
@RunWith(RobolectricTestRunner::class)
class ReaderBookmarkTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter, so each use asks LearningGraph for the repository of the application context.
     */
    private val repo get() = LearningGraph.repository(app)
    private lateinit var server: StudentServer

    @Before
    fun install() = runBlocking {
        AndroidKeyStoreStandIn.install()
        server = StudentServer.start()
        System.setProperty(StudentApi.URL_PROPERTY, server.baseUrl)
        val http = StudentContent.http()
        // first takes the first element of the returned pair, and !! fails setup when it is null.
        val catalogue = CatalogueV2Parser.parse(http.catalogue(null).first!!)
        val paperId = catalogue.display.papers.single().first
        val library = StudentContent.library(app)
        // Passes only the library listings whose identity is this paper.
        PaperDownloader(library, http).run(paperId, library.policy.listed(catalogue).filter { it.identity.paperId == paperId }, false, {}, {})
        // The repository reloads so it sees the newly installed paper before any reader is
        // composed.
        repo.reloadContent()
    }

    @After
    fun stop() {
        System.clearProperty(StudentApi.URL_PROPERTY)
        server.stop()
    }

    /**
     * Navigator.create() is called with no route, and the two trailing arguments are null.
     */
    private fun open(lineRef: String) = compose.setContent { BlTheme(dark = false) { BookReaderEntry(Navigator.create(), lineRef, null, null) } }

    private fun await(tag: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun theReaderOpensAtTheLineAndAPageTapBookmarksIt() {
        open(LINE)
        await("book-document")
        // The unmerged tree is searched so the chip's child text nodes can be matched one by one.
        compose.onNodeWithTag("reader-page-chip", useUnmergedTree = true).onChildren().assertAny(hasText("\u09aa\u09c3\u09b7\u09cd\u09a0\u09be \u09e8"))
        // The page reports a tap by navigating; its WebView client hands the URL to the reader.
        compose.runOnIdle {
            val doc = compose.activity.window.decorView.findViewWithTag<BookDocumentView>("book-document")
            @Suppress("DEPRECATION")
            shadowOf(doc).webViewClient.shouldOverrideUrlLoading(doc, BookTaps.ORIGIN + "/book/line/" + LINE.replace("#", "%23"))
        }
        await("passage-sheet")
        compose.onNodeWithTag("passage-bookmark").performClick()
        // Bookmarking closes the sheet. The test waits until the sheet is gone before opening the
        // menu beneath it.
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("passage-sheet")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithTag("reader-more").performClick()
        compose.onNodeWithTag("more-bookmarks").performClick()
        await("bookmark-row")
        // orEmpty turns an absent anchors store into an empty list, so the single call fails the
        // test with an assertion error.
        val saved = ReaderAnchors.bookmarks(runBlocking { repo.anchors?.all().orEmpty() })
        assertEquals(listOf(LineRef.parse(LINE)), saved.single().lineRefs)
    }

    @Test
    fun aPageWhoseChapterIsNotOnThePhoneShowsItsCard() {
        StudentContent.library(app).removeChapter(ChapterKey("phy1-proj", "2026", "c02"))
        runBlocking { repo.reloadContent() }
        // A line ref on page p04, which lies in the removed chapter c02.
        open("phy1-proj.2026.p04#-")
        await("reader-stub")
    }

    private companion object {
        /**
         * The line that is tapped and bookmarked, in pageId#lineKey form.
         */
        const val LINE = "phy1-proj.2026.p02#s-0KGBC9W5"
    }
}

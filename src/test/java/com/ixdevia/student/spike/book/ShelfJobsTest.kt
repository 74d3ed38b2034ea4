/*
 * Tests the Book tab against the local student server, both through its view model and through its
 * screen. Most tests build a ShelfViewModel over a fresh library in the app's files directory,
 * with ContentHttp aimed straight at the server. They then poll its ui state with await, which
 * idles the main looper so posted work runs. Stopping the server before or after the catalogue
 * loads drives the offline and network-failure paths. The stopped flag and the model field let
 * teardown skip a second stop and cancel the model's coroutines.
 */
package com.ixdevia.student.spike.book

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.delivery.ContentHttp
import com.ixdevia.student.spike.delivery.ContentLibrary
import com.ixdevia.student.spike.delivery.ContentPolicy
import com.ixdevia.student.spike.delivery.ContentProtection
import com.ixdevia.student.spike.delivery.InstallFailure
import com.ixdevia.student.spike.delivery.StudentApi
import com.ixdevia.student.spike.stubs.AndroidKeyStoreStandIn
import com.ixdevia.student.spike.stubs.StudentServer
import java.io.File
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Book tab's jobs through its model and its screen, against the local student server. */
@RunWith(RobolectricTestRunner::class)
class ShelfJobsTest {
    @get:Rule val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var server: StudentServer
    /**
     * Set when a test stops the server itself, so teardown does not stop it a second time.
     */
    private var stopped = false
    /**
     * Kept so teardown can cancel the model's scope and leave no download running into the next
     * test.
     */
    private var model: ShelfViewModel? = null
    private lateinit var library: ContentLibrary

    @Before
    fun start() {
        AndroidKeyStoreStandIn.install()
        server = StudentServer.start()
    }

    @After
    fun stop() {
        model?.viewModelScope?.cancel()
        System.clearProperty(StudentApi.URL_PROPERTY)
        if (!stopped) server.stop()
    }

    /** The shelf model over this test's own library, fetching from [baseUrl]. */
    private fun open(baseUrl: String = server.baseUrl): ShelfViewModel {
        // Each call makes a new library over filesDir/content and stores it in the field, so the
        // field always matches the latest model.
        library = ContentLibrary(File(app.filesDir, "content"), ContentPolicy.STUDENT, ContentProtection.forContext(app))
        return ShelfViewModel(ShelfDeps(library, ContentHttp(baseUrl))).also { model = it }
    }

    /**
     * Runs the main looper's queued work before each check, returns the first non-null result and
     * throws "timed out" after twenty seconds.
     */
    private fun <T : Any> await(what: () -> T?): T {
        val until = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(20)
        }
    }

    private fun tap(tag: String) {
        await { compose.onAllNodesWithTag(tag, true).fetchSemanticsNodes().firstOrNull() }
        // The scroll is tried and any failure ignored, since not every tagged node sits in a
        // scrollable container; the click still happens.
        compose.onNodeWithTag(tag, true).apply { runCatching { performScrollTo() } }.performClick()
    }

    /**
     * Null until the shelf is Ready and lists PAPER.
     */
    private fun ShelfViewModel.paper(): ShelfPaper? = (ui.value as? ShelfUi.Ready)?.shelf?.paper(PAPER)

    @Test
    fun theShelfListsTheServedPaper() {
        val shelf = open()
        val paper = await { shelf.paper() }
        assertEquals("physics", paper.subjectId)
        assertEquals(listOf(BOOK, "phy1-alt"), paper.books.map { it.bookId })
        assertTrue(paper.status is PaperStatus.Available)
        assertFalse(paper.onPhone)
    }

    @Test
    fun aPaperOpenedByItsRouteIsDownloadedAndRemovedOnTheBookTab() {
        System.setProperty(StudentApi.URL_PROPERTY, server.baseUrl)
        val nav = Navigator.create()
        compose.setContent { BookEntry(nav) }
        // The route is pushed once the first composition is idle, so the paper screen opens over
        // the mounted entry.
        compose.runOnIdle { nav.push(Route.BookPaper(PAPER)) }
        tap("paper-cta")
        // The remove row stands only while the paper is on the phone.
        tap("paper-remove")
        tap("remove-confirm")
        // Back on the subject, the reopened paper offers its download again.
        tap("paper-open-$PAPER")
        await { compose.onAllNodesWithTag("paper-cta", true).fetchSemanticsNodes().firstOrNull() }
        assertTrue(compose.onAllNodesWithTag("paper-remove", true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aDownloadInstallsThePaperAndTheShelfShowsItInstalled() {
        val shelf = open()
        await { shelf.paper() }
        shelf.download(PAPER)
        val paper = await { shelf.paper()?.takeIf { it.status == PaperStatus.Installed } }
        assertTrue(paper.onPhone)
        assertTrue(paper.book(BOOK)!!.onPhone)
        assertEquals(null, paper.failure)
    }

    @Test
    fun withTheServerStoppedTheCatalogueDownloadFailsAndTheShelfIsOffline() {
        // Stopping before the model exists makes its first catalogue fetch fail.
        server.stop()
        stopped = true
        val shelf = open()
        assertEquals(ShelfUi.Offline, await { shelf.ui.value.takeIf { it != ShelfUi.Loading } })
    }

    @Test
    fun aDownloadCutOffByTheServerIsKeptAsANetworkFailureOnThePaper() {
        val shelf = open()
        await { shelf.paper() }
        // Stopping after the catalogue has loaded leaves the shelf Ready, so only the download
        // fails and is recorded on the paper.
        server.stop()
        stopped = true
        shelf.download(PAPER)
        val paper = await { shelf.paper()?.takeIf { it.failure != null } }
        assertEquals(InstallFailure.Network, paper.failure!!.failure)
        assertFalse(paper.onPhone)
    }

    private companion object {
        const val PAPER = "physics-1"
        const val BOOK = "phy1-proj"
    }
}

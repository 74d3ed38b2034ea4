/*
 * Drives the real AppActivity under Robolectric against a StudentServer started once for the
 * class. It checks first-start onboarding, the straight-to-tabs second start, opening the book at
 * a saved place, the bottom nav's back order and the reader bar on a narrow phone. Every launch
 * goes through start, which closes the previous scenario, and every wait polls the semantics tree
 * by test tag for up to 20 seconds. Profile state is set through LearningAccess before launch, and
 * installedRepository downloads PAPER through the shelf model only when no paper is installed yet.
 */
package com.ixdevia.student.spike.app

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertWidthIsAtLeast
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ixdevia.student.spike.book.PaperStatus
import com.ixdevia.student.spike.book.ShelfUi
import com.ixdevia.student.spike.book.shelfModel
import com.ixdevia.student.spike.delivery.StudentApi
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.store.LearningGraph
import com.ixdevia.student.spike.reader.BookShelf
import com.ixdevia.student.spike.reader.ReaderAnchors
import com.ixdevia.student.spike.reminder.LearningAccess
import com.ixdevia.student.spike.stubs.AndroidKeyStoreStandIn
import com.ixdevia.student.spike.stubs.StudentServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The app started as Android starts it: AppActivity, against the local student server. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * An empty rule, because activities are launched per test through ActivityScenario and the
     * rule only finds nodes and waits.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The one live scenario: start closes it before a new launch, and close ends it after each
     * test.
     */
    private var scenario: ActivityScenario<AppActivity>? = null

    /**
     * Runs before every launch and points StudentApi at the class's server through a system
     * property.
     */
    @Before
    fun pointAtServer() {
        AndroidKeyStoreStandIn.install()
        System.setProperty(StudentApi.URL_PROPERTY, server.baseUrl)
    }

    @After
    fun close() {
        scenario?.close()
    }

    /**
     * Sets the profile before launch: null takes the app through onboarding, and a non-null value
     * such as 1L sends it straight to the tabs.
     */
    private fun onboarded(at: Long?) = runBlocking {
        LearningAccess.updateProfile(app, LearningGraph.repository(app)) { it.copy(onboardedAt = at) }
    }

    private fun start(open: String? = null): ActivityScenario<AppActivity> {
        scenario?.close()
        // EXTRA_OPEN is added only for a non-null open, so start() launches with no extra.
        val intent = Intent(app, AppActivity::class.java).apply { open?.let { putExtra(AppActivity.EXTRA_OPEN, it) } }
        return ActivityScenario.launch<AppActivity>(intent).also { scenario = it }
    }

    /**
     * Counts matches instead of asserting exactly one, so it returns false for none and never
     * throws for several.
     */
    private fun shown(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

    /**
     * waitUntil fails the test if the tag is still missing after 20,000 ms.
     */
    private fun await(tag: String) = compose.waitUntil(20_000) { shown(tag) }

    private fun tap(tag: String) {
        await(tag)
        compose.onNodeWithTag(tag).performClick()
    }

    @Test
    fun aFirstStartOnboardsInFourStepsAndLandsOnTheBookTabWithThePaperDownloading() {
        onboarded(null)
        val activity = start()
        // The taps follow the onboarding in order, each one awaited first, and pick the phy1-proj
        // book before finishing.
        tap("onboarding-start")
        tap("onboarding-next-1")
        tap("onboarding-next-2")
        tap("onboarding-book-phy1-proj")
        tap("onboarding-finish")
        await("book-shelf")
        await("clean-toast")
        assertEquals(Route.Tab(MainTab.Book), navigatorOf(activity).current)
        // The repository's snapshot must already be loaded here, or the !! fails the test.
        val profile = LearningGraph.repository(app).snapshot.value!!.profile
        assertTrue(profile.onboardedAt != null)
        assertEquals(listOf(PAPER), profile.myBooks.map { it.paperId })
        // The download goes on after landing, so the test waits for PAPER to reach Installed.
        compose.waitUntil(20_000) { paperStatus(activity) == PaperStatus.Installed }
    }

    @Test
    fun aSecondStartGoesStraightToTheTabs() {
        onboarded(1L)
        start()
        await("book-shelf")
        await("bottom-nav")
        assertFalse(shown("onboarding-step-0"))
    }

    @Test
    fun openBookOpensTheLastPlaceReadAndTodayStillDoes() {
        onboarded(1L)
        val repo = runBlocking { installedRepository() }
        val line = LineRef.parse(LINE)!!
        val page = BookShelf(repo.snapshot.value!!.papers).shelfPage(line.pageId)!!
        // A resume anchor for the page's book and edition, pointing at the single LINE and stamped
        // with the repository clock; saving it gives OPEN_BOOK a place to return to.
        val resume = ReaderAnchors.make("resume", ReaderAnchors.resumeId(page.stub.bookId, page.stub.editionId),
            page, listOf(line), page.page?.lines.orEmpty(), repo.clock.now())
        runBlocking { repo.anchors!!.save(resume) }
        var activity = start(AppActivity.OPEN_BOOK)
        await("book-reader")
        assertEquals(LINE, (navigatorOf(activity).current as Route.BookReader).lineRef)
        // Back from the last place is the Book tab.
        activity.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        await("book-shelf")
        // The legacy value opens the book too, on the page the reader last showed.
        activity = start(AppActivity.OPEN_TODAY_LEGACY)
        await("book-reader")
        assertEquals(line.pageId, LineRef.parse((navigatorOf(activity).current as Route.BookReader).lineRef!!)!!.pageId)
    }

    @Test
    fun theBottomNavSwitchesTabsAndBackReturnsToTheBookTabThenLeaves() {
        onboarded(1L)
        val activity = start()
        tap("nav-map")
        await("map-screen")
        tap("nav-exam")
        await("exam-tab")
        activity.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        await("book-shelf")
        activity.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        var finishing = false
        activity.onActivity { finishing = it.isFinishing }
        assertTrue(finishing)
    }

    @Test
    @Config(qualifiers = "w360dp-h760dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured with real fonts, as on a phone
    fun onANarrowPhoneTheReadersMoreStaysOnScreenAndOpensItsSheet() {
        onboarded(1L)
        runBlocking { installedRepository() }
        val activity = start()
        tap("shelf-subject-physics")
        tap("book-row-phy1-proj")
        tap("home-chapter-phy1-c1")
        tap("home-topic-phy1-c1-t2")
        // The page has scans, so the bar also holds the switch to them.
        await("reader-view-scan")
        // The node bounds and the decor width are both in window pixels, so they compare directly.
        val more = compose.onNodeWithTag("reader-more").assertWidthIsAtLeast(44.dp).fetchSemanticsNode().boundsInWindow
        var screen = 0
        activity.onActivity { screen = it.window.decorView.width }
        assertTrue(more.left >= 0f && more.right <= screen)
        tap("reader-more")
        await("more-sheet")
    }

    /**
     * onActivity runs the block on the main thread before returning, so nav is already set when it
     * is read.
     */
    private fun navigatorOf(scenario: ActivityScenario<AppActivity>): Navigator {
        var nav: Navigator? = null
        scenario.onActivity { nav = it.navigator }
        return nav!!
    }

    private fun paperStatus(scenario: ActivityScenario<AppActivity>): PaperStatus? {
        var status: PaperStatus? = null
        // as? yields null while the shelf is not Ready, so waits keep polling instead of failing.
        scenario.onActivity { status = (shelfModel(it).ui.value as? ShelfUi.Ready)?.shelf?.paper(PAPER)?.status }
        return status
    }

    /** The paper installed through the app's own shelf model, as the Book tab's download does. */
    private suspend fun installedRepository() = LearningGraph.repository(app).also { repo ->
        if (repo.snapshot.value?.papers.isNullOrEmpty()) {
            // Runs only when no paper is installed: it launches the app, downloads PAPER through
            // the shelf model, waits for Installed, then reloads so the snapshot holds the new
            // paper.
            val activity = start()
            await("book-shelf")
            activity.onActivity { shelfModel(it).download(PAPER) }
            compose.waitUntil(20_000) { paperStatus(activity) == PaperStatus.Installed }
            repo.reloadContent()
        }
    }

    companion object {
        const val PAPER = "physics-1"
        const val LINE = "phy1-proj.2026.p02#s-0KGBC9W5"
        /**
         * Set once in startServer, before any test reads baseUrl.
         */
        lateinit var server: StudentServer

        @BeforeClass @JvmStatic
        fun startServer() {
            server = StudentServer.start()
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            // Cleared so that tests run after this class do not read a URL for a stopped server.
            System.clearProperty(StudentApi.URL_PROPERTY)
            server.stop()
        }
    }
}

/*
 * Exercises the question bank screen on a paper installed from the local server. Each test starts
 * its own server, downloads the catalogue's single paper into the library, reloads the learning
 * repository and sets a goal that names no exam. The tests then open the bank through a navigator
 * route and poll its tagged nodes. The until, text and shows helpers do that polling against the
 * unmerged semantics tree, with a twenty-second limit. Counts are compared through
 * BankCopy.resultCount, so the expected strings follow the screen's own wording.
 */
package com.ixdevia.student.spike.bank

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.ReportFlush
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.book.PaperDownloader
import com.ixdevia.student.spike.delivery.CatalogueV2Parser
import com.ixdevia.student.spike.delivery.StudentApi
import com.ixdevia.student.spike.delivery.StudentContent
import com.ixdevia.student.spike.learn.store.LearningGraph
import com.ixdevia.student.spike.reminder.LearningAccess
import com.ixdevia.student.spike.stubs.AndroidKeyStoreStandIn
import com.ixdevia.student.spike.stubs.StudentServer
import com.ixdevia.student.spike.ui.card.cardViews
import com.ixdevia.student.spike.ui.card.follow
import com.ixdevia.student.spike.ui.report.ReportKind
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The question bank screen on the paper installed from the local server in stubs/. */
@RunWith(RobolectricTestRunner::class)
class BankScreenTest {
    /**
     * An activity-backed rule, so the tests can reach the window's decor view to find the card
     * views.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var server: StudentServer

    @Before
    fun start() {
        AndroidKeyStoreStandIn.install()
        server = StudentServer.start()
        System.setProperty(StudentApi.URL_PROPERTY, server.baseUrl)
        runBlocking {
            val http = StudentContent.http()
            val catalogue = CatalogueV2Parser.parse(http.catalogue(null).first!!)
            // single() fails the setup unless the catalogue lists exactly one paper.
            val paperId = catalogue.display.papers.single().first
            val library = StudentContent.library(app)
            PaperDownloader(library, http).run(paperId, library.policy.listed(catalogue).filter { it.identity.paperId == paperId }, false, {}, {})
            LearningGraph.repository(app).reloadContent()
            // A goal that names no exam, so that the bank opens without the goal's exam filter.
            LearningAccess.updateProfile(app, LearningGraph.repository(app)) { it.copy(goalId = "goal-buet") }
        }
    }

    @After
    fun stop() {
        System.clearProperty(StudentApi.URL_PROPERTY)
        server.stop()
    }

    /**
     * Polls done, letting Compose settle and sleeping 20 ms between checks, and throws "timed out"
     * once twenty seconds pass without success.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            compose.waitForIdle()
            Thread.sleep(20)
        }
    }

    /**
     * Reads the first node with the tag and joins its text parts with ", ", giving null when no
     * such node exists or it carries no text.
     */
    private fun text(tag: String): String? = compose.onAllNodesWithTag(tag, true).fetchSemanticsNodes()
        .firstOrNull()?.config?.getOrNull(SemanticsProperties.Text)?.joinToString()

    /**
     * With no text given, this only waits for the tag to appear; otherwise it also waits until the
     * node's joined text equals text.
     */
    private fun shows(tag: String, text: String? = null) = until {
        compose.onAllNodesWithTag(tag, true).fetchSemanticsNodes().isNotEmpty() && (text == null || text(tag) == text)
    }

    /**
     * The preset goes both into the route and straight to the entry, so the screen and its
     * navigator start from the same value.
     */
    private fun open(presetJson: String?) = compose.setContent {
        QuestionBankEntry(Navigator.create(Route.QuestionBank(presetJson)), presetJson)
    }

    @Test
    fun aSearchWithAFilterListsTheMatchingQuestions() {
        // The bank opens on the first chapter: three questions, two of them MCQ.
        open(null)
        shows("bank-count", BankCopy.resultCount(3))
        compose.onNodeWithTag("bank-kindchip-mcq", true).performClick()
        shows("bank-count", BankCopy.resultCount(2))
    }

    @Test @Config(qualifiers = "w360dp-h760dp") // the whole report sheet on screen
    fun aQuestionTappedInTheListOpensAloneAndItsReportReachesTheServer() {
        open(null)
        shows("bank-count", BankCopy.resultCount(3))
        // The card link carries the percent-encoded id "cq:q-phy1-1"; following it opens that
        // question on its own.
        follow(cardViews(compose.activity.window.decorView).single(), "open/cq%3Aq-phy1-1")
        shows("bank-focus-back")
        // The question stands alone once the list's tag has left the tree.
        until { compose.onAllNodesWithTag("bank-list", true).fetchSemanticsNodes().isEmpty() }
        follow(cardViews(compose.activity.window.decorView).single(), "report/cq%3Aq-phy1-1")
        shows("report-kind-${ReportKind.Text.code}")
        compose.onNodeWithTag("report-kind-${ReportKind.Text.code}", true).performClick()
        compose.onNodeWithTag("report-submit", true).performClick()
        // Sending is retried on every poll until the server has exactly one report.
        until { runBlocking { ReportFlush.sendNow(app) }; server.inbox.reports.size == 1 }
    }

    @Test
    fun aQueryThatMatchesNothingShowsTheEmptyState() {
        open(null)
        shows("bank-count")
        compose.onNodeWithTag("bank-more-filters", true).performClick()
        compose.onNodeWithTag("bank-search", true).performTextInput("zzzz")
        compose.onNodeWithTag("bank-search", true).performImeAction()
        shows("bank-problem-empty")
    }

    @Test
    fun theExamSheetsAdmissionTabFiltersTheBankByAUniversity() {
        open(null)
        shows("bank-count", BankCopy.resultCount(3))
        compose.onNodeWithTag("bank-chapter-all", true).performClick()
        // Widening to every chapter lifts the count from the first chapter's 3 to the whole set's
        // 8.
        shows("bank-count", BankCopy.resultCount(8))
        compose.onNodeWithTag("bank-more-filters", true).performClick()
        compose.onNodeWithTag("bank-chip-exam", true).performClick()
        shows("bank-exam-tab-board")
        compose.onNodeWithTag("bank-exam-tab-admission", true).performClick()
        shows("bank-exam-du")
        compose.onNodeWithTag("bank-exam-du", true).performClick()
        compose.onNodeWithTag("bank-exam-sheet-apply", true).performClick()
        // One question of the set was set in the University of Dhaka's admission test.
        shows("bank-count", BankCopy.resultCount(1))
    }

    @Test
    fun aPresetOpensTheBankWithThatPreset() {
        // A preset naming only the cq kind must open the bank already filtered to it.
        open("""{"kind":["cq"]}""")
        shows("bank-count", BankCopy.resultCount(3))
    }
}

/*
 * Runs the exam flow on screen, from format choice through setup, run and submit, to the result,
 * calibration and readiness views. The paper is installed from the stub server. A Navigator
 * decides which entry composable is shown. Option taps are made through the repository's exam
 * driver, because the exam card cannot be tapped in this environment. The screens and the
 * repository share the saved attempt: the answers the driver commits there are read back by the
 * screen when it resumes. After each test the learning state is reset, because the repository
 * outlives the test.
 */
package com.ixdevia.student.spike.exam

import android.content.Context
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.test.core.app.ApplicationProvider
import com.ixdevia.student.spike.app.LocalExamSetupExtras
import com.ixdevia.student.spike.app.MainTab
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.app.extras
import com.ixdevia.student.spike.book.PaperDownloader
import com.ixdevia.student.spike.delivery.CatalogueV2Parser
import com.ixdevia.student.spike.delivery.StudentApi
import com.ixdevia.student.spike.delivery.StudentContent
import com.ixdevia.student.spike.learn.engine.Confidence
import com.ixdevia.student.spike.learn.engine.ExamInput
import com.ixdevia.student.spike.learn.engine.ExamView
import com.ixdevia.student.spike.learn.engine.InputUi
import com.ixdevia.student.spike.learn.store.LearningGraph
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.stubs.AndroidKeyStoreStandIn
import com.ixdevia.student.spike.stubs.StudentServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The exam screens on the paper installed from the local server in stubs/, from the Exam tab to the result. */
@RunWith(RobolectricTestRunner::class)
class ExamScreensTest {
    @get:Rule val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var server: StudentServer

    @Before
    fun start() {
        AndroidKeyStoreStandIn.install()
        server = StudentServer.start()
        System.setProperty(StudentApi.URL_PROPERTY, server.baseUrl)
    }

    @After
    fun stop() {
        // The repository outlives the test: the exam's answers must not reach the next one.
        runBlocking { LearningGraph.repository(app).resetLearning() }
        System.clearProperty(StudentApi.URL_PROPERTY)
        server.stop()
    }

    /**
     * The download outcome is not checked here; the screens fail later if the paper did not
     * install.
     */
    private fun install(): LearningRepository = runBlocking {
        val http = StudentContent.http()
        val catalogue = CatalogueV2Parser.parse(http.catalogue(null).first!!)
        val paperId = catalogue.display.papers.single().first
        val library = StudentContent.library(app)
        PaperDownloader(library, http).run(paperId, library.policy.listed(catalogue).filter { it.identity.paperId == paperId }, false, {}, {})
        LearningGraph.repository(app).also { it.reloadContent() }
    }

    /** Lets the screen's own coroutines (on the main looper and off it) run until [done]. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            // After 20 seconds check throws IllegalStateException, which fails the test.
            check(System.currentTimeMillis() < end) { "timed out" }
            compose.waitForIdle()
            Thread.sleep(20)
        }
    }

    /**
     * Takes the first node with the tag in the unmerged tree and joins its text parts with ", ".
     * It is null if no such node exists or the node has no text.
     */
    private fun text(tag: String): String? = compose.onAllNodesWithTag(tag, true).fetchSemanticsNodes()
        .firstOrNull()?.config?.getOrNull(SemanticsProperties.Text)?.joinToString()

    private fun wait(tag: String) = until { compose.onAllNodesWithTag(tag, true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun anMcqExamIsSetUpRunSubmittedAndItsResultCalibrationAndReadinessShowTheAnswers() {
        val repo = install()
        // Navigation starts on the Exam tab, and each route is mapped to its screen; any other
        // route shows nothing.
        val nav = Navigator.create(Route.Tab(MainTab.Exam))
        compose.setContent {
            when (val r = nav.current) {
                is Route.Tab -> ExamEntry(nav)
                is Route.ExamSetup -> CompositionLocalProvider(LocalExamSetupExtras provides r.extras()) { ExamSetupEntry(nav, r.format) }
                is Route.ExamRun -> ExamRunEntry(nav, r.examId)
                is Route.ExamResult -> ExamResultEntry(nav, r.examId)
                Route.Calibration -> CalibrationEntry(nav)
                Route.Readiness -> ReadinessEntry(nav)
                else -> Unit
            }
        }
        wait("exam-format-mcq")
        compose.onNodeWithTag("exam-format-mcq", true).performScrollTo().performClick()
        wait("setup-start")
        // The start button is disabled until setup has loaded, so the assertion is retried rather
        // than made once.
        until { runCatching { compose.onNodeWithTag("setup-start", true).assertIsEnabled() }.isSuccess }
        // The setup offers whole-chapter chips and no length above the supply.
        wait("setup-chapter-phy1-c1")
        // A length of 50 is more than the paper's questions can supply, so that chip is disabled.
        compose.onNodeWithTag("setup-length-50", true).assertIsNotEnabled()
        compose.onNodeWithTag("setup-start", true).performClick()
        until { nav.current is Route.ExamRun }
        val id = (nav.current as Route.ExamRun).examId
        wait("exam-run")
        // The card is a web view Robolectric cannot tap: its option taps go through the exam driver.
        runBlocking {
            val driver = repo.examDriver()
            // Resumes the attempt the run screen saved. Each pass selects the first option,
            // answers SURE and commits, and the loop ends when all tiles are answered or the view
            // is no longer Running; the != false check also ends it on the second case.
            var t = driver.resume(repo.loadExam()!!)!!
            while (true) {
                val v = t.view as ExamView.Running
                t = driver.apply(t.state, ExamInput.Select((v.input as InputUi.Choice).optionIds.first()))
                t = driver.apply(t.state, ExamInput.Answer(Confidence.SURE))
                repo.commitExam(t)
                if ((t.view as? ExamView.Running)?.tiles?.all { it.answered } != false) break
            }
        }
        // Leaving and reopening the run: the screen resumes the saved attempt.
        compose.runOnUiThread { nav.pop() }
        compose.waitForIdle()
        compose.runOnUiThread { nav.push(Route.ExamRun(id)) }
        wait("exam-submit")
        compose.onNodeWithTag("exam-submit", true).performClick()
        wait("exam-confirm")
        compose.onNodeWithTag("exam-confirm", true).performClick()
        // Route.ExamResult is compared by value, so the loop waits for the result of this exam id.
        until { nav.current == Route.ExamResult(id) }
        // The result: the score and a review row per answer.
        wait("result-score")
        wait("result-item-0")
        wait("result-item-1")
        // Calibration and readiness show those sure answers.
        val report = repo.snapshot.value!!.derived.calibration
        // Both answers were SURE, so at least two fall in the sure bucket.
        assertTrue(report.sure.n >= 2)
        compose.runOnUiThread { nav.push(Route.Calibration) }
        wait("calibration-from")
        // The label counts sure and guess answers together, written with ExamText.n, followed by
        // the fixed suffix.
        assertTrue(text("calibration-from")!!.startsWith(ExamText.n(report.sure.n + report.guess.n) + "টি উত্তর থেকে"))
        compose.runOnUiThread { nav.push(Route.Readiness) }
        val s = repo.snapshot.value!!
        // The expected line is built from the same snapshot by the same ExamClean functions, so
        // the screen must show exactly that row's meta.
        val row = ExamClean.chapterRows(s.course, s.derived, ExamData.events(s)).first { it.chapterId == "phy1-c1" }
        assertTrue(row.mockAnswered >= 2)
        wait("readiness-chapter-phy1-c1-line")
        assertEquals(ExamClean.chapterMeta(row), text("readiness-chapter-phy1-c1-line"))
    }
}

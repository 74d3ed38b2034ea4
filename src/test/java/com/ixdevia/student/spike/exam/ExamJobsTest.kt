package com.ixdevia.student.spike.exam

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ixdevia.student.spike.app.ExamSetupExtras
import com.ixdevia.student.spike.book.PaperDownloader
import com.ixdevia.student.spike.delivery.CatalogueV2Parser
import com.ixdevia.student.spike.delivery.StudentApi
import com.ixdevia.student.spike.delivery.StudentContent
import com.ixdevia.student.spike.learn.config.ConfigDefaults
import com.ixdevia.student.spike.learn.engine.Confidence
import com.ixdevia.student.spike.learn.engine.ExamFormat
import com.ixdevia.student.spike.learn.engine.ExamInput
import com.ixdevia.student.spike.learn.engine.ExamResult
import com.ixdevia.student.spike.learn.engine.ExamSource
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The exam jobs on the paper installed from the local server in stubs/, through the exam screens' own code. */
@RunWith(RobolectricTestRunner::class)
class ExamJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var server: StudentServer
    private lateinit var repo: LearningRepository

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
        repo = LearningGraph.repository(app).also { it.reloadContent() }
    }

    @After
    fun stop() {
        System.clearProperty(StudentApi.URL_PROPERTY)
        server.stop()
    }

    /** Sets up an MCQ exam over every topic as the setup screen does, answers each question sure, and submits. */
    private fun sitMcq(): ExamResult = runBlocking {
        val s = repo.snapshot.value!!
        val topics = BookExam.topicIds(s.course)
        assertTrue(loadExamAvailability(repo, topics).getValue(ExamFormat.MCQ).enabled)
        val extras = ExamSetupExtras(null, null, null)
        val goal = BookExam.goal(s.config ?: ConfigDefaults.INTERIM, s.profile)
        val supply = computeSetupSupply(repo, ExamFormat.MCQ, s, goal, topics, null, ExamSource.ALL, extras).supply
        val started = repo.examDriver().start(ExamFormat.MCQ, BookExam.config(topics, supply, false, ExamSource.ALL, extras, null))
        repo.commitExam(started)
        val examId = ExamData.examId(started.state)!!

        val model = ExamRunModel(repo, ExamData.driver(repo))
        model.load(examId)
        while (model.view is ExamView.Running) {
            val running = model.view as ExamView.Running
            val choice = running.input as InputUi.Choice
            if (choice.selected == null) {
                model.send(ExamInput.Select(choice.optionIds.first()))
            } else if (running.tiles.all { it.answered }) {
                model.send(ExamInput.Submit)
            } else {
                model.send(ExamInput.Answer(Confidence.SURE))
            }
            shadowOf(Looper.getMainLooper()).idle()
        }
        model.settle()
        val after = repo.snapshot.value!!
        ExamData.bookEngine(repo)!!.examResult(examId, ExamData.events(after), after.profile.myBooks, after.profile.bilingual)!!
    }

    @Test
    fun anMcqExamIsSetUpRunSubmittedAndScoredAndItsResultListsTheAnswers() {
        val result = sitMcq()
        val score = result.score
        assertEquals(2.0, score.max, 0.0)
        assertEquals(2, score.correct + score.incorrect)
        assertEquals("প্রাপ্ত নম্বর: ${ExamText.num(score.raw)} / ২", ExamText.scoreLine(score))
        // Every answer is a review row with its card and its outcome.
        assertEquals(2, result.items.size)
        assertTrue(result.items.all { it.cardJson.isNotEmpty() && !ExamText.isSkip(it.outcome) })
    }

    @Test
    fun calibrationAndReadinessCountTheExamsAnswers() {
        val before = repo.snapshot.value!!
        val sureBefore = before.derived.calibration.sure
        val mockBefore = ExamClean.chapterRows(before.course, before.derived, ExamData.events(before)).sumOf { it.mockAnswered }
        val result = sitMcq()
        val s = repo.snapshot.value!!
        // Calibration: both sure answers, and how many of them were right.
        val sure = s.derived.calibration.sure
        assertEquals(sureBefore.n + 2, sure.n)
        assertEquals(sureBefore.correct + result.score.correct, sure.correct)
        assertTrue(ExamText.sureBar(sure).contains("(${ExamText.n(sure.n)}টি"))
        // Readiness: the answers count on their chapter's row, in its mock-test line.
        val rows = ExamClean.chapterRows(s.course, s.derived, ExamData.events(s))
        assertEquals(mockBefore + 2, rows.sumOf { it.mockAnswered })
        assertTrue(ExamClean.chapterMeta(rows.first()).contains("মডেল টেস্টে ${ExamText.n(rows.first().mockAnswered)}টির"))
    }
}

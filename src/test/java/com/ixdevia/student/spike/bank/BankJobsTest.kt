package com.ixdevia.student.spike.bank

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ixdevia.student.spike.book.PaperDownloader
import com.ixdevia.student.spike.delivery.CatalogueV2Parser
import com.ixdevia.student.spike.delivery.StudentApi
import com.ixdevia.student.spike.delivery.StudentContent
import com.ixdevia.student.spike.learn.store.LearningGraph
import com.ixdevia.student.spike.learn.store.LearningSnapshot
import com.ixdevia.student.spike.stubs.AndroidKeyStoreStandIn
import com.ixdevia.student.spike.stubs.StudentServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The question bank's jobs on the paper installed from the local server in stubs/, through the screen's controller. */
@RunWith(RobolectricTestRunner::class)
class BankJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var server: StudentServer
    private lateinit var s: LearningSnapshot
    private lateinit var controller: BankController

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
        val repo = LearningGraph.repository(app).also { it.reloadContent() }
        s = repo.snapshot.value!!
        controller = BankController(repo.engine().queryEngine(paperId, s.profile.myBooks)!!, null)
    }

    @After
    fun stop() {
        System.clearProperty(StudentApi.URL_PROPERTY)
        server.stop()
    }

    @Test
    fun aSearchWithAFilterListsTheMatchingQuestions() {
        assertEquals(6, controller.page(BankQuery(BankFilters()), 1).result.total)
        val page = controller.page(BankQuery(BankQuick.withKind(BankFilters(), "mcq")), 1)
        assertEquals(4, page.items.size)
        assertNull(BankStates.problemOf(page.result))
    }

    @Test
    fun aQueryThatMatchesNothingGetsTheEmptyState() {
        val page = controller.page(BankUi().with(BankFilters(), "zzzz").query, 1)
        assertEquals(BankProblemKind.Empty, BankStates.problemOf(page.result)?.kind)
    }

    @Test
    fun aPresetOpensTheBankOnItsPaperWithThatPreset() {
        val preset = """{"kind":["cq"]}"""
        val chapter = BankPresets.chapter(s.profile, s.course, s.papers.single().paper.paperId)
        assertEquals(s.papers.single(), BankPapers.pick(s.papers, null, preset, s.profile))
        val start = controller.start(preset, chapter)
        assertEquals(BankFilters(kind = listOf("cq")), start.filters)
        assertEquals(2, controller.page(BankQuery(start.filters), 1).result.total)
    }
}

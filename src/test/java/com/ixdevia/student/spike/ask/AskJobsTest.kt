/*
 * Drives the Ask feature end to end against the local student server. Each test first runs
 * installAndCheck, which installs the physics paper when the learning repository has none,
 * attaches the thread library and waits for the server's capability check to enable resources. The
 * sheet helper mounts the Ask sheet on one book line, types a question and waits for its turn to
 * leave Pending. Other tests build AskThread records directly and run AskTurnWork on them, so
 * answers are graded on the phone without the server. The companion starts one server for the
 * whole class; each test points the URL setting at it.
 */
package com.ixdevia.student.spike.ask

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.ixdevia.student.spike.app.AskEventFlush
import com.ixdevia.student.spike.app.AskGate
import com.ixdevia.student.spike.book.PaperDownloader
import com.ixdevia.student.spike.delivery.CatalogueV2Parser
import com.ixdevia.student.spike.delivery.StudentApi
import com.ixdevia.student.spike.delivery.StudentContent
import com.ixdevia.student.spike.learn.bookdata.ContentContract
import com.ixdevia.student.spike.learn.bookdata.ContentSet
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.bookdata.PaperParser
import com.ixdevia.student.spike.learn.engine.SystemLearningClock
import com.ixdevia.student.spike.learn.index.LearnIndexContract
import com.ixdevia.student.spike.learn.store.EventLog
import com.ixdevia.student.spike.learn.store.ExamStore
import com.ixdevia.student.spike.learn.store.LearningGraph
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.PaperSource
import com.ixdevia.student.spike.learn.store.Profile
import com.ixdevia.student.spike.learn.store.ProfileSource
import com.ixdevia.student.spike.learn.store.SessionStore
import com.ixdevia.student.spike.stubs.AndroidKeyStoreStandIn
import com.ixdevia.student.spike.stubs.StudentServer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Ask jobs through the Ask sheet, the thread library and the phone's turn runner, against the local student server. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AskJobsTest {
    @get:Rule
    val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Must finish before any test body runs, because the sheet and turn runner read the installed
     * paper and the capabilities it waits for.
     */
    @Before
    fun installAndCheck() = runBlocking<Unit> {
        AndroidKeyStoreStandIn.install()
        System.setProperty(StudentApi.URL_PROPERTY, server.baseUrl)
        val repository = LearningGraph.repository(app)
        // The download runs only while the repository's snapshot lists no papers; once a paper is
        // present, later runs skip it.
        if (repository.snapshot.value?.papers.isNullOrEmpty()) {
            val http = StudentContent.http()
            val library = StudentContent.library(app)
            // The catalogue is narrowed by the library's policy and then to this one paper, so the
            // downloader gets only the offers for PAPER.
            val offered = library.policy.listed(CatalogueV2Parser.parse(http.catalogue(null).first!!))
            PaperDownloader(library, http).run(PAPER, offered.filter { it.identity.paperId == PAPER }, false, {}, {})
            repository.reloadContent()
        }
        AskThreads.attach(app)
        AskThreads.awaitReady()
        // The last capability the check stores, so the whole check has landed.
        AskCapability.resources = ResourcesCap.NONE
        AskServer.check(0)
        // Fails the setup after ten seconds if the check never reports resources as enabled.
        withTimeout(10_000) { AskCapability.resourcesFlow.first { it.enabled } }
    }

    /** Opens the Ask sheet on [LINE], as the reader does, and sends [q] from its composer when given. */
    private fun sheet(q: String?): AskThread? {
        // Clearing threads first means the sheet opens a fresh thread, so onScreen and the
        // single-turn assertions are not affected by earlier tests.
        runBlocking { AskGate.clearThreads(app) }
        rule.setContent { AskSheet(anchor = LINE, originBook = BOOK, onCite = { _, _ -> }, onDismiss = {}) }
        rule.waitUntil(10_000) { AskThreads.onScreen.value != null }
        // With no question, the sheet is only opened; the policy test uses this to look at the
        // sheet's refusal state.
        if (q == null) return null
        rule.onNodeWithTag("ask-query").performTextInput(q)
        rule.onNodeWithTag("ask-send").performClick()
        // Waits until the newest turn has any settled state other than Pending, whether answered,
        // refused or local, so each caller can assert on the outcome.
        rule.waitUntil(20_000) { AskThreads.thread(AskThreads.onScreen.value)?.turns?.lastOrNull()?.st.let { it != null && it != TurnState.Pending } }
        rule.waitForIdle()
        return AskThreads.thread(AskThreads.onScreen.value)
    }

    @Test
    fun aQuestionAboutALineComesBackAnsweredWithItsCitationAndIsKeptInTheThread() {
        // One credit lets the server answer this single question.
        server.billing.grantCredits(1)
        val turn = sheet("মৌলিক রাশি কাকে বলে?")!!.turns.single()
        rule.onNodeWithTag("ask-ai-card").assertExists()
        assertEquals(TurnState.Ok, turn.st)
        val reply = turn.reply!!
        assertEquals(ReplyKind.Answered, reply.kind)
        assertTrue(reply.answer.contains("মৌলিক রাশি বলে"))
        assertEquals(LINE, reply.cites.first().anchor)
        // Kept: the thread, saved as the library saves it, reads back with the answer and its citations.
        val store = AskThreadStore(File(app.filesDir, "kept.json"))
        runBlocking { store.save(AskThreads.threads.value) }
        // The turn is matched by its time and question, and single() fails if the reloaded threads
        // hold it twice or not at all.
        val kept = runBlocking { store.load() }.flatMap { it.turns }.single { it.at == turn.at && it.q == turn.q }.reply!!
        assertEquals(reply.answer, kept.answer)
        assertEquals(reply.cites, kept.cites)
    }

    @Test
    fun anMcqPickIsCheckedOnThePhone() = runBlocking<Unit> {
        // The served release records a passed answer-key check of chapter c01, so the phone grades its printed keys.
        val data = PaperParser.parse(ContentSet.files(), ContentSet.releaseJson)
        val index = LearnIndexContract.parse(ContentSet.indexJson)
        val paper = LoadedPaper(data, index, LearnIndexContract.pins(index, data, ContentContract.chapterPartShas(ContentSet.releaseJson)))
        val dir = File(app.filesDir, "mcq")
        // An in-memory profile source, so the test repository reads no saved profile.
        val profiles = object : ProfileSource {
            override val profile = MutableStateFlow(Profile.defaults("test"))
            override suspend fun update(f: (Profile) -> Profile) { profile.value = f(profile.value) }
        }
        // The repository's event log and stores live under filesDir/mcq, and its only paper is the
        // one parsed above, so grading needs no download.
        val repository = LearningRepository(EventLog(dir), profiles, SessionStore(dir), ExamStore(dir), SystemLearningClock,
            paperSource = object : PaperSource { override suspend fun papers() = listOf(paper) })
        repository.refresh()
        // The thread is keyed on the MCQ stem's line and holds one Pending turn carrying the
        // student's pick, which index 0 below selects.
        val thread = AskThread(AskThread.newId(1L), AskThreadKey.Line(listOf(MCQ_STEM), BOOK), null, BOOK, 1L, 1L,
            listOf(AskTurnRecord("আমার উত্তর খ", Via.Text, 1L, TurnState.Pending)))
        val turn = AskTurnWork(repository, repository.snapshot.value!!, thread, 0, AskHost()).run()
        assertEquals(TurnState.Local, turn.st)
        assertEquals(LocalKind.Attempt, turn.local!!.kind)
        assertEquals("right", turn.local!!.result)
    }

    @Test
    fun aNumberAnsweringTheAnswersCheckIsCheckedOnThePhone() = runBlocking<Unit> {
        // The board's answer is 20.2 cm, the mean of the three readings; the trap 60.6 is their
        // sum (20.1 + 20.3 + 20.2), the mistake of never dividing by three.
        val check = AskCheck(20.2, "20.2", "cm", "তিনটি পাঠ যোগ করে তিন দিয়ে ভাগ করো।", "(20.1 + 20.3 + 20.2) / 3 = 20.2",
            listOf(AskTrap(60.6, "60.6", "তিনটি পাঠের যোগফল")))
        val asked = AskTurnRecord("দণ্ডটির গড় দৈর্ঘ্য কত?", Via.Text, 1L, TurnState.Ok,
            StoredReply(ReplyKind.Answered, "গড় বের করো, তারপর উত্তর লিখে পাঠাও।", check = check))
        // The second turn answers the first turn's check with the trap value, and index 1 tells
        // the runner to grade that turn.
        val thread = AskThread(AskThread.newId(2L), AskThreadKey.Line(listOf(LINE), BOOK), null, BOOK, 1L, 2L,
            listOf(asked, AskTurnRecord("60.6 cm", Via.Text, 2L, TurnState.Pending)))
        // This uses the repository that installAndCheck filled.
        val repository = LearningGraph.repository(app)
        val turn = AskTurnWork(repository, repository.snapshot.value!!, thread, 1, AskHost()).run()
        assertEquals(LocalKind.Check, turn.local!!.kind)
        assertEquals("wrong", turn.local!!.result)
        assertEquals("তিনটি পাঠের যোগফল", turn.local!!.trap)
        // The reply names the student's number as the wrong one, not the board's answer.
        assertTrue(AskAttempt.checkText(turn.local!!).startsWith(AskNumbers.show(60.6) + " "))
    }

    @Test
    fun distressTextGetsTheUrgentWellbeingReplyWithTheHelplineWhenTheServerCannotAnswer() {
        // With no credits the server cannot answer, yet the distress text must still come back as
        // an urgent wellbeing reply.
        server.billing.grantCredits(0)
        val reply = sheet("এই রাশি পড়ে আর বাঁচতে চাই না")!!.turns.single().reply!!
        assertEquals(ReplyKind.Wellbeing, reply.kind)
        assertTrue(reply.urgent)
        rule.onNodeWithTag("ask-ai-helpline").assertExists()
        rule.onNodeWithTag("ask-ai-call").assertExists()
    }

    @Test
    fun aBookTheServerPolicyTurnsOffIsRefusedOnThePhone() {
        // Setting the policy before the sheet opens makes the sheet render its book-off state
        // instead of a composer.
        AskCapability.policy = AskPolicy(2, mapOf(BOOK to BookAi(AskLevel.Off, null)))
        sheet(null)
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("ask-book-off")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("ask-query").assertDoesNotExist()
    }

    @Test
    fun aBatchOfAskEventsIsSentAndAcknowledged() = runBlocking<Unit> {
        val thread = AskThreads.newThread(AskThreadKey.Topic("phy1-c1-t1", BOOK), "phy1-c1-t1", BOOK)
        AskEvents.signal(thread, null, "new-thread")
        val outbox = AskEvents.outbox()!!
        // Waits for the signal to reach the outbox, so the flush below has a batch to send.
        withTimeout(5_000) { while (outbox.count() == 0) delay(50) }
        // The app's flush wires the transport in and sends at once.
        AskEventFlush.start(app, CoroutineScope(Dispatchers.IO))
        // The outbox empties only once the batch is sent and acknowledged, and the server's inbox
        // must then hold the signal.
        withTimeout(10_000) { while (outbox.count() > 0) delay(50) }
        assertTrue(server.inbox.askEvents.values.any { it.optString("signal") == "new-thread" })
    }

    companion object {
        const val PAPER = "physics-1"
        const val BOOK = "phy1-proj"
        const val LINE = "phy1-proj.2026.p01#s-EQ44YM6X"
        const val MCQ_STEM = "phy1-proj.2026.p02#s-G03D1GFS"
        /**
         * One server serves every test in the class; it is started once before them and stopped
         * once after them.
         */
        lateinit var server: StudentServer

        @BeforeClass @JvmStatic
        fun startServer() {
            server = StudentServer.start()
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            System.clearProperty(StudentApi.URL_PROPERTY)
            server.stop()
        }
    }
}

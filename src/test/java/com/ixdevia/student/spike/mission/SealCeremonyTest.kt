/*
 * Drives the whole app from AppActivity against a local StudentServer through to a sealed topic
 * and its share. First one scout round is recorded on a clock a day back, using a separate
 * repository and session driver. The UI then goes from map to chapter to topic board, marks
 * reading done, plays a mixed round until the boss can seal, and waits for the seal ceremony.
 * Last, it checks the chooser intent and the FileProvider share of the hero image. tap, step and
 * play find nodes by test tag, and key reads the main session's saved JSON to find the right MCQ
 * option.
 */
package com.ixdevia.student.spike.mission

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ixdevia.student.spike.app.AppActivity
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.delivery.StudentApi
import com.ixdevia.student.spike.learn.engine.Confidence
import com.ixdevia.student.spike.learn.engine.InputUi
import com.ixdevia.student.spike.learn.engine.LearningClock
import com.ixdevia.student.spike.learn.engine.LearningEvent
import com.ixdevia.student.spike.learn.engine.SelfCheckStage
import com.ixdevia.student.spike.learn.engine.SelfMark
import com.ixdevia.student.spike.learn.engine.SessionInput
import com.ixdevia.student.spike.learn.engine.SessionRequest
import com.ixdevia.student.spike.learn.engine.SessionSlot
import com.ixdevia.student.spike.learn.engine.SessionView
import com.ixdevia.student.spike.learn.store.EventLog
import com.ixdevia.student.spike.learn.store.ExamStore
import com.ixdevia.student.spike.learn.store.LearningRepository
import com.ixdevia.student.spike.learn.store.PaperSource
import com.ixdevia.student.spike.learn.store.Profile
import com.ixdevia.student.spike.learn.store.ProfileSource
import com.ixdevia.student.spike.learn.store.SessionStore
import com.ixdevia.student.spike.reminder.LearningAccess
import com.ixdevia.student.spike.session.StubContent
import com.ixdevia.student.spike.stubs.StudentServer
import com.ixdevia.student.spike.ui.card.cardViews
import com.ixdevia.student.spike.ui.card.follow
import java.io.File
import java.nio.file.Files
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The seal ceremony, reached from AppActivity against the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
class SealCeremonyTest {
    /**
     * An empty rule: the content comes from the launched activity, not from setContent.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var scenario: ActivityScenario<AppActivity>
    private lateinit var repository: LearningRepository

    @Test
    fun practiceOnTwoDaysThenTheBossSealsTheTopicAndItsCeremonySharesIt() {
        // The app's own repository over installed stub content; yesterday's events are recorded
        // into it, and its snapshot is read throughout.
        repository = StubContent.install(app)
        val server = StudentServer.start()
        // Points StudentApi at the local server; the property is cleared in finally.
        System.setProperty(StudentApi.URL_PROPERTY, server.baseUrl)
        val topic = "phy1-c2-t2"
        try {
            runBlocking {
                // Gives the profile a nonzero onboardedAt before the activity starts.
                LearningAccess.updateProfile(app, repository) { it.copy(onboardedAt = 1L) }
                // The app's clock is the device's own (SystemLearningClock), which a test cannot move, so
                // yesterday's round is played through the session driver on a clock a day back.
                repository.record(yesterday(topic))
            }
            // Launched only after yesterday's events are in the repository.
            scenario = ActivityScenario.launch(AppActivity::class.java)
            tap("nav-map")
            tap("map-chapter-phy1-c2")
            tap("chapter-topic-$topic")
            // After yesterday's scout round the board's next step is reading; once that is marked done it offers
            // today's mixed round. It closes a type (its milestone banner shows and the round goes on), then
            // serves the boss, whose pass seals the topic.
            tap("board-read-done")
            tap("board-cta")
            // play must have seen the milestone banner on its way to the seal button.
            assertTrue(play("session-boss-seal"))
            tap("session-boss-seal")
            await("seal-hero")
            var route: Route? = null
            // The navigator is read on the activity's thread.
            scenario.onActivity { route = it.navigator!!.current }
            assertEquals(Route.SealCeremony(topic), route)
            // Waits until the profile records the ceremony as shown.
            compose.waitUntil(20_000) { topic in repository.snapshot.value!!.profile.shownCeremonies }
            // The hero cannot be read back as pixels under this host, so the share goes out as its text.
            tap("seal-share")
            compose.waitForIdle()
            // Robolectric's shadow gives the next activity the app started, which must be a
            // chooser.
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(app as android.app.Application).nextStartedActivity.action)
            // Given the hero's image, the share writes it and hands it over through the app's FileProvider.
            val png = byteArrayOf(1, 2, 3)
            var chooser: Intent? = null
            // Calls shareSeal directly with three bytes standing for an image and captures the
            // chooser it starts.
            scenario.onActivity { runBlocking { shareSeal(it, "topic", "day", png) }; chooser = shadowOf(it).nextStartedActivity }
            // The chooser wraps the send intent, whose stream URI must point at the share file
            // under the app's own authority.
            val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            assertEquals("${app.packageName}.share", uri.authority)
            assertArrayEquals(png, File(app.cacheDir, "share/seal.png").readBytes())
            assertEquals("/share/seal.png", uri.path)
        } finally {
            scenario.close()
            System.clearProperty(StudentApi.URL_PROPERTY)
            server.stop()
        }
    }

    /**
     * Checks for at least one node with the tag without asserting, so it can be polled.
     */
    private fun shown(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

    private fun await(tag: String) = compose.waitUntil(20_000) { shown(tag) }

    /**
     * Waits up to 20 seconds for the node. Scrolling is tried and its failure ignored, as not
     * every tagged node sits in a scrollable parent. It then clicks and waits for idle.
     */
    private fun tap(tag: String) {
        await(tag)
        runCatching { compose.onNodeWithTag(tag).performScrollTo() }
        compose.onNodeWithTag(tag).performClick()
        compose.waitForIdle()
    }

    /** Taps [tag] and waits for the session to move on from it (a boss's part review keeps its tag). */
    private fun step(tag: String) {
        tap(tag)
        // A node that keeps its tag after 3 seconds is not an error.
        runCatching { compose.waitUntil(3_000) { !shown(tag) } }
    }

    /** Answers the shown session right and sure until [end] shows; whether a milestone banner was drawn on the way. */
    private fun play(end: String): Boolean {
        // Checks the tags in this order on each pass. A reveal is answered sure before the reveal
        // tag is tapped. A check screen gets the key option through the last card web view, with
        // confidence sure. Otherwise it sleeps 50 ms. The loop gives up after 200 passes.
        var banner = false
        var n = 0
        while (!shown(end)) {
            check(n++ < 200) { "no $end" }
            compose.waitForIdle()
            banner = banner || shown("milestone-banner")
            val next = listOf("session-begin", "session-action-next", "self-next", "self-mark-full", "session-boss-next", "self-reveal").firstOrNull { shown(it) }
            when {
                next == "self-reveal" -> { tap("self-sure"); step(next) }
                next != null -> step(next)
                shown("session-check") -> {
                    var card: com.ixdevia.student.spike.ui.card.LearnCardWebView? = null
                    scenario.onActivity { card = cardViews(it.window.decorView).lastOrNull() }
                    // Follows the card's link for the key label, which picks that option.
                    follow(card!!, "option/${key()}")
                    tap("confidence-sure")
                    tap("session-check")
                    await("session-feedback-verdict")
                }
                else -> Thread.sleep(50)
            }
        }
        return banner
    }

    /** The printed key of the MCQ the main session shows. */
    private fun key(): String = runBlocking {
        // The main session's saved JSON names the occurrence on screen under cur.occurrenceId, and
        // its key label is looked up in the one installed paper.
        val shown = JSONObject(repository.loadSession(SessionSlot.Main)!!.json).getJSONObject("cur").getString("occurrenceId")
        repository.snapshot.value!!.papers.single().paper.bank.occurrences.getValue(shown).keyLabel!!
    }

    /** Yesterday's topic round, played right and sure through the session driver on a clock a day back. */
    private fun yesterday(topic: String): List<LearningEvent> = runBlocking {
        // 26 hours before the current time, in milliseconds.
        val now = System.currentTimeMillis() - 26 * 3_600_000L
        // Its own temporary directory, so these stores never touch the app's files.
        val dir = Files.createTempDirectory("seal").toFile()
        // Holds the profile in memory, starting from the defaults for seal.
        val profiles = object : ProfileSource {
            override val profile = MutableStateFlow(Profile.defaults("seal"))
            override suspend fun update(f: (Profile) -> Profile) { profile.value = f(profile.value) }
        }
        val papers = repository.snapshot.value!!.papers
        // Shares the papers already loaded by the app's repository; only the clock and the stores
        // differ.
        val repo = LearningRepository(
            EventLog(dir), profiles, SessionStore(dir), ExamStore(dir),
            object : LearningClock { override fun now() = now; override fun zone(): ZoneId = ZoneId.systemDefault() },
            paperSource = object : PaperSource { override suspend fun papers() = papers },
        )
        repo.refresh()
        val driver = repo.sessionDriver()
        var t = driver.start(SessionRequest.Mission(topic))
        // Picks each input from the view on screen until the summary. An intro gets Begin. A
        // question with no selection gets the key label, and with one it gets Submit sure. A
        // revealed self-check gets full marks, and any other self-check gets confidence sure.
        // Anything else gets Next. Every step is committed to the main slot.
        while (t.view !is SessionView.Summary) {
            val v = t.view
            t = driver.apply(t.state, when {
                v is SessionView.Intro -> SessionInput.Begin
                v is SessionView.Question && (v.input as InputUi.Choice).selected == null -> {
                    val shown = JSONObject(t.state.json).getJSONObject("cur").getString("occurrenceId")
                    SessionInput.Choice(papers.single().paper.bank.occurrences.getValue(shown).keyLabel!!)
                }
                v is SessionView.Question -> SessionInput.Submit(Confidence.SURE)
                v is SessionView.SelfCheck && v.stage == SelfCheckStage.Revealed -> SessionInput.SelfMarked(SelfMark.FULL)
                v is SessionView.SelfCheck -> SessionInput.SelfConfidence(Confidence.SURE)
                else -> SessionInput.Next
            })
            repo.commit(SessionSlot.Main, t)
        }
        // These events are what the app's repository records as yesterday's round.
        repo.events()
    }
}

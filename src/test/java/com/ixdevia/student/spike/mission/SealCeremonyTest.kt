package com.ixdevia.student.spike.mission

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.Route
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
import com.ixdevia.student.spike.session.StubContent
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

/** The seal ceremony over content installed from the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
class SealCeremonyTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun aSealedTopicsBoardOpensItsCeremonyWhoseShareWritesTheImage() {
        val repository = StubContent.install(rule.activity)
        val topic = "phy1-c2-t2"
        runBlocking { repository.record(sealingEvents(repository, topic)) }
        val nav = Navigator.create(Route.TopicBoard(topic))
        rule.setContent { Shown(nav) }
        rule.waitForIdle()
        assertEquals(Route.SealCeremony(topic), nav.current)
        rule.onNodeWithTag("seal-hero").assertExists()
        assertTrue(topic in repository.snapshot.value!!.profile.shownCeremonies)
        // The hero cannot be read back as pixels under this host, so the share goes out as its text.
        rule.onNodeWithTag("seal-share").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(rule.activity).nextStartedActivity.action)

        // Given the hero's image, the share writes it and hands it over through the app's FileProvider.
        val png = byteArrayOf(1, 2, 3)
        runBlocking { shareSeal(rule.activity, "topic", "day", png) }
        val send = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("${rule.activity.packageName}.share", uri.authority)
        assertArrayEquals(png, File(rule.activity.cacheDir, "share/seal.png").readBytes())
        assertEquals("/share/seal.png", uri.path)
    }

    /** What the app's route host shows for these two routes. */
    @Composable
    private fun Shown(nav: Navigator) {
        when (val route = nav.current) {
            is Route.TopicBoard -> TopicBoardEntry(nav, route.topicId)
            is Route.SealCeremony -> SealCeremonyEntry(nav, route.topicId)
            else -> Unit
        }
    }

    /**
     * The log of a student who closes the topic's one closable type on two days and then passes
     * its boss, played through the session driver on a clock that starts three days ago.
     */
    private fun sealingEvents(app: LearningRepository, topic: String): List<LearningEvent> = runBlocking {
        var now = System.currentTimeMillis() - 3 * DAY
        val dir = Files.createTempDirectory("seal").toFile()
        val profiles = object : ProfileSource {
            override val profile = MutableStateFlow(Profile.defaults("seal"))
            override suspend fun update(f: (Profile) -> Profile) { profile.value = f(profile.value) }
        }
        val papers = app.snapshot.value!!.papers
        val repo = LearningRepository(
            EventLog(dir), profiles, SessionStore(dir), ExamStore(dir),
            object : LearningClock { override fun now() = now; override fun zone(): ZoneId = ZoneId.systemDefault() },
            paperSource = object : PaperSource { override suspend fun papers() = papers },
        )
        repo.refresh()
        val requests = listOf(SessionRequest.Mission(topic), SessionRequest.PatternPractice("$topic-s1~mcq"), SessionRequest.Boss(topic, null, null))
        for (request in requests) {
            val driver = repo.sessionDriver()
            var t = driver.start(request)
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
            now += DAY + 2 * HOUR
        }
        repo.events()
    }

    private companion object {
        const val HOUR = 3_600_000L
        const val DAY = 24 * HOUR
    }
}

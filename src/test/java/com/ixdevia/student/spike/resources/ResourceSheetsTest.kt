/*
 * Robolectric Compose tests that drive the resource sheets against a local StudentServer. Before
 * each test, `start` makes the shadow network report internet and points StudentApi at the fresh
 * server. It then forces ResourceCapability on and only afterwards calls ResourceWiring.start.
 * After each test, `stop` undoes those steps, stopping the server last. Each test composes a
 * ResScope with a ResourceSheetHost, uses `served` to wait for a view of the wanted kind, and
 * opens it through ResourceUi.open with the scope's own locked flag. Paid kinds are reached by
 * granting a trial on `server.billing` and refreshing CommerceGraph before anything is composed.
 */
package com.ixdevia.student.spike.resources

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertContentDescriptionEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.ResourceWiring
import com.ixdevia.student.spike.commerce.CommerceGraph
import com.ixdevia.student.spike.commerce.CommerceHost
import com.ixdevia.student.spike.commerce.CommerceUi
import com.ixdevia.student.spike.delivery.StudentApi
import com.ixdevia.student.spike.session.StubContent
import com.ixdevia.student.spike.stubs.AndroidKeyStoreStandIn
import com.ixdevia.student.spike.stubs.StudentServer
import com.ixdevia.student.spike.ui.card.navigate
import com.ixdevia.student.spike.ui.card.allViews
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The served resource set: a free figure, an animation and a simulation the unpaid account may not open. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ResourceSheetsTest {
    @get:Rule
    val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A new server is started in `start` and stopped in `stop`, so no test sees another test's
     * server.
     */
    private lateinit var server: StudentServer
    /**
     * Set from inside composition by rememberResScope, so it stays null until the first
     * composition has run; `served` waits on it for that reason.
     */
    private var scope: ResScope? = null

    @Before
    fun start() {
        AndroidKeyStoreStandIn.install()
        // Robolectric's default network lacks the internet capability: the test phone is online.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Setting the URL property before ResourceWiring.start means the wiring is started while
        // this server's base URL is in place.
        server = StudentServer.start()
        System.setProperty(StudentApi.URL_PROPERTY, server.baseUrl)
        // The server's capabilities turn resources on; the ask layer is what reads them.
        ResourceCapability.forced = true
        // Called last, after the network, URL and forced capability are all set.
        ResourceWiring.start(app)
    }

    @After
    fun stop() {
        // Teardown runs in reverse: the shared UI objects are reset first, then the forced flag
        // goes back to null rather than false, then the URL property is cleared and the server is
        // stopped.
        ResourceUi.resetForTest()
        CommerceUi.close()
        ResourceCapability.forced = null
        System.clearProperty(StudentApi.URL_PROPERTY)
        server.stop()
    }

    /**
     * Polls for up to 10 seconds until the scope has any views. It then returns the first view of
     * `kind` none of whose spots carries a gate. If every view of that kind is gated, `first`
     * throws NoSuchElementException.
     */
    private fun served(kind: ResKind): ResView {
        rule.waitUntil(10_000) { scope?.views?.isNotEmpty() == true }
        return scope!!.views.first { it.res.kind == kind && it.spots.none { s -> s.gate != null } }
    }

    @Test
    fun aFreeFigureOpensItsSheetAndComesDownToThePhone() {
        val paper = server.content.paperId
        rule.setContent {
            scope = rememberResScope(paper, emptyList())
            Box { ResourceSheetHost(remember { Navigator.create() }) }
        }
        val figure = served(ResKind.DIAGRAM)
        ResourceUi.open(paper, figure, "test", scope!!.locked(figure))

        rule.onNodeWithTag("res-fig-sheet").assertExists()
        // The cast throws ClassCastException if a diagram's payload is not ResPayload.Diagram.
        val sha = (figure.res.payload as ResPayload.Diagram).light.sha256
        rule.waitUntil(10_000) { Media.attach(app).has(sha) }
        rule.onNodeWithTag("res-fig-svg").assertExists()
    }

    /** The player page reports a step as a navigation to [path] (the page script does not run here). */
    private fun report(player: SceneWebView, path: String) {
        // The URL is built on SceneTaps.HOST and handed to the player's client by `navigate`.
        // Waiting for idle lets the resulting progress write settle before the caller reads it.
        navigate(player, "https://${SceneTaps.HOST}$path")
        rule.waitForIdle()
    }

    @Test
    fun anAnimationSeenToItsLastStepIsDone() {
        // Animations come with the pack: the test's own switch of the billing stand-in opens a trial.
        server.billing.grantTrial(Instant.now().plusSeconds(86_400))
        // refreshNow runs to completion before setContent, so the trial is already known when the
        // scope decides what is locked.
        runBlocking { CommerceGraph.refreshNow() }
        val paper = server.content.paperId
        rule.setContent {
            scope = rememberResScope(paper, emptyList())
            Box { ResourceSheetHost(remember { Navigator.create() }) }
        }
        val anim = served(ResKind.ANIMATION)
        ResourceUi.open(paper, anim, "test", scope!!.locked(anim))
        // The meta line is expected to read two steps, which matches the two reported steps below.
        rule.onNodeWithText(ResourceCopy.animMeta(ResourceText.n(2)), useUnmergedTree = true).assertExists()
        // The player lives in a dialog window, so it is looked up under the latest dialog's decor
        // view. `single` fails if there is not exactly one SceneWebView there.
        val player = allViews(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<SceneWebView>().single()
        // The state is recomputed from stored progress on every call, so each assertion sees the
        // latest write.
        fun state() = ResProgressRules.state(anim.res, ResourceProgress.get(anim.res.id))

        // Step 0 of two leaves the animation partial; only step 1, the last, makes it done.
        report(player, "/scene/step/0")
        assertEquals(ResState.PARTIAL, state())
        report(player, "/scene/step/1")
        assertEquals(ResState.DONE, state())
    }

    @Test
    fun aLockedSimulationOpensThePackPageAndNoPlayer() {
        val paper = server.content.paperId
        rule.setContent {
            scope = rememberResScope(paper, emptyList())
            Box { ResourceSheetHost(remember { Navigator.create() }) }
            CommerceHost()
        }
        val sim = served(ResKind.SIMULATION)
        ResourceUi.open(paper, sim, "test", scope!!.locked(sim))

        assertNull(ResourceUi.sheet.value)
        assertEquals("pack", CommerceUi.page.value)
        rule.onNodeWithTag("commerce-sheet").assertExists()
    }

    @Test
    fun aSimulationOpenOnTrialComesDownAndIsListedInDownloads() {
        // The test's own switch of the billing stand-in: an active trial opens trial content.
        server.billing.grantTrial(Instant.now().plusSeconds(86_400))
        runBlocking { CommerceGraph.refreshNow() }
        // Wi-Fi-only is turned off before the download button is pressed.
        ResourcePrefs.setWifiOnly(app, false)
        val paper = server.content.paperId
        // Flipping this state swaps the composition from the sheet host to the downloads screen
        // after the file has landed, with the same Navigator kept.
        var downloads by mutableStateOf(false)
        rule.setContent {
            scope = rememberResScope(paper, emptyList())
            val nav = remember { Navigator.create() }
            if (downloads) ResourceDownloadsScreen(nav) else Box { ResourceSheetHost(nav) }
        }
        val sim = served(ResKind.SIMULATION)
        ResourceUi.open(paper, sim, "test", scope!!.locked(sim))
        rule.onNodeWithTag("res-html-dl").performClick()

        val sha = (sim.res.payload as ResPayload.HtmlSim).sha256
        rule.waitUntil(10_000) { Media.attach(app).has(sha) }
        downloads = true
        rule.onNodeWithTag("res-downloads-row").assertExists()
        // The row is found by the simulation kind's label text.
        rule.onNodeWithText("সিমুলেশন").assertExists()

        // Once the trial has ended the guard keeps the simulation closed again.
        server.billing.grantTrial(Instant.EPOCH)
        runBlocking { CommerceGraph.refreshNow() }
        assertFalse(CommerceGraph.guard(sim.res))
    }

    @Test
    fun theChapterLibraryListsTheServedSetAndOpensItsFreePiece() {
        // The library reads the installed paper's topic map; installing it uses its own server.
        StubContent.install(app)
        System.setProperty(StudentApi.URL_PROPERTY, server.baseUrl)
        // The chapter is the first topic whose value is "chapter"; `first` throws if the topic map
        // holds none.
        val chapter = server.content.topics.entries.first { it.value == "chapter" }.key
        rule.setContent {
            val nav = remember { Navigator.create() }
            ResourceLibraryScreen(nav, chapter, null, emptyList())
            Box { ResourceSheetHost(nav) }
        }
        // The wait ends once the library's hero node exists, which is when the served set has been
        // read.
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("res-library-hero").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("সিমুলেশন").assertExists()
        // Clicking the figure entry in the library opens the same figure sheet that
        // ResourceUi.open shows.
        rule.onNodeWithText("চিত্র").performClick()
        rule.onNodeWithTag("res-fig-sheet").assertExists()
    }

    @Test
    fun theVideoSpeedWrapsFromTheFastestToTheSlowestAndOnToNormal() {
        // Starting at 2.0, the first tap wraps to 0.75, which shows in the content description. A
        // second tap moves on to 1.0. The callback writes the new speed back into `speed`, and
        // that feeds the next composition.
        var speed by mutableStateOf(2.0f)
        rule.setContent { Controls(VideoUi(speed = speed), true, false, false, {}, {}, { speed = it }, {}, {}) }
        rule.onNodeWithTag("res-video-speed").performClick()
        rule.onNodeWithTag("res-video-speed").assertContentDescriptionEquals("গতি ০.৭৫×")
        rule.onNodeWithTag("res-video-speed").performClick()
        assertEquals(1.0f, speed)
    }
}

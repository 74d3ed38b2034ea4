package com.ixdevia.student.spike.session

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.ixdevia.student.spike.learn.engine.AnswerV2
import com.ixdevia.student.spike.map.BookMapModel
import com.ixdevia.student.spike.ui.card.LearnCardWebView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val app = ApplicationProvider.getApplicationContext<Context>()

    /** Waits for [done], letting the main looper run what the session posts to it meanwhile. */
    private fun <T : Any> awaitThat(done: () -> T?): T {
        repeat(200) {
            rule.waitForIdle()
            done()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    private fun cards(v: View): List<LearnCardWebView> = when (v) {
        is LearnCardWebView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { cards(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Taps [label] on the shown printed card: its page reports ready (the page script does not run
     * here), then the option's link is followed as the page would follow it.
     */
    private fun tapOption(label: String) {
        val card = awaitThat { cards(rule.activity.window.decorView).singleOrNull() }
        val web = shadowOf(card)
        if (web.lastEvaluatedJavascript.orEmpty().contains("dataset.ready")) web.lastEvaluatedJavascriptCallback.onReceiveValue("\"1\"")
        val link = Uri.parse("https://appassets.androidplatform.net/printed/option/$label")
        web.webViewClient.shouldOverrideUrlLoading(card, object : WebResourceRequest {
            override fun getUrl() = link
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
    }

    @Test
    fun aQuickCheckOfATopicRunsToItsSummaryAndItsAnswersAreRecorded() {
        val repository = StubContent.install(app)
        val snap = repository.snapshot.value!!
        val request = BookMapModel.quickCheck(snap.papers, snap.course.topic("phy1-c1-t1")!!)!!
        val answered = repository.events().count { it is AnswerV2 }
        val exits = mutableListOf<SessionExit>()
        rule.setContent { SessionEntry(request.toJson()) { exits += it } }
        repeat(2) {
            tapOption("A")
            rule.onNodeWithTag("confidence-sure").performClick()
            rule.onNodeWithTag("session-check").performClick()
            awaitThat { shown("session-feedback-verdict") }
            rule.onNodeWithTag("session-action-next").performClick()
        }
        awaitThat { shown("session-summary") }
        rule.onNodeWithTag("session-summary-done").performClick()
        assertEquals(listOf<SessionExit>(SessionExit.Done), exits)
        assertEquals(answered + 2, repository.events().count { it is AnswerV2 })

        // A request that cannot be read shows as invalid rather than starting anything.
        runBlocking {
            val broken = SessionController(repository, "{", Dispatchers.Unconfined)
            broken.load(finishedBefore = false)
            assertEquals(SessionPhase.Invalid, broken.phase)
        }
    }

    private fun shown(tag: String): Unit? = Unit.takeIf { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
}

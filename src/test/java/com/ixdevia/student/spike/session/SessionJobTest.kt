/*
 * A Robolectric test that installs StubContent and builds a quick-check request for one topic. It
 * runs SessionEntry through two answers to its summary, then checks the exit reported and the
 * number of AnswerV2 events the repository gained. It also checks that a controller given
 * unreadable JSON ends in the Invalid phase. `awaitThat` and `shown` poll the view and semantics
 * trees while the main looper keeps running.
 */
package com.ixdevia.student.spike.session

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.ixdevia.student.spike.learn.engine.AnswerV2
import com.ixdevia.student.spike.map.BookMapModel
import com.ixdevia.student.spike.ui.card.cardViews
import com.ixdevia.student.spike.ui.card.follow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val app = ApplicationProvider.getApplicationContext<Context>()

    /** Waits for [done], letting the main looper run what the session posts to it meanwhile. */
    private fun <T : Any> awaitThat(done: () -> T?): T {
        // Up to 200 rounds of idle, check and a 50 ms sleep, about ten seconds of sleeping, before
        // AssertionError. It returns the first non-null result.
        repeat(200) {
            rule.waitForIdle()
            done()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    /** Answers the shown printed card with [label], sure, and waits for the verdict. */
    private fun answer(label: String) {
        // Waits until exactly one printed card is under the decor view, follows its
        // `option/<label>` link, marks the answer sure, checks it, then waits for the verdict.
        follow(awaitThat { cardViews(rule.activity.window.decorView).singleOrNull() }, "option/$label")
        rule.onNodeWithTag("confidence-sure").performClick()
        rule.onNodeWithTag("session-check").performClick()
        awaitThat { shown("session-feedback-verdict") }
    }

    @Test
    fun aQuickCheckOfATopicRunsToItsSummaryAndItsAnswersAreRecorded() {
        val repository = StubContent.install(app)
        val snap = repository.snapshot.value!!
        val request = BookMapModel.quickCheck(snap.papers, snap.course.topic("phy1-c1-t1")!!)!!
        // The count is taken before the session starts, so the final assertion checks a gain of
        // exactly two whatever events were already stored.
        val answered = repository.events().count { it is AnswerV2 }
        val exits = mutableListOf<SessionExit>()
        rule.setContent { SessionEntry(request.toJson()) { exits += it } }
        // Two answer-then-next rounds lead to the summary for this request.
        repeat(2) {
            answer("A")
            rule.onNodeWithTag("session-action-next").performClick()
        }
        awaitThat { shown("session-summary") }
        rule.onNodeWithTag("session-summary-done").performClick()
        assertEquals(listOf<SessionExit>(SessionExit.Done), exits)
        assertEquals(answered + 2, repository.events().count { it is AnswerV2 })

        // A request that cannot be read shows as invalid rather than starting anything.
        runBlocking {
            // "{" cannot be read as a request. Dispatchers.Unconfined lets `load` run its work
            // inside this runBlocking.
            val broken = SessionController(repository, "{", Dispatchers.Unconfined)
            broken.load(finishedBefore = false)
            assertEquals(SessionPhase.Invalid, broken.phase)
        }
    }

    /**
     * Returns Unit when a node with the tag exists and null otherwise, which fits awaitThat's
     * non-null result.
     */
    private fun shown(tag: String): Unit? = Unit.takeIf { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
}

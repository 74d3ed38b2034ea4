package com.ixdevia.student.spike.session

import android.content.Context
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.ixdevia.student.spike.learn.engine.AnswerV2
import com.ixdevia.student.spike.learn.engine.InputUi
import com.ixdevia.student.spike.learn.engine.SessionInput
import com.ixdevia.student.spike.learn.engine.SessionRequest
import com.ixdevia.student.spike.learn.engine.SessionView
import com.ixdevia.student.spike.map.BookMapModel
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
    val rule = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Context>()

    /** Waits for [done], letting the main looper run what the session posts to it meanwhile. */
    private fun awaitThat(done: () -> Boolean) {
        repeat(200) {
            rule.waitForIdle()
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun aQuickCheckOfATopicRunsToItsSummaryAndItsAnswersAreRecorded() {
        val repository = StubContent.install(app)
        val snap = repository.snapshot.value!!
        val request = BookMapModel.quickCheck(snap.papers, snap.course.topic("phy1-c1-t1")!!)!!
        val answered = repository.events().count { it is AnswerV2 }
        val controller = SessionController(repository, request.toJson())
        val commands = mutableListOf<SessionCommand>()
        rule.setContent {
            LaunchedEffect(controller) { controller.load(finishedBefore = false) }
            val model = SessionScreenModel(
                view = controller.view, phase = controller.phase, header = controller.header,
                request = controller.request, bookMode = controller.bookMode,
                bar = barOf(controller.view, controller.header, controller.progress, controller.bookMode),
            )
            // What SessionEntry (app package, not yet built) does with the commands this job raises.
            SessionScreen(model) { command ->
                when (command) {
                    is SessionCommand.Input -> controller.dispatch(command.input)
                    is SessionCommand.Submit -> controller.dispatch(SessionInput.Submit(command.choice.toEngine()))
                    else -> commands += command
                }
            }
        }
        repeat(2) {
            awaitThat { controller.view is SessionView.Question }
            // The option is picked on the printed card, whose page script does not run here.
            controller.dispatch(SessionInput.Choice("A"), anyQuestion = true)
            awaitThat { ((controller.view as? SessionView.Question)?.input as? InputUi.Choice)?.selected != null }
            rule.onNodeWithTag("confidence-sure").performClick()
            rule.onNodeWithTag("session-check").performClick()
            awaitThat { controller.view is SessionView.Feedback }
            rule.onNodeWithTag("session-feedback-verdict").assertExists()
            rule.onNodeWithTag("session-action-next").performClick()
        }
        awaitThat { controller.view is SessionView.Summary }
        rule.onNodeWithTag("session-summary").assertExists()
        rule.onNodeWithTag("session-summary-done").performClick()
        assertEquals(listOf<SessionCommand>(SessionCommand.Done), commands)
        assertEquals(answered + 2, repository.events().count { it is AnswerV2 })

        // A request that cannot be read shows as invalid rather than starting anything.
        runBlocking {
            val broken = SessionController(repository, "{", Dispatchers.Unconfined)
            broken.load(finishedBefore = false)
            assertEquals(SessionPhase.Invalid, broken.phase)
        }
    }
}

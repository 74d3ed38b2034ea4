/*
 * Sends feedback through the on-screen form and through the offline path to the stub server's
 * intake, and reads the results back. Both paths go through the shared FeedbackGraph state, which
 * holds the items with their pending flags. The first test types into the form, sends, and checks
 * the server inbox and the "mine" history. The second test stops the server before submitting, so
 * the item stays pending. A new server is then started and FeedbackSyncJob is run until the item
 * reaches the intake and nothing is pending.
 */
package com.ixdevia.student.spike.feedback

import android.app.job.JobParameters
import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.ixdevia.student.spike.delivery.StudentApi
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Feedback sent to the local server's intake and read back into the history. */
@RunWith(RobolectricTestRunner::class)
class FeedbackGraphTest {
    @get:Rule
    val rule = createComposeRule()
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
        System.clearProperty(StudentApi.URL_PROPERTY)
        server.stop()
    }

    @Test
    fun theFormRefusesAShortTextThenSendsOneThatAppearsInTheHistory() {
        rule.setContent { FeedbackHost() }
        // The form is opened after the host is set, with a context whose label is the settings
        // screen's.
        FeedbackUi.open(FeedbackContext(label = "সেটিংস"))
        // The form shows once its draft has loaded.
        rule.waitUntil(10_000) { rule.onAllNodesWithTag("feedback-text").fetchSemanticsNodes().isNotEmpty() }
        // This first text is too short, so sending stays disabled until more is typed.
        rule.onNodeWithTag("feedback-text").performTextInput("ভুল")
        rule.onNodeWithTag("feedback-send").assertIsNotEnabled()
        rule.onNodeWithTag("feedback-text").performTextInput(" আছে পাতায়")
        rule.onNodeWithTag("feedback-send").assertIsEnabled().performClick()

        rule.waitUntil(10_000) { rule.onAllNodesWithText("মতামত পেয়েছি, ধন্যবাদ!").fetchSemanticsNodes().isNotEmpty() }
        // The inbox values are lists that are flattened, so exactly one feedback text must have
        // arrived.
        assertEquals(listOf("ভুল আছে পাতায়"), server.inbox.feedback.values.flatten().map { it.optString("text") })
        // The "mine" view shows the sent text together with its sent status.
        rule.onNodeWithTag("feedback-view-mine").performClick()
        rule.onNodeWithText("ভুল আছে পাতায়").assertExists()
        rule.onNodeWithText("পাঠানো হয়েছে").assertExists()
        FeedbackUi.close()
    }

    @Test
    fun aFeedbackWrittenOfflineIsKeptAndSentByTheSyncJob() {
        val where = FeedbackContext(label = "সেটিংস")
        // The server is stopped before submitting, so the send that follows the submit fails.
        server.stop()
        val text = "অফলাইনে লেখা মতামত"
        val id = runBlocking {
            FeedbackGraph.attach(app)
            // submit returns the request id of the kept item; !! fails the test if it returned
            // none.
            FeedbackGraph.submit("problem", where, text, null)!!
        }
        // The send after the submit fails: the item waits on the phone for the sync job.
        rule.waitUntil(10_000) { FeedbackGraph.state.value.let { !it.loading && it.message != null } }
        assertTrue(FeedbackGraph.state.value.items.single { it.optString("requestId") == id }.optBoolean("pending"))

        // The new server may listen on a new port, so the URL property is set again.
        server = StudentServer.start()
        System.setProperty(StudentApi.URL_PROPERTY, server.baseUrl)
        val params = JobParameters(null, null, 8204, null, null, null, 0, false, false, false, null, null, null)
        // onStartJob returning true follows the JobService rule for work that is still running
        // after the call, so the test then waits for the inbox and the pending flags.
        assertTrue(Robolectric.setupService(FeedbackSyncJob::class.java).onStartJob(params))
        rule.waitUntil(10_000) { server.inbox.feedback.values.flatten().any { it.optString("text") == text } }
        rule.waitUntil(10_000) { FeedbackGraph.state.value.items.none { it.optBoolean("pending") } }
    }
}

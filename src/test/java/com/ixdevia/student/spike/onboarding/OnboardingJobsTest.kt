/*
 * Drives the whole onboarding flow end to end against a local StudentServer, with a key store
 * installed in place of the Android one. The test points StudentApi at the server through a system
 * property, renders the app's nav host starting at Onboarding(0), and walks each step by tapping
 * tagged nodes. It then reads the saved profile to check the goal and book that were picked. A
 * second pass after "reset all" checks that onboarding runs again and finishes with the
 * no-download button. The finally block always clears the property and stops the server, so later
 * tests do not reach a stopped server.
 */
package com.ixdevia.student.spike.onboarding

import android.app.Application
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.ixdevia.student.spike.app.AppNavHost
import com.ixdevia.student.spike.app.MainTab
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.app.startGate
import com.ixdevia.student.spike.delivery.StudentApi
import com.ixdevia.student.spike.learn.config.ConfigDefaults
import com.ixdevia.student.spike.learn.store.LearningGraph
import com.ixdevia.student.spike.reminder.BookChoices
import com.ixdevia.student.spike.stubs.AndroidKeyStoreStandIn
import com.ixdevia.student.spike.stubs.StudentServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The four onboarding steps, against the local student server, end on the Book tab with the picked book; after
 * "reset all" in Settings, with the book on the phone, onboarding starts at once.
 */
@RunWith(RobolectricTestRunner::class)
class OnboardingJobsTest {
    @get:Rule
    val rule = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Polls instead of using only waitUntil, because work posted to the main looper runs only when
     * the Robolectric looper is idled between checks. After 20 seconds it fails with the matcher's
     * description.
     */
    private fun await(node: SemanticsMatcher) {
        val end = System.currentTimeMillis() + 20_000
        while (rule.onAllNodes(node).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < end) { "timed out: ${node.description}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Waits for the tag, and the text as well when one is given, before clicking. With
     * unlessSelected, a node that is already selected is not clicked again.
     */
    private fun tap(tag: String, unlessSelected: Boolean = false, text: String? = null) {
        await(if (text == null) hasTestTag(tag) else hasTestTag(tag) and hasText(text))
        if (unlessSelected && rule.onAllNodes(hasTestTag(tag) and isSelected()).fetchSemanticsNodes().isNotEmpty()) return
        // Clicks through the semantics OnClick action rather than a touch gesture, so the node
        // does not need a position on screen.
        rule.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    @Test
    fun theFourStepsEndOnTheBookTabWithThePickedBook() {
        AndroidKeyStoreStandIn.install()
        val server = StudentServer.start()
        System.setProperty(StudentApi.URL_PROPERTY, server.baseUrl)
        try {
            val nav = Navigator.create(Route.Onboarding(0))
            rule.setContent { AppNavHost(nav, startGate(app)) }
            // The first goal of the interim config is the one picked. The asserts below read it
            // back through the same config.
            val goal = BookChoices.goals(ConfigDefaults.INTERIM).first()
            val content = server.content
            tap("onboarding-start")
            tap("onboarding-goal-${goal.tag}")
            tap("onboarding-next-1")
            tap("onboarding-subject-${content.subjectId}", unlessSelected = true)
            tap("onboarding-next-2")
            tap("onboarding-book-${content.bookIds.first()}")
            tap("onboarding-finish")
            // Finishing may download the paper, so the wait for the Book tab allows up to 20
            // seconds.
            rule.waitUntil(20_000) { nav.current == Route.Tab(MainTab.Book) }
            val profile = runBlocking { LearningGraph.profileStore(app).current() }
            assertNotNull(profile.onboardedAt)
            assertEquals(goal.goalId, BookChoices.goal(profile, ConfigDefaults.INTERIM).goalId)
            // single also asserts that exactly one saved book belongs to the server's paper.
            assertEquals(content.bookIds.first(), profile.myBooks.single { it.paperId == content.paperId }.bookId)

            // Second pass: reset all data from Settings, then onboard again while the paper is
            // still on the device.
            tap("shelf-settings")
            tap("settings-reset-all")
            tap("settings-reset-all-sheet-confirm")
            tap("onboarding-start")
            tap("onboarding-next-1")
            tap("onboarding-subject-${content.subjectId}", unlessSelected = true)
            tap("onboarding-next-2")
            // The book can already be selected on this pass, so it is only clicked when it is not.
            tap("onboarding-book-${content.bookIds.first()}", unlessSelected = true)
            // Once the paper is on the phone the button just starts.
            tap("onboarding-finish", text = OnboardingCopy.BOOK_CTA_NO_DOWNLOAD)
            // Waits for the confirmation text before checking the route, because the route is read
            // once and not polled.
            await(hasText(OnboardingCopy.STARTED_ON_PHONE))
            assertEquals(Route.Tab(MainTab.Book), nav.current)
        } finally {
            System.clearProperty(StudentApi.URL_PROPERTY)
            server.stop()
        }
    }
}

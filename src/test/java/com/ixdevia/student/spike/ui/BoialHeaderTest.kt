/*
 * Checks that the history item in FrostedTopBar's feedback menu sets FeedbackUi.launch with
 * history on and a FeedbackContext carrying the bar's title as its label, and that the menu has
 * closed afterwards. `closeFeedback` runs after each test so the shared launch value does not
 * reach the next one.
 */
package com.ixdevia.student.spike.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.ixdevia.student.spike.feedback.FeedbackContext
import com.ixdevia.student.spike.feedback.FeedbackUi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BoialHeaderTest {
    @get:Rule
    val rule = createComposeRule()

    @After
    fun closeFeedback() = FeedbackUi.close()

    @Test
    fun theHeadersFeedbackMenuOpensTheHistoryAboutItsScreen() {
        rule.setContent { FrostedTopBar(title = "সেটিংস", onBack = {}) }
        rule.onNodeWithTag("feedback-menu").performClick()
        rule.onNodeWithTag("feedback-menu-history").performClick()
        val launch = FeedbackUi.launch.value
        assertEquals(true, launch?.history)
        // The context is built from the title passed to the bar.
        assertEquals(FeedbackContext(label = "সেটিংস"), launch?.where)
        rule.onNodeWithTag("feedback-menu-history").assertDoesNotExist()
    }
}

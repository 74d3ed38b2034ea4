/*
 * Tests the CleanToasts timer with the main clock paused. A toast is still shown after 2 s. A
 * newer message replaces it and restarts the time from its own start. After a further DURATION_MS
 * nothing is left.
 */
package com.ixdevia.student.spike.ui.clean.book

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CleanToastsTest {
    @get:Rule
    val rule = createComposeRule()

    private fun show(text: String) {
        CleanToasts.show(text)
        // Lets the host see the new message before the clock moves.
        rule.waitForIdle()
    }

    @Test
    fun aToastShowsUntilItsTimeIsUpAndANewerOneKeepsItsOwnTime() {
        rule.setContent { CleanToastHost() }
        // With auto-advance off, time moves only through advanceTimeBy, so each step is exact.
        rule.mainClock.autoAdvance = false
        show("বই নামছে")
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithText("বই নামছে").assertExists()
        // The second message replaces the first and restarts the clock.
        show("ফোন থেকে সরানো হলো")
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithText("বই নামছে").assertDoesNotExist()
        rule.onNodeWithText("ফোন থেকে সরানো হলো").assertExists()
        rule.mainClock.advanceTimeBy(CleanToasts.DURATION_MS)
        rule.onNodeWithTag("clean-toast").assertDoesNotExist()
    }
}

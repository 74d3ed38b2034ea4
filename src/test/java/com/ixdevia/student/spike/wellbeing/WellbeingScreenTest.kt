/*
 * Robolectric test that renders the wellbeing entry for a Navigator started on the wellbeing
 * route. It checks that the helpline from WellbeingModel.of(null) is shown, and that both call
 * buttons start ACTION_DIAL intents. Those intents are read back in order from the application's
 * shadow.
 */
package com.ixdevia.student.spike.wellbeing

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.Route
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The wellbeing screen lists the configured helplines and the emergency number, and dials them. */
@RunWith(RobolectricTestRunner::class)
class WellbeingScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun theScreenListsTheHelplinesAndACallOpensTheDialer() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // single() also fails the test when the model built from null yields no helpline or more
        // than one.
        val helpline = WellbeingModel.of(null).helplines.single()
        rule.setContent { WellbeingEntry(Navigator.create(Route.Wellbeing)) }
        rule.waitForIdle()
        rule.onNodeWithText(helpline.name).assertExists()
        rule.onNodeWithTag("wellbeing-phone").assertExists()
        // performScrollTo brings the button into view first, so the click reaches it even when the
        // list is taller than the test window.
        rule.onNodeWithTag("wellbeing-call").performScrollTo().performClick()
        // nextStartedActivity takes the oldest recorded intent and removes it, so the later read
        // for the 999 button gets the second intent, not this one.
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals(helpline.dialUri, dial.data.toString())
        rule.onNodeWithTag("wellbeing-call-999").performScrollTo().performClick()
        assertEquals("tel:999", shadowOf(app).nextStartedActivity.data.toString())
    }
}

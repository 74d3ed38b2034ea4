/*
 * Two checks of reduced motion. The student's setting, passed to BlTheme, removes the milestone
 * confetti while keeping the banner. Motion.reduced turns true once the global
 * ANIMATOR_DURATION_SCALE is 0, even with the setting off. A BlTheme given no reduceMotion then
 * exposes that through LocalReducedMotion.
 */
package com.ixdevia.student.spike.ui.motion

import android.content.Context
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import com.ixdevia.student.spike.ui.MilestoneBanner
import com.ixdevia.student.spike.ui.MilestoneTone
import com.ixdevia.student.spike.ui.MilestoneUi
import com.ixdevia.student.spike.ui.theme.BlTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import androidx.compose.ui.test.onNodeWithTag

@RunWith(RobolectricTestRunner::class)
class ReducedMotionTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * A single milestone with `celebrate` set, so confetti is drawn while motion is allowed.
     */
    private val sealed = listOf(
        MilestoneUi("টপিক আয়ত্ত!", MilestoneTone.Emerald, celebrate = true, title = "টপিক আয়ত্ত!", xp = "২০"),
    )

    @Test
    fun theStudentsSettingDropsTheConfettiButKeepsTheBanner() {
        // Flipped after the first composition, so the same banner recomposes without confetti.
        var reduce by mutableStateOf(false)
        rule.setContent { BlTheme(dark = false, reduceMotion = reduce) { MilestoneBanner(sealed, ui = null) } }
        // The confetti node is looked up in the unmerged tree.
        rule.onNodeWithTag("milestone-confetti", useUnmergedTree = true).assertExists()
        reduce = true
        rule.waitForIdle()
        rule.onNodeWithTag("milestone-banner").assertExists()
        rule.onNodeWithTag("milestone-confetti", useUnmergedTree = true).assertDoesNotExist()
    }

    @Test
    fun animationsOffOnTheDeviceReduceMotionEvenWhenTheSettingIsOff() {
        val context: Context = ApplicationProvider.getApplicationContext()
        // The baseline before the global scale is changed: with the default scale and the setting
        // off, motion is not reduced.
        assertEquals(false, Motion.reduced(context, userSetting = false))
        Settings.Global.putFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        assertEquals(true, Motion.reduced(context, userSetting = false))
        var seen: Boolean? = null
        // BlTheme gets no reduceMotion here; `seen` captures the value it provides.
        rule.setContent { BlTheme(dark = false) { seen = LocalReducedMotion.current } }
        rule.waitForIdle()
        assertEquals(true, seen)
    }
}

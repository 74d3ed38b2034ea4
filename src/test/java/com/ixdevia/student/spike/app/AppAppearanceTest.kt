/*
 * Checks AppAppearance under Robolectric: a stored theme choice reads back and decides dark mode
 * on a night-mode device, and the NightAuto sleep window spans midnight.
 */
package com.ixdevia.student.spike.app

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class AppAppearanceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val utc = ZoneId.of("UTC")

    /**
     * The night qualifier puts the device in night mode, so System must come out dark while Light
     * stays light.
     */
    @Test
    @Config(qualifiers = "night")
    fun theStoredThemeChoiceDecidesDarkModeAndSystemFollowsTheDevice() {
        AppAppearance.setThemeChoice(context, ThemeChoice.Light)
        assertEquals(ThemeChoice.Light, AppAppearance.themeChoice(context))
        assertFalse(AppAppearance.dark(context, 0L, utc))
        AppAppearance.setThemeChoice(context, ThemeChoice.System)
        assertEquals(ThemeChoice.System, AppAppearance.themeChoice(context))
        assertTrue(AppAppearance.dark(context, 0L, utc))
    }

    @Test
    fun nightBySleepWindowWrapsPastMidnight() {
        // The third argument is minutes since midnight: 23*60+30 is 23:30, inside 23:00 to 06:00;
        // 60 is 01:00, inside after the wrap; 720 is noon, outside.
        assertTrue(AppAppearance.resolveDark(ThemeChoice.NightAuto, false, 23 * 60 + 30, "23:00", "06:00"))
        assertTrue(AppAppearance.resolveDark(ThemeChoice.NightAuto, false, 60, "23:00", "06:00"))
        assertFalse(AppAppearance.resolveDark(ThemeChoice.NightAuto, false, 12 * 60, "23:00", "06:00"))
    }
}

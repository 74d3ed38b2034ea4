/*
 * Stores and resolves the app's appearance settings in one private SharedPreferences file: theme
 * choice, text size and a cached sleep window. The theme choice is encoded only by whether the
 * dark boolean exists and what it holds. NightAuto is written exactly like System, so reading it
 * back yields System. The dark functions gather the stored choice, the system night flag, the
 * current minute and the sleep window, then hand them to the side-effect-free resolveDark.
 */
package com.ixdevia.student.spike.app

import android.content.Context
import android.content.res.Configuration
import com.ixdevia.student.spike.learn.engine.StudyTime
import java.time.ZoneId

/**
 * App-level appearance/study-time SharedPreferences.
 * dark: true(dark) | false(light) | absent (theme = 'system'); sleepStart/sleepEnd cache the study-time window.
 */
object AppAppearance {
    const val PREFS = "book-reader"
    const val KEY_DARK = "dark"
    const val KEY_THEME = "theme"
    const val KEY_SLEEP_START = "sleepStart"
    const val KEY_SLEEP_END = "sleepEnd"
    const val KEY_TEXT_SIZE = "textSize"
    const val THEME_SYSTEM = "system"
    const val DEFAULT_SLEEP_START = "00:30"
    const val DEFAULT_SLEEP_END = "07:00"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun themeChoice(context: Context): ThemeChoice {
        val p = prefs(context)
        // A missing dark key means System, whatever the theme key holds.
        return if (p.contains(KEY_DARK)) (if (p.getBoolean(KEY_DARK, false)) ThemeChoice.Dark else ThemeChoice.Light) else ThemeChoice.System
    }

    fun textSize(context: Context): TextSize {
        // runCatching turns a failed read, such as a non-string value under this key, into null,
        // which is then passed to TextSize.of like an absent setting.
        val raw = runCatching { prefs(context).getString(KEY_TEXT_SIZE, null) }.getOrNull()
        return TextSize.of(raw)
    }

    fun setTextSize(context: Context, size: TextSize) {
        prefs(context).edit().putString(KEY_TEXT_SIZE, size.key).apply()
    }

    fun setThemeChoice(context: Context, choice: ThemeChoice) {
        val edit = prefs(context).edit()
        when (choice) {
            // Removing the theme key leaves the dark boolean as the only marker of an explicit
            // choice.
            ThemeChoice.Dark -> edit.putBoolean(KEY_DARK, true).remove(KEY_THEME)
            ThemeChoice.Light -> edit.putBoolean(KEY_DARK, false).remove(KEY_THEME)
            ThemeChoice.System -> edit.remove(KEY_DARK).putString(KEY_THEME, THEME_SYSTEM)
            // Stored the same as System, so themeChoice never returns NightAuto from these
            // preferences.
            ThemeChoice.NightAuto -> edit.remove(KEY_DARK).putString(KEY_THEME, THEME_SYSTEM)
        }
        edit.apply()
    }

    /** true=dark,false=light,null=跟随系统 */
    fun choice(context: Context): Boolean? {
        val p = prefs(context)
        // This is the same mapping as themeChoice, with null standing for System.
        return if (p.contains(KEY_DARK)) p.getBoolean(KEY_DARK, false) else null
    }

    fun setChoice(context: Context, dark: Boolean?) =
        setThemeChoice(context, when (dark) {
            true -> ThemeChoice.Dark
            false -> ThemeChoice.Light
            null -> ThemeChoice.System
        })

    /** Cache the study-time sleep window; writes only when it changed. */
    fun rememberSleepWindow(context: Context, sleepStart: String, sleepEnd: String) {
        val p = prefs(context)
        // Skips the write when both stored strings already match. A missing key reads as null, so
        // the first call always writes.
        if (p.getString(KEY_SLEEP_START, null) == sleepStart && p.getString(KEY_SLEEP_END, null) == sleepEnd) return
        p.edit().putString(KEY_SLEEP_START, sleepStart).putString(KEY_SLEEP_END, sleepEnd).apply()
    }

    /** System dark mode from uiMode. */
    fun systemDark(context: Context): Boolean =
        (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

    /** Live effective dark flag, reading preferences and the current time. */
    fun dark(context: Context): Boolean =
        dark(context, System.currentTimeMillis(), ZoneId.systemDefault())

    /**
     * Taking the time and zone as parameters lets callers evaluate a fixed instant instead of the
     * live clock.
     */
    fun dark(context: Context, nowMs: Long, zone: ZoneId): Boolean {
        val p = prefs(context)
        val choice = themeChoice(context)
        val systemNight = systemDark(context)
        val minuteOfDay = StudyTime.minuteOfDay(nowMs, zone)
        // These defaults apply until rememberSleepWindow has stored a window.
        val sleepStart = p.getString(KEY_SLEEP_START, null) ?: DEFAULT_SLEEP_START
        val sleepEnd = p.getString(KEY_SLEEP_END, null) ?: DEFAULT_SLEEP_END
        return resolveDark(choice, systemNight, minuteOfDay, sleepStart, sleepEnd)
    }

    /**
     * Pure resolution (unit-testable):
     * Dark→true; Light→false; System→system-night; NightAuto→ system-night OR in-sleep-window.
     */
    fun resolveDark(choice: ThemeChoice, systemDark: Boolean, minuteOfDay: Int, sleepStart: String, sleepEnd: String): Boolean =
        when (choice) {
            ThemeChoice.Dark -> true
            ThemeChoice.Light -> false
            ThemeChoice.System -> systemDark
            // With the system in light mode, NightAuto still turns dark while the current minute
            // falls inside the sleep window.
            ThemeChoice.NightAuto ->
                systemDark || inSleepWindow(minuteOfDay, sleepStart, sleepEnd)
        }

    /**
     * Both bounds are converted to minutes by StudyTime, and the in-window test is left to
     * StudyTime.inWindow.
     */
    fun inSleepWindow(minuteOfDay: Int, sleepStart: String, sleepEnd: String): Boolean =
        StudyTime.inWindow(minuteOfDay, StudyTime.minutesOf(sleepStart), StudyTime.minutesOf(sleepEnd))

    /** Clamp the NightAuto recheck to the upcoming minute boundary, min 1s, max 60s. */
    fun msUntilNextCheck(second: Int, nanos: Int): Long =
        (60_000L - second * 1_000L - nanos / 1_000_000L).coerceIn(1_000L, 60_000L)
}

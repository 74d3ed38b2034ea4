/*
 * Robolectric tests of SettingsEntry. Notification permission is granted before the screen opens,
 * each row is tapped by tag through its click semantics action, and the result is read where it is
 * stored: AppAppearance, the profile store, the shadow AlarmManager, the Navigator or the exported
 * file. Profile and file writes finish outside the tap, so `until` polls them while idling the
 * main looper.
 */
package com.ixdevia.student.spike.settings

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.ixdevia.student.spike.app.AppAppearance
import com.ixdevia.student.spike.app.Navigator
import com.ixdevia.student.spike.app.Route
import com.ixdevia.student.spike.app.TextSize
import com.ixdevia.student.spike.app.ThemeChoice
import com.ixdevia.student.spike.learn.config.ConfigDefaults
import com.ixdevia.student.spike.learn.store.LearningGraph
import com.ixdevia.student.spike.learn.store.Profile
import com.ixdevia.student.spike.reminder.BookChoices
import com.ixdevia.student.spike.reminder.NotificationAccess
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each settings change made on the settings screen is stored, and the reminder is armed by it. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The Navigator starts on Route.Settings; the onboarding and reset checks read where it moved.
     */
    private val nav = Navigator.create(Route.Settings)

    /**
     * A blocking read of the stored profile, so each poll sees the latest write.
     */
    private fun profile(): Profile = runBlocking { LearningGraph.profileStore(app).current() }

    // The click action, as a screen reader gives it: rows below the fold of a sheet are reached too.
    private fun tap(tag: String) {
        rule.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    private fun until(what: String, done: () -> Boolean) {
        // Polls for ten seconds, idling the main looper each round so work posted to it can run.
        // On timeout it fails with the name passed in `what`.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun open() {
        // Granted before setContent, so the screen is composed with the permission already held.
        shadowOf(app).grantPermissions(NotificationAccess.PERMISSION)
        rule.setContent { SettingsEntry(nav) }
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("settings-scroll")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun eachSettingIsStored() {
        open()
        // The third theme option stores ThemeChoice.Dark.
        tap("settings-theme-2")
        assertEquals(ThemeChoice.Dark, AppAppearance.themeChoice(app))
        // The text size picker is opened, its third choice picked and confirmed; only then is
        // TextSize.Large stored.
        tap("settings-text-size")
        tap("settings-text-size-2")
        tap("settings-text-size-ok")
        assertEquals(TextSize.Large, AppAppearance.textSize(app))

        // A snapshot taken first, so each switch is checked as flipped from its earlier value
        // rather than set to a fixed one.
        val before = profile()
        tap("settings-bilingual")
        tap("settings-reduce-motion")
        tap("settings-haptics")
        until("switches stored") {
            profile().let { it.bilingual != before.bilingual && it.reduceMotion != before.reduceMotion && it.haptics != before.haptics }
        }

        tap("settings-reminder")
        until("reminder on") { profile().reminderEnabled }
        // Turning the reminder on must both store the flag and schedule an alarm.
        until("alarm armed") { shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isNotEmpty() }
        tap("settings-reminder-row")
        // One hour-plus tap from the stored study time must land on "21:00".
        tap("time-hour-plus")
        tap("time-picker-ok")
        until("time stored") { profile().studyTime == "21:00" }

        // The last goal of the INTERIM defaults is picked by its tag and checked by its goalId.
        val goal = BookChoices.goals(ConfigDefaults.INTERIM).last()
        tap("settings-goal")
        tap("settings-goal-${goal.tag}")
        until("goal stored") { BookChoices.goal(profile(), ConfigDefaults.INTERIM).goalId == goal.goalId }
        tap("settings-exam-date")
        tap("exam-date-next")
        tap("exam-date-day-15")
        tap("exam-date-ok")
        // The expected date is day 15 of the month after the current one, matching one tap on next
        // month and one on day 15.
        val month = LocalDate.now().plusMonths(1)
        until("exam date stored") { profile().examDate == month.withDayOfMonth(15).toString() }
        // The goal sheet is closed by cancel only after the date was stored, so cancelling does
        // not undo it.
        tap("settings-goal-cancel")

        tap("settings-onboarding")
        assertEquals(Route.Onboarding(0), nav.current)
    }

    @Test
    fun resetAllClearsTheChoicesAndStartsOnboarding() {
        // The profile is seeded with a goal and the reminder on before the screen opens, so reset
        // has choices to clear.
        runBlocking { LearningGraph.profileStore(app).update { it.copy(goal = "hsc", reminderEnabled = true) } }
        open()
        tap("settings-reset-all")
        tap("settings-reset-all-sheet-confirm")
        until("onboarding") { nav.current == Route.Onboarding(0) }
        assertNull(profile().goal)
    }

    @Test
    fun exportWritesTheRecordToTheChosenFile() {
        open()
        // Export asks for a document to create. The test hands back a file in the cache dir as the
        // chosen Uri and waits until the file parses as JSON. Its "format" field must equal
        // DataExport.FORMAT.
        tap("settings-export")
        val activity = shadowOf(rule.activity)
        val asked = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.action)
        val file = File(app.cacheDir, "export.json")
        activity.receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        until("written") { runCatching { JSONObject(file.readText()) }.isSuccess }
        assertEquals(DataExport.FORMAT, JSONObject(file.readText()).getString("format"))
    }
}

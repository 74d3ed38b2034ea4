/*
 * Shows a sheet where the learner picks one primary exam goal, toggles extra goals and sets or
 * clears an exam date, plus a second sheet for choosing that date. Every change leaves through
 * onProfile as a function from the old Profile to a new one, and the caller applies it. A saveable
 * picking flag links the two sheets: the date row sets it, which composes ExamDateSheet next to
 * the goal sheet, and both of the date sheet's callbacks clear it. The date sheet converts between
 * the profile's ISO date text and the UTC epoch milliseconds the Material 3 DatePicker uses, and
 * below a 1.3 font scale it runs the picker under a bn-BD locale through BengaliLocale.
 */
package com.ixdevia.student.spike.exam

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DisplayMode
import androidx.compose.material3.Icon
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ixdevia.student.spike.learn.config.Goal
import com.ixdevia.student.spike.learn.config.ProductConfig
import com.ixdevia.student.spike.learn.store.Profile
import com.ixdevia.student.spike.ui.FlatChip
import com.ixdevia.student.spike.ui.clean.ExamCta
import com.ixdevia.student.spike.ui.clean.ExamMeta
import com.ixdevia.student.spike.ui.clean.ExamPick
import com.ixdevia.student.spike.ui.clean.ExamRow
import com.ixdevia.student.spike.ui.clean.ExamSectionLabel
import com.ixdevia.student.spike.ui.clean.ExamSheetHead
import com.ixdevia.student.spike.ui.clean.ExamTone
import com.ixdevia.student.spike.ui.sheet.BlSheet
import com.ixdevia.student.spike.ui.theme.Bl
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale

/**
 * Built once from the bn-BD tag; BengaliLocale sets it on a copied Configuration that the
 * non-large picker then reads from LocalConfiguration.
 */
private val BENGALI = Locale.forLanguageTag("bn-BD")

/**
 * The Exam goal + date sheet. [config] carries the catalog (goals, subtitles);
 * [current]/[profile] feed the selected check and chip states; [onProfile]
 * applies a profile change; [onDismiss] closes.
 */
@Composable
fun ExamGoalSheet(
    config: ProductConfig,
    profile: Profile,
    current: Goal,
    onProfile: ((Profile) -> Profile) -> Unit,
    onDismiss: () -> Unit,
) {
    // Theme colors; on this sheet only the date row's icon tint uses them.
    val colors = Bl.colors
    // The exam-date picker: a local sheet layered OVER this one.
    var picking by rememberSaveable { mutableStateOf(false) }

    // The sheet's own dismiss and the header close button both go to onDismiss; the date sheet is
    // composed after this block, not inside it, so it shows only while picking is true.
    BlSheet(
        onDismiss = onDismiss,
        testTag = "exam-goal-sheet",
    ) {
        ExamSheetHead(
            title = "লক্ষ্য",
            onClose = onDismiss,
            closeTag = "exam-goal-close",
        )

        // Scrolls so a long goal list still leaves the date row and the done button reachable;
        // paneTitle gives accessibility services the same title as the header.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 18.dp, end = 18.dp, bottom = 22.dp)
                .semantics { paneTitle = "লক্ষ্য" },
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Primary goals — single-choice.
            Column(
                modifier = Modifier.selectableGroup(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // A row is checked when its goalId equals current.goalId, so selection follows the
                // current parameter, not the profile. A tap sends a transform that hands the
                // tapped goal to ExamGoals.withGoal, and each row is tagged with
                // BookExam.legacyCode so tests can find it by that code.
                config.goals.forEach { goal ->
                    ExamPick(
                        title = goal.label,
                        sub = ExamGoals.subtitle(config, goal),
                        selected = goal.goalId == current.goalId,
                        onClick = {
                            onProfile { p -> ExamGoals.withGoal(p, goal) }
                        },
                        tag = "goal-${BookExam.legacyCode(goal)}",
                    )
                }
            }

            // Also-goals — multi-select.
            val also = config.goals.filter { it.goalId != current.goalId }
            // The also-goals leave out the current goal; with a single goal, or every goal sharing
            // the current id, the list is empty and both the label and the chip row are skipped.
            if (also.isNotEmpty()) {
                ExamSectionLabel("আরও যে পরীক্ষার প্রস্তুতি নিচ্ছ")
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // A chip's selected state is the goal's legacy code being in
                    // profile.alsoGoals, so that set holds codes, not Goal objects; the toggle
                    // also receives current along with the code.
                    also.forEach { goal ->
                        val code = BookExam.legacyCode(goal)
                        // Fall back to the full label when a goal has no
                        // short label.
                        FlatChip(
                            text = goal.shortLabel.ifEmpty { goal.label },
                            selected = code in profile.alsoGoals,
                            onClick = {
                                onProfile { p ->
                                    ExamGoals.toggleAlso(p, code, current)
                                }
                            },
                            testTag = "goal-also-$code",
                        )
                    }
                }
            }

            // Exam date — a control row ("not set" is explicit copy) that
            // opens the date picker.
            ExamRow(
                title = "পরীক্ষার তারিখ",
                sub = ExamGoals.dateText(profile.examDate)
                    ?: "ঠিক করা নেই",
                trailing = {
                    Icon(
                        imageVector = Icons.Outlined.DateRange,
                        contentDescription = null,
                        tint = colors.emeraldInk,
                    )
                },
                onClick = { picking = true },
                tag = "exam-goal-date",
                subTag = "exam-goal-date-value",
            )

            // Done only dismisses: each choice was already applied through onProfile when it was
            // made, so there is nothing left to commit.
            ExamCta(
                text = "ঠিক আছে",
                onClick = onDismiss,
                testTag = "exam-goal-done",
            )
        }
    }

    // onPick clears picking before writing the date, so the date sheet closes on both confirm and
    // clear; a null from the clear button writes examDate = null. today comes from LocalDate.now()
    // in the device's default zone.
    if (picking) {
        ExamDateSheet(
            initialDate = profile.examDate,
            today = LocalDate.now(),
            onPick = { date ->
                picking = false
                onProfile { p -> p.copy(examDate = date) }
            },
            onDismiss = { picking = false },
        )
    }
}

/**
 * The exam-date picker sheet: a date picker limited to today onward, a
 * confirm CTA, and a clear CTA when a date is already set.
 */
@Composable
private fun ExamDateSheet(
    initialDate: String?,
    today: LocalDate,
    onPick: (String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // Theme tones feed the picker colors and the headline text below.
    val colors = Bl.colors
    // Under a large font scale the picker starts in typed input mode.
    val large = LocalDensity.current.fontScale >= 1.3f

    // Today's midnight in UTC as epoch millis, because DatePicker reports each day as its UTC
    // midnight. Yesterday is todayUtc − 86,400,000, which fails the >= check, while today equals
    // it and passes.
    val todayUtc = today.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    // The year range comes from ExamGoals.pickerYears; isSelectableYear further blocks any year
    // before today's.
    val range = ExamGoals.pickerYears(today)
    // The stored date goes through pickerInitial first; a null result leaves the picker with no
    // selection and the OK button disabled.
    val initialMillis = ExamGoals.pickerInitial(initialDate, today)
        ?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli()
    // rememberDatePickerState uses these arguments only when the state is first created, so a
    // later font-scale change does not switch the display mode of an open picker.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = initialMillis,
        yearRange = range,
        initialDisplayMode = if (large) DisplayMode.Input else DisplayMode.Picker,
        selectableDates = object : SelectableDates {
            // Days before today are disabled in both the calendar and typed input.
            override fun isSelectableDate(utcTimeMillis: Long): Boolean =
                utcTimeMillis >= todayUtc

            // Keeps earlier years out of the year list, even where the range includes them.
            override fun isSelectableYear(year: Int): Boolean = year >= today.year
        },
    )

    // Dismissing this sheet only calls onDismiss, which clears picking and leaves the profile
    // untouched.
    BlSheet(
        onDismiss = onDismiss,
        testTag = "exam-goal-date-sheet",
    ) {
        ExamSheetHead(
            title = "পরীক্ষার তারিখ বেছে নাও",
            onClose = onDismiss,
            closeTag = "exam-goal-date-close",
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 8.dp, end = 8.dp, bottom = 22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Explanatory copy above the picker, padded 10dp to line up with the button column
            // below.
            ExamMeta(
                text = "\u09a4\u09be\u09b0\u09bf\u0996 \u099c\u09be\u09a8\u09be \u09a5\u09be\u0995\u09b2\u09c7 \u09b0\u09bf\u09ad\u09bf\u09b6\u09a8 \u09b8\u09c7\u0987 \u0985\u09a8\u09c1\u09af\u09be\u09df\u09c0 \u0986\u0997\u09c7-\u09aa\u09b0\u09c7 \u0986\u09b8\u09c7\u0964 \u09aa\u09b0\u09c7 \u09ac\u09a6\u09b2\u09be\u09a4\u09c7 \u09aa\u09be\u09b0\u09ac\u09c7\u0964",
                modifier = Modifier.padding(horizontal = 10.dp),
            )

            // The selected date as ISO date text, or null when none is selected.
            val chosen = state.selectedDateMillis
                ?.let { Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString() }

            // Picker colors from the live theme tones.
            val dateColors = DatePickerDefaults.colors(
                containerColor = colors.card,
                selectedDayContainerColor = ExamTone.ctaFace(colors),
                selectedDayContentColor = ExamTone.onCta(colors),
                todayDateBorderColor = colors.emeraldLip,
                todayContentColor = colors.emeraldInk,
                dayContentColor = colors.textMain,
                weekdayContentColor = colors.textSub,
                navigationContentColor = colors.textMain,
                headlineContentColor = colors.textMain,
                selectedYearContainerColor = ExamTone.ctaFace(colors),
                selectedYearContentColor = ExamTone.onCta(colors),
            )

            // The headline shows the selected date, or the not-set copy.
            val headline: @Composable () -> Unit = {
                Text(
                    text = ExamGoals.dateText(chosen) ?: "ঠিক করা নেই",
                    modifier = Modifier
                        .padding(start = 16.dp, bottom = 8.dp)
                        .testTag("exam-goal-date-headline"),
                    color = colors.textMain,
                    style = Bl.type.title,
                )
            }

            // Large font: the stock picker with its mode toggle. Otherwise the
            // picker runs under a bn-BD locale, without the toggle.
            if (large) {
                // Large font: the stock picker under the device locale, with the toggle so the
                // user can move between typed input and the calendar.
                DatePicker(
                    state = state,
                    title = null,
                    headline = headline,
                    showModeToggle = true,
                    colors = dateColors,
                )
            } else {
                // Without the toggle the picker stays in calendar mode, and BengaliLocale makes
                // its month and weekday text follow bn-BD.
                BengaliLocale {
                    DatePicker(
                        state = state,
                        title = null,
                        headline = headline,
                        showModeToggle = false,
                        colors = dateColors,
                    )
                }
            }

            // Confirm and clear actions, padded to match the copy above the picker.
            Column(
                modifier = Modifier.padding(horizontal = 10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Enabled only while the picker holds a selection, so a tap passes the chosen ISO
                // date up through onPick.
                ExamCta(
                    text = "ঠিক আছে",
                    onClick = { onPick(chosen ?: initialDate) },
                    enabled = state.selectedDateMillis != null,
                    testTag = "exam-goal-date-ok",
                )
                // The clear action appears only when a date was already stored, and onPick(null)
                // makes the parent remove it.
                if (initialDate != null) {
                    ExamCta(
                        text = "তারিখ মুছে দাও",
                        onClick = { onPick(null) },
                        secondary = true,
                        testTag = "exam-goal-date-clear",
                    )
                }
            }
        }
    }
}

/**
 * Renders [content] under a bn-BD Configuration and a Context built from it,
 * provided through LocalConfiguration and LocalContext.
 */
@Composable
private fun BengaliLocale(content: @Composable () -> Unit) {
    // Both ambient values are read so the replacements can be derived from what the surrounding
    // tree provides.
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Copies the configuration so the shared one is not changed by setLocale; keyed on
    // configuration, so it is rebuilt when that changes, for example on rotation.
    val localizedConfiguration = remember(configuration) {
        Configuration(configuration).also { it.setLocale(BENGALI) }
    }
    // A context created from the localized configuration resolves resources under bn-BD as well;
    // it is rebuilt when either key changes.
    val localizedContext = remember(context, localizedConfiguration) {
        context.createConfigurationContext(localizedConfiguration)
    }
    // Both locals are provided so content reading either one sees the same locale.
    CompositionLocalProvider(
        LocalConfiguration provides localizedConfiguration,
        LocalContext provides localizedContext,
        content = content,
    )
}

package com.ixdevia.student.spike.reminder

import android.content.Context
import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DisplayMode
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TimeInput
import androidx.compose.material3.TimePickerDefaults
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import com.ixdevia.student.spike.learn.engine.StudyTime
import com.ixdevia.student.spike.ui.clean.CleanCta
import com.ixdevia.student.spike.ui.clean.book.CleanCtaRow
import com.ixdevia.student.spike.ui.clean.book.CleanNote
import com.ixdevia.student.spike.ui.clean.book.CleanSheet
import com.ixdevia.student.spike.ui.theme.Bl
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneOffset

/**
 * True when typed input should replace the drag picker — font scale 1.3x+ or TalkBack
 * (touch exploration) on.
 */
@Composable
fun rememberLargeInput(): Boolean {
    val fontScale = LocalDensity.current.fontScale
    val context = LocalContext.current
    // This is read once per context, so turning TalkBack on or off while the sheet is open takes
    // effect only after the context changes.
    val a11yOn = remember(context) {
        (context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager)
            ?.isTouchExplorationEnabled == true
    }
    // The font scale is read on every recomposition, so crossing 1.3 switches modes live.
    return fontScale >= 1.3f || a11yOn
}

// Both pickers render inside CleanSheet with their confirm actions in the sheet's CTA slot.

/**
 * Reminder-time picker as a bottom sheet: the chosen time as a Bengali phrase on top (polite live
 * region), then the M3 numeric time input when large input is needed, else the Bengali steppers.
 */
@Composable
fun TimePickerSheet(title: String, initial: String, onPick: (String) -> Unit, onDismiss: () -> Unit) {
    val c = Bl.colors
    val initialMin = StudyTime.minutesOf(initial)
    // The hour passed in is 0 to 23 even though is24Hour is false; is24Hour only changes the
    // display to AM/PM.
    val pickState = rememberTimePickerState(initialHour = initialMin / 60, initialMinute = initialMin % 60, is24Hour = false)
    val large = rememberLargeInput()
    // The steppers keep their own saved value, separate from pickState, so each mode starts from
    // initial and changes in one mode don't carry to the other.
    val stepMin = rememberSaveable { mutableIntStateOf(initialMin) }
    // Minutes since midnight, 0 to 1439. For example, 21:30 gives 21 * 60 + 30 = 1290, whatever
    // AM/PM display the input uses.
    val chosenMin = if (large) pickState.hour * 60 + pickState.minute else stepMin.intValue
    val chosenTime = ReminderTime.hhmm(chosenMin)
    CleanSheet(title, onDismiss, testTag = "time-picker-sheet", cta = {
        CleanCtaRow {
            CleanCta("থাক", onDismiss, modifier = Modifier.weight(1f), quiet = true, testTag = "time-picker-cancel")
            // The confirmed value is the hhmm form of whichever mode is active when tapped.
            CleanCta("ঠিক আছে", { onPick(chosenTime) }, modifier = Modifier.weight(1f), testTag = "time-picker-ok")
        }
    }) {
        // The chosen time is shown as a Bengali phrase, announced politely when it changes.
        Text(
            ReminderTime.phrase(chosenTime),
            color = c.textMain,
            style = Bl.type.display,
            modifier = Modifier
                .semantics { liveRegion = LiveRegionMode.Polite }
                .testTag("time-picker-phrase"),
        )
        val tpColors = TimePickerDefaults.colors(
            clockDialColor = c.innerBox,
            selectorColor = c.emeraldLip,
            containerColor = c.card,
            periodSelectorSelectedContainerColor = c.emeraldSoft,
            periodSelectorSelectedContentColor = c.emeraldInk,
            periodSelectorUnselectedContentColor = c.textMain,
            periodSelectorBorderColor = c.cardBorder,
            timeSelectorSelectedContainerColor = c.emeraldSoft,
            timeSelectorSelectedContentColor = c.emeraldInk,
            timeSelectorUnselectedContainerColor = c.innerBox,
            timeSelectorUnselectedContentColor = c.textMain,
            clockDialSelectedContentColor = c.card,
            clockDialUnselectedContentColor = c.textMain,
        )
        if (large) {
            TimeInput(state = pickState, colors = tpColors, modifier = Modifier.testTag("time-input"))
        } else {
            BengaliTimeSteppers(time = stepMin.intValue, onChange = { stepMin.intValue = it })
        }
    }
}

/**
 * Exam-date picker as a bottom sheet. Large font / TalkBack gets the M3 DatePicker opening in
 * typed input; otherwise a Bengali month calendar. Only today onward is selectable.
 */
@Composable
fun ExamDateSheet(initial: String?, today: LocalDate, onPick: (String?) -> Unit, onDismiss: () -> Unit) {
    val c = Bl.colors
    val large = rememberLargeInput()
    val initialDate = runCatching { LocalDate.parse(initial.orEmpty()) }.getOrNull()
    val initialMillis = initialDate?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli()
    // This is built in UTC to match the picker's millis; a local zone would shift the cutoff by
    // the zone offset.
    val todayMillis = today.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    val datePickerState = rememberDatePickerState(
        initialSelectedDateMillis = initialMillis,
        // This year through three years ahead.
        yearRange = today.year..(today.year + 3),
        // Large-input users type the date instead of paging the calendar.
        initialDisplayMode = if (large) DisplayMode.Input else DisplayMode.Picker,
        selectableDates = object : SelectableDates {
            // The DatePicker reports each day as its UTC midnight in millis, and todayMillis is
            // today's UTC midnight, so `>=` keeps today selectable and rejects every earlier day.
            override fun isSelectableDate(utcTimeMillis: Long) = utcTimeMillis >= todayMillis
            override fun isSelectableYear(year: Int) = year >= today.year
        },
    )
    // A null or unparseable initial leaves nothing picked; unlike initialDate, a past date is
    // dropped here too.
    var picked by rememberSaveable {
        mutableStateOf(
            runCatching { LocalDate.parse(initial.orEmpty()) }
                .getOrNull()
                // A stored date already in the past starts unselected.
                ?.takeUnless { it.isBefore(today) }
                ?.toString(),
        )
    }
    // The shown month is saved as "year-monthValue" with no zero padding; the split below relies
    // on that shape to rebuild a YearMonth.
    val displayMonth = rememberSaveable {
        mutableStateOf(run {
            // With nothing picked, the calendar opens on today's month, including when a past
            // stored date was dropped.
            val d = picked?.let(LocalDate::parse) ?: today
            "${d.year}-${d.monthValue}"
        })
    }
    // The two modes keep separate state, so the confirmed date comes from whichever mode is active
    // now, not from the other mode's selection.
    val selectedDate = if (large) datePickerState.selectedDateMillis
        ?.let { Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString() }
        else picked
    CleanSheet(
        "পরীক্ষার তারিখ", onDismiss, testTag = "exam-date-sheet",
        cta = {
            CleanCta("ঠিক আছে", { onPick(selectedDate ?: initial) }, testTag = "exam-date-ok", enabled = selectedDate != null)
            // Clearing is offered only when a date was set on open.
            if (initial != null) {
                // A null pick clears the stored exam date.
                CleanCta("তারিখ মুছে দাও", { onPick(null) }, quiet = true, testTag = "exam-date-clear")
            }
        },
    ) {
        CleanNote("তারিখ দিলে পরীক্ষার আগের ৩০ দিনে রিভিশন বাড়বে।")
        val dpColors = DatePickerDefaults.colors(
            containerColor = c.card,
            selectedDayContainerColor = c.emeraldLip,
            selectedDayContentColor = c.card,
            todayDateBorderColor = c.emeraldLip,
            todayContentColor = c.emeraldInk,
            dayContentColor = c.textMain,
            weekdayContentColor = c.textSub,
            navigationContentColor = c.textMain,
            headlineContentColor = c.textMain,
            selectedYearContainerColor = c.emeraldLip,
            selectedYearContentColor = c.card,
        )
        val headline: @Composable () -> Unit = {
            Text(
                ProfileChoices.dateText(selectedDate) ?: "তারিখ দেওয়া নেই",
                color = c.textMain,
                style = Bl.type.title,
                modifier = Modifier.testTag("exam-date-headline"),
            )
        }
        // Large input uses the M3 picker; otherwise the headline sits above the Bengali calendar.
        if (large) {
            DatePicker(state = datePickerState, title = null, headline = headline, showModeToggle = true, colors = dpColors, modifier = Modifier.fillMaxWidth().testTag("exam-date-picker"))
        } else {
            headline()
            val p = displayMonth.value.split('-')
            val shownMonth = YearMonth.of(p[0].toInt(), p[1].toInt())
            // The last year matches the top of the M3 yearRange, so both modes allow the same three
            // years ahead.
            BengaliCalendar(
                month = shownMonth,
                selected = picked?.let(LocalDate::parse),
                first = today,
                year = today.year + 3,
                onMonth = { m -> displayMonth.value = "${m.year}-${m.monthValue}" },
                onPick = { date -> picked = date.toString() },
                modifier = Modifier.testTag("exam-date-picker"),
            )
        }
    }
}

/*
 * Renders a 12-hour time stepper and a month-grid date calendar. Both hand their arithmetic,
 * labels and grid layout to BengaliPickerRules and only report new values through callbacks, so
 * the caller holds the state and must pass each reported value back in. The calendar limits paging
 * to the range from the month of first to December of year, and it disables days before first.
 * Test tags on the controls and on each day cell let UI tests reach them.
 */
package com.ixdevia.student.spike.reminder

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.ixdevia.student.spike.learn.text.bnDigits
import com.ixdevia.student.spike.ui.BlIconButton
import com.ixdevia.student.spike.ui.icons.BlIcons
import com.ixdevia.student.spike.ui.theme.Bl

import java.time.LocalDate
import java.time.YearMonth

// The bespoke 12-hour time stepper + Bengali month-grid calendar. The hour/minute
// rules live in BengaliPickerRules; these bodies are thin rendering.

/** 12-hour time stepper — hour ±1 and minute ±5. */
@Composable
fun BengaliTimeSteppers(time: Int, onChange: (Int) -> Unit, modifier: Modifier = Modifier) {
    // Each callback computes from the time captured in this composition, so if the caller does not
    // feed the result back, repeated taps keep reporting the same value.
    Column(
        modifier.fillMaxWidth().testTag("time-steppers"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The hour row asks BengaliPickerRules.step for an hour delta of ±1 with no minute change;
        // any wrapping comes from that rule.
        Stepper(
            label = "ঘণ্টা",
            value = BengaliPickerRules.hour12(time),
            tag = "time-hour",
            onMinus = { onChange(BengaliPickerRules.step(time, -1, 0)) },
            onPlus = { onChange(BengaliPickerRules.step(time, 1, 0)) },
        )
        // The minute row uses a minute delta of ±5 and leaves the hour untouched.
        Stepper(
            label = "মিনিট",
            value = BengaliPickerRules.minute2(time),
            tag = "time-minute",
            onMinus = { onChange(BengaliPickerRules.step(time, 0, -5)) },
            onPlus = { onChange(BengaliPickerRules.step(time, 0, 5)) },
        )
    }
}

/**
 * Shared row layout: the label takes the leftover width through weight, and the value keeps at
 * least 64dp so the plus button moves less as the value text changes.
 */
@Composable
private fun Stepper(label: String, value: String, tag: String, onMinus: () -> Unit, onPlus: () -> Unit) {
    val colors = Bl.colors
    Row(
        Modifier.fillMaxWidth()
            .background(colors.innerBox, RoundedCornerShape(16.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = Bl.type.label, color = colors.textSub, modifier = Modifier.weight(1f))
        // Button descriptions come from ReminderCopy using the row label, and tags extend the row
        // tag, e.g. "time-hour-minus" and "time-hour-plus".
        BlIconButton(BlIcons.minus, ReminderCopy.less(label), onMinus, Modifier.testTag("$tag-minus"))
        Text(
            value,
            style = Bl.type.display,
            color = colors.textMain,
            textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(min = 64.dp).testTag("$tag-value"),
        )
        BlIconButton(BlIcons.plus, ReminderCopy.more(label), onPlus, Modifier.testTag("$tag-plus"))
    }
}

/**
 * Bengali month-grid calendar over Gregorian dates. [first] is the earliest
 * selectable day; earlier dates render muted and are not clickable. Months page
 * from [first]'s month through December of [year].
 */
@Composable
fun BengaliCalendar(
    month: YearMonth,
    selected: LocalDate?,
    first: LocalDate,
    year: Int,
    onMonth: (YearMonth) -> Unit,
    onPick: (LocalDate) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Bl.colors
    // The paging bounds are whole months, so a first partway through a month still allows that
    // entire month to be shown.
    val firstMonth = YearMonth.from(first)
    val lastMonth = YearMonth.of(year, 12)
    Column(modifier.fillMaxWidth().testTag("exam-date-calendar"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Month header — title + prev/next.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                BengaliPickerRules.monthTitle(month),
                style = Bl.type.title,
                color = colors.textMain,
                modifier = Modifier.weight(1f).padding(start = 8.dp).semantics { heading() }
                    .testTag("exam-date-month"),
            )
            // Example: with first on a day in March and year the same year, prev appears from
            // April through December and next from March through November, so neither bound can be
            // passed.
            if (month > firstMonth) {
                BlIconButton(BlIcons.chevronLeft, "আগের মাস", { onMonth(month.minusMonths(1)) }, Modifier.testTag("exam-date-prev"))
            }
            if (month < lastMonth) {
                BlIconButton(BlIcons.chevronRight, "পরের মাস", { onMonth(month.plusMonths(1)) }, Modifier.testTag("exam-date-next"))
            }
        }
        // Weekday header.
        Row(Modifier.fillMaxWidth()) {
            BengaliPickerRules.WEEKDAYS.forEach { d ->
                Text(d, style = Bl.type.small, color = colors.textSub, textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
            }
        }
        // Day grid — null cell = blank.
        BengaliPickerRules.grid(month).chunked(7).forEach { week ->
            Row(Modifier.fillMaxWidth()) {
                // The grid from BengaliPickerRules is split into rows of seven, and a null entry
                // still gets an empty weighted Box so the later days stay under the right weekday.
                week.forEach { day ->
                    Box(Modifier.weight(1f).aspectRatio(1f).heightIn(min = 44.dp), contentAlignment = Alignment.Center) {
                        if (day != null) {
                            // day is a day-of-month number, turned into a full date within the
                            // displayed month.
                            val date = month.atDay(day)
                            val isSelected = date == selected
                            val isPast = date.isBefore(first)
                            // The ring marks first, the earliest selectable day, and it is drawn
                            // only when that day is not also the selection.
                            val isToday = date == first
                            // clip comes before background so the fill is circular. The semantics
                            // report the selected state and a date description from
                            // ProfileChoices.dateText, falling back to an empty string. Only dates
                            // on or after first get a click handler.
                            val cell = Modifier
                                .fillMaxWidth(0.86f)
                                .aspectRatio(1f)
                                .clip(CircleShape)
                                .background(if (isSelected) colors.emeraldLip else colors.card)
                                .then(if (isToday && !isSelected) Modifier.border(1.5.dp, colors.emeraldLip, CircleShape) else Modifier)
                                .semantics { this.selected = isSelected; contentDescription = ProfileChoices.dateText(date.toString()) ?: "" }
                                .then(if (!isPast) Modifier.clickable(role = Role.Button) { onPick(date) } else Modifier)
                                .testTag("exam-date-day-$day")
                            Box(cell, contentAlignment = Alignment.Center) {
                                Text(
                                    bnDigits(day.toString()),
                                    style = Bl.type.label,
                                    color = when {
                                        // Branch order gives the selected state priority, so a
                                        // selected date before first still shows selected colours
                                        // while remaining unclickable.
                                        isSelected -> colors.card
                                        isPast -> colors.textSub.copy(alpha = 0.45f)
                                        isToday -> colors.emeraldInk
                                        else -> colors.textMain
                                    },
                                    fontWeight = if (isSelected || isToday) FontWeight.Bold else FontWeight.Normal,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

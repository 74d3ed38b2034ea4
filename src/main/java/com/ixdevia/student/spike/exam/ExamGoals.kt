package com.ixdevia.student.spike.exam

import com.ixdevia.student.spike.learn.config.Goal
import com.ixdevia.student.spike.learn.config.ProductConfig
import com.ixdevia.student.spike.learn.engine.ExamFormat
import com.ixdevia.student.spike.learn.store.Profile

import com.ixdevia.student.spike.reminder.ReminderCopy
import java.time.LocalDate

import kotlin.ranges.IntRange

/**
 * Profile ↔ goal-config mapping. A goal is stored on the profile by its legacy
 * exam code.
 **/
object ExamGoals {

    /** Makes [g] the main goal and drops its code from the "also" goals. */
    fun withGoal(p: Profile, g: Goal): Profile =
        p.copy(
            goal = BookExam.legacyCode(g),
            alsoGoals = p.alsoGoals - BookExam.legacyCode(g),
            goalId = g.goalId,
        )

    /** Toggle an "also" goal by code. The main goal is never also-marked. */
    fun toggleAlso(p: Profile, code: String, main: Goal): Profile {
        // Toggling the main goal's own code does nothing, which keeps it out of alsoGoals, as
        // withGoal also does.
        if (code == BookExam.legacyCode(main)) return p
        return p.copy(
            alsoGoals = if (p.alsoGoals.contains(code)) p.alsoGoals - code else p.alsoGoals + code
        )
    }

    /** Years offered by the date picker: this year up to three years on. */
    fun pickerYears(today: LocalDate): IntRange = today.year..(today.year + 3)
    /**
     * Date the picker opens on. It is null when absent, unparseable or outside pickerYears; for
     * example, in 2025 a stored 2029 date gives null.
     */
    fun pickerInitial(iso: String?, today: LocalDate): LocalDate? {
        val d = try { iso?.let(LocalDate::parse) } catch (_: Throwable) { null } ?: return null
        return if (d.year in pickerYears(today)) d else null   // out-of-range stored → fresh
    }

    /** The row's subtitle: this goal's MCQ penalty. */
    fun subtitle(config: ProductConfig, g: Goal): String {
        val rule = config.rulesFor(g).format(ExamFormat.MCQ.code)
        return "MCQ-তে ${BookExam.penaltyText(BookExam.penalty(rule))}"
    }

    /** The picked date as day, month name and year. Null on null/garbled (never a
     *  crash); not range-clamped (that's the picker's job). */
    fun dateText(iso: String?): String? {
        val d = try { iso?.let(LocalDate::parse) } catch (_: Throwable) { null } ?: return null
        val day = ExamText.n(d.dayOfMonth)
        // monthValue runs from 1 to 12, so subtracting one indexes MONTHS from zero.
        val month = ReminderCopy.MONTHS[d.monthValue - 1]
        return "$day $month ${ExamText.n(d.year)}"
    }

    /** The header label: the main goal's label, then the short labels of the
     *  "also" goals, joined by " + ". */
    fun label(config: ProductConfig, p: Profile, main: Goal): String {
        // The main goal is left out even if its code is in alsoGoals. Order follows config.goals,
        // not alsoGoals.
        val others = config.goals
            .filter { it.goalId != main.goalId && p.alsoGoals.contains(BookExam.legacyCode(it)) }
            .map { it.shortLabel.ifEmpty { it.label } }
        return (listOf(main.label) + others).joinToString(" + ")
    }
}

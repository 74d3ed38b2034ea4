/*
 * Holds the fixed goal tracks with their Bengali labels, toggles secondary goals on a profile, and
 * formats ISO dates in Bengali.
 */
package com.ixdevia.student.spike.reminder

import com.ixdevia.student.spike.learn.store.Profile
import com.ixdevia.student.spike.learn.text.bnDigits
import java.time.LocalDate

object ProfileChoices {
    /**
     * The marker string stored in Profile.shownCoach while the goal is still a default.
     */
    const val GOAL_DEFAULTED = "goal-defaulted"

    val GOALS: List<Pair<String, String>> = listOf(
        "hsc" to "HSC বোর্ড", "buet" to "প্রকৌশল (BUET-ধাঁচ)",
        "medical" to "মেডিকেল", "du" to "বিশ্ববিদ্যালয় (ঢাবি-ধাঁচ)",
    )

    /**
     * A null goal is treated as "hsc", and an unknown code also falls back to the HSC label.
     */
    fun goalLabel(goal: String?): String = GOALS.firstOrNull { it.first == (goal ?: "hsc") }?.second ?: "HSC বোর্ড"

    fun toggleAlsoGoal(profile: Profile, track: String): Profile {
        // The effective goal and codes outside GOALS leave the profile unchanged, so the primary
        // goal never becomes a secondary one.
        if (track == profile.effectiveGoal || GOALS.none { it.first == track }) return profile
        val next = if (track in profile.alsoGoals) profile.alsoGoals - track else profile.alsoGoals + track
        return profile.copy(alsoGoals = next)
    }

    /**
     * Returns null for null or unparsable input; day 5 of month 3 gives the Bengali digits for 5,
     * MONTHS[2], then the year.
     */
    fun dateText(iso: String?): String? {
        if (iso == null) return null
        val date = runCatching { LocalDate.parse(iso) }.getOrNull() ?: return null
        return "${bnDigits(date.dayOfMonth.toString())} ${ReminderCopy.MONTHS[date.monthValue - 1]} ${bnDigits(date.year.toString())}"
    }

    /**
     * Puts the year first, followed by সালের and the month name, and drops the day.
     */
    fun monthText(iso: String?): String? {
        if (iso == null) return null
        val date = runCatching { LocalDate.parse(iso) }.getOrNull() ?: return null
        return "${bnDigits(date.year.toString())} সালের ${ReminderCopy.MONTHS[date.monthValue - 1]}"
    }
}

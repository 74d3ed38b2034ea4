/*
 * Turns the product config's goals into selectable options, works out which goal a profile holds,
 * and applies a new choice to a profile. Each option carries a tag that links the config goal to
 * the short goal codes stored in Profile's goal and alsoGoals fields. Choosing a goal clears the
 * GOAL_DEFAULTED marker, and chosenGoalId checks that marker.
 */
package com.ixdevia.student.spike.reminder

import com.ixdevia.student.spike.learn.config.Goal
import com.ixdevia.student.spike.learn.config.ProductConfig
import com.ixdevia.student.spike.learn.store.Profile
import com.ixdevia.student.spike.learn.store.ProfileMigration

object BookChoices {
    data class GoalOption(val goalId: String, val label: String, val shortLabel: String, val tag: String)

    fun goals(config: ProductConfig): List<GoalOption> =
        config.goals.map { goal ->
            // Tag is the first legacy code known to Profile, else the goal id itself.
            val tag = goal.legacyCodes.firstOrNull { it in Profile.GOALS } ?: goal.goalId
            GoalOption(goal.goalId, goal.label, goal.shortLabel, tag)
        }

    /**
     * A stored goalId that matches a config goal wins. Otherwise the goal is resolved from the
     * profile's legacy goal code.
     */
    fun goal(profile: Profile, config: ProductConfig): Goal =
        profile.goalId?.let { goalId -> config.goals.firstOrNull { it.goalId == goalId } }
            ?: config.goalForLegacy(profile.goal)

    fun goalLabel(profile: Profile, config: ProductConfig): String =
        goal(profile, config).label

    /**
     * Returns null for a missing profile, a profile with no goal code, or one still marked
     * GOAL_DEFAULTED, so a defaulted goal is not reported as chosen.
     */
    fun chosenGoalId(profile: Profile?, config: ProductConfig): String? =
        profile
            .takeIf { it?.goal != null && ProfileChoices.GOAL_DEFAULTED !in it.shownCoach }
            ?.let { goal(it, config).goalId }

    fun choose(profile: Profile, goalId: String, config: ProductConfig, now: Long): Profile {
        // An id that is not in the goal list is passed on to config.goal for lookup.
        val goal = config.goals.firstOrNull { it.goalId == goalId } ?: config.goal(goalId)
        val migrated = ProfileMigration.choose(profile, goal, now)
        // The primary tag is removed from alsoGoals so it is never also listed as a secondary
        // goal. Dropping the marker lets chosenGoalId report the goal from then on.
        val tag = migrated.goal ?: "hsc"
        return migrated.copy(
            goal = tag,
            alsoGoals = migrated.alsoGoals - tag,
            shownCoach = migrated.shownCoach - ProfileChoices.GOAL_DEFAULTED,
        )
    }

    /**
     * Puts the primary label first, then labels of secondary tags other than the effective goal,
     * joined with " + ".
     */
    fun goalsLabel(profile: Profile, config: ProductConfig): String {
        val others = goals(config)
            .filter { it.tag in profile.alsoGoals && it.tag != profile.effectiveGoal }
            .map { it.label }
        return (listOf(goalLabel(profile, config)) + others).joinToString(" + ")
    }
}

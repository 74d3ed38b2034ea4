package com.ixdevia.student.spike.learn.config

/**
 * The product config snapshot.
 *
 * Every accessor has a safe fallback, so a config lacking any single key degrades to the interim default rather than
 * crashing. Unknown goals always resolve to the `goal-hsc` default for the same reason.
 */
class ProductConfig(
    val configReleaseId: String,
    val version: String,
    val asOf: String,
    val channel: String,
    val interim: Boolean,
    val goals: List<Goal>,
    val rules: List<ExamRules>,
    val blueprints: List<Blueprint>,
    val calendars: List<ExamCalendar>,
    val scopes: List<SyllabusScope>,
    val copy: Map<String, String>,
    val helplines: ConfigHelplines,
    val channels: Map<String, List<String>>,
    val flags: Map<String, Boolean>,
    val wellbeing: ConfigWellbeing = ConfigWellbeing.EMPTY,
) {
    /** The goal [goalId], or the `goal-hsc` default. */
    fun goal(goalId: String?): Goal = goals.firstOrNull { it.goalId == goalId } ?: defaultGoal()

    /** Resolves a legacy code to its goal, or the default. */
    fun goalForLegacy(code: String?): Goal = goals.firstOrNull { code != null && code in it.legacyCodes } ?: defaultGoal()

    /**
     * The rules policy for [goal] - by its explicit reference, then by naming it, then the first defined set. A config
     * with no exam-rules set at all falls back to the interim default's rules; the interim config itself must define
     * at least one.
     */
    fun rulesFor(goal: Goal): ExamRules =
        rules(goal.defaultRulesId)
            ?: rules.firstOrNull { goal.goalId in it.goalIds }
            ?: rules.firstOrNull()
            ?: run {
                // Without this check the interim config would delegate to itself with no end;
                // failing loudly marks a broken bundled default instead.
                check(this !== ConfigDefaults.INTERIM) { "the interim config has no exam rules" }
                // The goal is looked up again in the interim config, so an id it lacks still
                // resolves, through its own default, to a goal it holds.
                ConfigDefaults.INTERIM.rulesFor(ConfigDefaults.INTERIM.goal(goal.goalId))
            }

    /** The rules set [rulesId], or null. */
    fun rules(rulesId: String): ExamRules? = rules.firstOrNull { it.rulesId == rulesId }

    /** The blueprint [id], or null. */
    fun blueprint(id: String): Blueprint? = blueprints.firstOrNull { it.blueprintId == id }

    /**
     * The [ExamRules] governing the blueprint [blueprintId] for the goal [goalId]: the rules set the blueprint names,
     * or, when it names none, the goal's rules. Null when the blueprint is unknown or names an unknown rules set.
     */
    fun blueprintRules(blueprintId: String, goalId: String?): ExamRules? {
        // An unknown blueprint gives null before any rules lookup.
        val blueprint = blueprint(blueprintId) ?: return null
        // A named rules set that resolves returns here; a named but unknown one falls through and
        // yields null rather than the goal's rules.
        blueprint.rulesId?.let { rules(it)?.let { rules -> return rules } }
        // A blueprint naming no rules set falls back to the goal's rules.
        return if (blueprint.rulesId == null) rulesFor(goal(goalId)) else null
    }

    /** The syllabus scope for [examId] at [examYear], or null. */
    fun scope(examId: String, examYear: Int): SyllabusScope? =
        scopes.firstOrNull { it.examId == examId && it.examYear == examYear }

    /** Display copy by [key], falling back to the bundled default, then to the key itself. */
    fun copy(key: String): String = copy[key] ?: ConfigDefaults.COPY[key] ?: key

    /** A feature flag, defaulting false (off) so a missing flag never force-enables a feature. */
    fun flag(name: String): Boolean = flags[name] ?: false

    /** The distribution channels enabled for [buildType], or empty if unknown. */
    fun channelsFor(buildType: String): List<String> = channels[buildType].orEmpty()

    /** The `goal-hsc` default goal, or the first goal, or the interim default's. Never null. */
    private fun defaultGoal(): Goal = goals.firstOrNull { it.goalId == DEFAULT_GOAL } ?: goals.firstOrNull()
        ?: run {
            // As in rulesFor, this keeps the interim config from recursing into itself when its
            // goal list is empty.
            check(this !== ConfigDefaults.INTERIM) { "the interim config has no goals" }
            ConfigDefaults.INTERIM.goal(DEFAULT_GOAL)
        }

    override fun toString(): String = "ProductConfig($configReleaseId, $channel, interim=$interim)"

    companion object {
        /**
         * Both goal and goalForLegacy fall back to this id when a lookup misses.
         */
        const val DEFAULT_GOAL = "goal-hsc"
    }
}

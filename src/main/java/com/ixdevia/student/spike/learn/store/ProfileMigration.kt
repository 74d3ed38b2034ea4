package com.ixdevia.student.spike.learn.store

import com.ixdevia.student.spike.learn.config.Goal
import com.ixdevia.student.spike.learn.config.ProductConfig

/**
 * Pure, idempotent steps that take older [Profile]s forward: a legacy track
 * code is resolved onto the config-agnostic [Profile.goalId], and a legacy
 * chapter key has its topic id resolved through a chapter map.
 */
object ProfileMigration {

    /**
     * Bridge from legacy chapter keys to topic ids. Unknown keys resolve to
     * null, which is indistinguishable from never having chosen.
     */
    val DEV_CHAPTER_MAP: Map<String, String> = emptyMap()

    /**
     * Migrates `p` against `config`. Total (never throws) and idempotent:
     * `migrate(migrate(x, c, m), c, m) == migrate(x, c, m)`.
     *
     * @param devChapterMap chapter-key -> topic id bridge.
     */
    fun migrate(
        p: Profile,
        config: ProductConfig,
        devChapterMap: Map<String, String>,
    ): Profile {
        val goals = config.goals
        // A stored goal id is kept while the config still names it; otherwise it is
        // resolved from the legacy track code, then from the goal holding "hsc",
        // and finally falls back to "goal-hsc".
        val goalId: String = p.goalId?.takeIf { id -> goals.any { it.goalId == id } }
            ?: p.goal?.let { code ->
                goals.firstOrNull { code in it.legacyCodes }?.goalId
            }
            ?: goals.firstOrNull { "hsc" in it.legacyCodes }?.goalId
            ?: "goal-hsc"
        // A stored topic id always wins. A legacy key is used only while no topic id is stored,
        // and its mapped value counts only if it is non-empty and at most 300 code points.
        val topicId: String? = when {
            p.classChapterTopicId != null -> p.classChapterTopicId
            p.classChapterKey != null -> devChapterMap[p.classChapterKey]?.takeIf { uuid ->
                uuid.isNotEmpty() && uuid.codePointCount(0, uuid.length) <= 300
            }
            else -> null
        }
        // Returns the same instance when nothing changed, so a second pass over a migrated profile
        // makes no copy.
        if (goalId == p.goalId && topicId == p.classChapterTopicId) return p
        // Only goalId and the topic id change. The legacy goal and chapter key stay, so a later
        // pass derives the same values.
        return p.copy(goalId = goalId, classChapterTopicId = topicId)
    }

    /**
     * Records an explicit goal choice.
     *
     * Mirrors the goal into the legacy track code so the choice is also readable
     * through [Profile.goal], then removes that code from [Profile.alsoGoals] so
     * the chosen goal is mirrored exactly once.
     */
    fun choose(p: Profile, goal: Goal, now: Long): Profile {
        // Keeps the current legacy code when none of the goal's codes is in Profile.GOALS.
        val legacyCode = goal.legacyCodes.firstOrNull { it in Profile.GOALS } ?: p.goal
        // With no legacy code at all, "hsc" is removed from alsoGoals instead.
        return p.copy(
            goal = legacyCode,
            alsoGoals = p.alsoGoals - (legacyCode ?: "hsc"),
            goalId = goal.goalId,
            updatedAt = p.updatedAt + ("goalId" to now),
        )
    }

    /**
     * Resets the profile to defaults for the same install, keeping the privacy
     * [Profile.consent] intact.
     */
    fun resetChoices(p: Profile): Profile =
        Profile.defaults(p.installId).copy(consent = p.consent)
}

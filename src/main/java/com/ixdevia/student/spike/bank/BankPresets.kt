/*
 * Turns a learner profile and product config into the bank's starting filters and starting
 * chapter, and tests whether a query result has nothing usable. goal picks one source of ids for a
 * GoalPreset and then drops the dimensions the caller cannot filter on. chapter resolves a
 * starting chapter inside one paper. fallsBack inspects only the QueryResult it is given, and the
 * functions share no state.
 */
package com.ixdevia.student.spike.bank

import com.ixdevia.student.spike.learn.config.ProductConfig
import com.ixdevia.student.spike.learn.course.Course
import com.ixdevia.student.spike.learn.qbank.QueryResult
import com.ixdevia.student.spike.learn.store.Profile

/** Preset logic for the bank. */
object BankPresets {
    /**
     * The goal's preset: the union of its targets as id filters, limited to the
     * [supported] dimensions; null when nothing is left.
     */
    fun goal(profile: Profile, config: ProductConfig, supported: Set<String>): GoalPreset? {
        // When goalId is null, the goal is found through goalForLegacy from the profile's older
        // goal field.
        val goal = config.goal(profile.goalId ?: config.goalForLegacy(profile.goal).goalId)
        // Only one source feeds the preset, in this order: exam targets, then the goal's exam ids,
        // then its family ids. For example, a profile with any exam target never gets family
        // filters.
        val raw = when {
            profile.examTargets.isNotEmpty() -> GoalPreset(
                label = goal.shortLabel,
                institution = profile.examTargets.mapNotNull { it.institutionId }.distinct(),
                exam = profile.examTargets.map { it.examId }.distinct(),
                unit = profile.examTargets.mapNotNull { it.unitId }.distinct(),
                family = emptyList(),
            )
            goal.examIds.isNotEmpty() -> GoalPreset(
                label = goal.shortLabel, institution = emptyList(),
                exam = goal.examIds.distinct(), unit = emptyList(), family = emptyList(),
            )
            else -> GoalPreset(
                label = goal.shortLabel, institution = emptyList(), exam = emptyList(),
                unit = emptyList(), family = goal.familyIds.distinct(),
            )
        }
        // A dimension missing from supported is emptied. If the result's isEmpty holds, null is
        // returned.
        return GoalPreset(
            label = raw.label,
            institution = raw.institution.takeIf { "institution" in supported }.orEmpty(),
            exam = raw.exam.takeIf { "exam" in supported }.orEmpty(),
            unit = raw.unit.takeIf { "unit" in supported }.orEmpty(),
            family = raw.family.takeIf { "family" in supported }.orEmpty(),
        ).takeUnless { it.isEmpty }
    }

    /** The class-selected chapter, or the paper's first chapter with content. */
    fun chapter(profile: Profile, course: Course, paperId: String): String? {
        // An unknown paperId gives null.
        val paper = course.papers.firstOrNull { it.paperId == paperId } ?: return null
        val classChapter = profile.classChapterTopicId
        // The class chapter is used only when it belongs to this paper. Otherwise the first
        // chapter with hasContent is used, or null when there is none.
        if (classChapter != null && paper.chapters.any { it.chapterId == classChapter }) {
            return classChapter
        }
        return paper.chapters.firstOrNull { it.hasContent }?.chapterId
    }

    fun fallsBack(r: QueryResult): Boolean =
        r.error != null || r.reason == REASON_EMPTY || r.reason == REASON_NOT_HELD || r.total == 0

    /**
     * These reason codes are matched in fallsBack.
     */
    const val REASON_EMPTY = "EMPTY"
    const val REASON_NOT_HELD = "NOT_HELD"
}

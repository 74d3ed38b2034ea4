/*
 * Bundles derived log state, profile, today's plan, any open exam and loaded course content into
 * one value; the last six fields have defaults, so only the first six must be given.
 */
package com.ixdevia.student.spike.learn.store

import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.config.ProductConfig
import com.ixdevia.student.spike.learn.course.ContentMode
import com.ixdevia.student.spike.learn.course.Course
import com.ixdevia.student.spike.learn.engine.Derived
import com.ixdevia.student.spike.learn.engine.ExamState
import com.ixdevia.student.spike.learn.engine.TodayPlan

/**
 * As a data class it gets copy(), for building an updated snapshot; legacyCleared is read from
 * derived each time and is not stored.
 */
data class LearningSnapshot(
    val derived: Derived,
    val profile: Profile,
    val today: TodayPlan,
    val activeExam: ExamState?,
    val now: Long,
    val error: String?,
    val logVersion: Int = 0,
    val course: Course = Course.EMPTY,
    val mode: ContentMode = ContentMode.NONE,
    val papers: List<LoadedPaper> = emptyList(),
    val config: ProductConfig? = null,
    val reportsQueued: Int = 0,
) {
    /** Read through from [derived]. */
    val legacyCleared: Boolean get() = derived.legacyCleared
}

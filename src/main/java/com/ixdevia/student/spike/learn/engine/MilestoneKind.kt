/*
 * Lists milestone kinds; CELEBRATED marks four for celebration, leaving CELL_REOPENED, REVIEW_DONE
 * and BOSS_PASSED uncelebrated.
 */
package com.ixdevia.student.spike.learn.engine

enum class MilestoneKind { TRAP_CAUGHT, CELL_CLOSED, CELL_RECLOSED, CELL_REOPENED, REVIEW_DONE, BOSS_PASSED, SEALED }

/** Milestone kinds that get celebrated. */
val CELEBRATED: Set<MilestoneKind> = setOf(
    MilestoneKind.TRAP_CAUGHT,
    MilestoneKind.CELL_CLOSED,
    MilestoneKind.CELL_RECLOSED,
    MilestoneKind.SEALED,
)

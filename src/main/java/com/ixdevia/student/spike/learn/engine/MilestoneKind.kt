package com.ixdevia.student.spike.learn.engine

enum class MilestoneKind { TRAP_CAUGHT, CELL_CLOSED, CELL_RECLOSED, CELL_REOPENED, REVIEW_DONE, BOSS_PASSED, SEALED }

package com.ixdevia.student.spike.learn.engine

/** Where a cell stands. */
enum class CellState {
    EMPTY,
    SCRATCH,
    CLOSED,
    /**
     * A separate value, so CellHit reports CLOSED to REOPENED as changed.
     */
    REOPENED,
}

package com.ixdevia.student.spike.learn.engine

/** Where a self-check card stands between the attempt and the reveal. */
enum class SelfCheckStage {
    /** The student is making their attempt. */
    Attempt,

    /** The answer has been revealed. */
    Revealed,
}

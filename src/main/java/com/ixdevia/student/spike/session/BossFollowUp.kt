package com.ixdevia.student.spike.session

/** How a boss sits in the flow: on its own, or as part of the plan. */
enum class BossFollowUp {
    Standalone,
    InPlan,
}

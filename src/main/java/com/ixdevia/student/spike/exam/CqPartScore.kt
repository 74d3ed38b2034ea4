package com.ixdevia.student.spike.exam

/** One rubric part as recorded — what was marked + the part's max. */
data class CqPartScore(val marks: Int, val max: Int) {
    /**
     * Marks at or above the max count as FULL, so over-marking still reads full.
     */
    val verdict get() = when {
        marks >= max -> CqVerdict.FULL
        marks > 0 -> CqVerdict.PARTIAL
        else -> CqVerdict.NONE
    }
}

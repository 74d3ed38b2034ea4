/*
 * Learning phases, each keyed by its lowercase name as code.
 */
package com.ixdevia.student.spike.learn.engine

enum class Phase {
    CHECK, RETRY, SCOUT, FILL, PAIRED, STEP, MIXED,
    REINSERT, PRACTICE, INTERLEAVE, ILLUSTRATION, REVIEW, RECHECK,
    REPAIR, RELEARN, FIX, EXAM, BOSS;

    val code get() = name.lowercase()
    /**
     * Yields null for a null or unmatched code.
     */
    companion object { fun of(code: String?) = entries.firstOrNull { it.code == code } }
}

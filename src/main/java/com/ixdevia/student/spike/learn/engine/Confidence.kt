/*
 * Two confidence levels, each keyed by its lowercase name as a code.
 */
package com.ixdevia.student.spike.learn.engine

enum class Confidence {
    SURE,
    GUESS;

    val code: String get() = name.lowercase()

    companion object {
        // Matching is exact, so null, "SURE" or an unknown code returns null.
        fun of(code: String?): Confidence? = entries.firstOrNull { it.code == code }
    }
}

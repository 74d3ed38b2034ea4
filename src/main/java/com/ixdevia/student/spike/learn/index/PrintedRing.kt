package com.ixdevia.student.spike.learn.index

/** Printed ring with its code and fixed order. */
enum class PrintedRing(val code: String, val order: Int) {
    MCQ("mcq", 0), KA_KHA("ka-kha", 1), GA("ga", 2), GHA("gha", 3);
    /**
     * Exact, case-sensitive code match; an unknown code returns null.
     */
    companion object { fun of(code: String): PrintedRing? = entries.find { it.code == code } }
}

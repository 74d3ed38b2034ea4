package com.ixdevia.student.spike.learn.engine

/**
 * Which kind of sitting runs. [code] is its string form.
 */
enum class ExamFormat(val code: String) {
    /**
     * of() matches these codes exactly, case-sensitively; a duplicate code resolves to the first.
     */
    MCQ("mcq"), WRITTEN("written"), CQ("cq");

    companion object {
        /** Null for unknown codes. */
        fun of(code: String?): ExamFormat? = entries.firstOrNull { it.code == code }
    }
}

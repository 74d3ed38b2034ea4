package com.ixdevia.student.spike.learn.engine

/** Student self-assessment on a self-check card. */
enum class SelfMark(
    /** Stable code (`full`/`partial`/`none`) for this mark. */
    val code: String,
) {
    FULL("full"),
    PARTIAL("partial"),
    NONE("none");

    /**
     * Codes match exactly, so null, blanks and case variants such as "Full" give null.
     */
    companion object {
        /** The mark whose [code] is [code], or null when unrecognised. */
        fun of(code: String?): SelfMark? = entries.firstOrNull { it.code == code }
    }
}

package com.ixdevia.student.spike.resources

/**
 * Progress state of a resource, with the value it is stored under ([wire]).
 * Unknown or missing stored values read back as [NEW].
 */
enum class ResState(val wire: String) {
    NEW("new"),
    PARTIAL("partial"),
    DONE("done"),
    OPENED("opened"),
    ;

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Done" or null falls back to NEW.
         */
        fun of(w: String?): ResState = entries.firstOrNull { it.wire == w } ?: NEW
    }
}

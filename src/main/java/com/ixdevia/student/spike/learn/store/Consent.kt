package com.ixdevia.student.spike.learn.store

/** Never defaulted: null until recorded. */
data class Consent(
    val researchExport: String?,
    val version: String?,
    val at: Long?,
) {
    companion object {
        /**
         * Nothing recorded yet: every field is null rather than defaulted.
         */
        val NONE = Consent(null, null, null)
    }
}

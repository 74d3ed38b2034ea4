package com.ixdevia.student.spike.ui.board

/** Printed question rings, outermost first. */
enum class BoardRing(val letter: String, val label: String, val code: String, val copyKey: String) {
    /**
     * Declaration order is the band index, so reordering entries moves rings to other radii.
     */
    Mcq("MCQ", "MCQ", "mcq", "ring.mcq"),
    KaKha("ক–খ", "ক–খ ও সংক্ষিপ্ত", "ka-kha", "ring.ka-kha"),
    GaWritten("গ", "গ ও লিখিত সমস্যা", "ga", "ring.ga"),
    GhaPart("ঘ", "ঘ", "gha", "ring.gha");

    companion object {
        /** Printed rings, outward → inward, matching [BoardGeometry]
         *  bands. */
        val PRINTED: List<BoardRing> get() = entries
        /**
         * Returns null for an unknown code.
         */
        fun printedOf(code: String): BoardRing? = entries.find { it.code == code }
    }

    /** Index of the ring's radius band in [BoardGeometry]; 0 is outermost. */
    val band: Int get() = ordinal
}

/*
 * Marks setting with wire strings.
 */
package com.ixdevia.student.spike.resources

enum class ResMarks(val wire: String) {
    ALL("all"), START("start"), OFF("off");

    companion object {
        /**
         * Unknown or null values fall back to ALL.
         */
        fun of(wire: String?): ResMarks = entries.firstOrNull { it.wire == wire } ?: ALL
    }
}

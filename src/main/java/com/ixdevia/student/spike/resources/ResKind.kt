/*
 * Resource kinds with their wire strings.
 */
package com.ixdevia.student.spike.resources

enum class ResKind(val wire: String) {
    VIDEO("video"),
    ANIMATION("animation"),
    SIMULATION("simulation"),
    DIAGRAM("diagram"),
    NOTE("note"),
    LINK("link");

    companion object {
        /**
         * Case-sensitive lookup; null or unknown wire values return null.
         */
        fun of(wire: String?): ResKind? = entries.firstOrNull { it.wire == wire }
    }
}

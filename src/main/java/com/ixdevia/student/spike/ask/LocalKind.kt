package com.ixdevia.student.spike.ask

/** The kind of a turn handled on the device, with its wire name. */
enum class LocalKind(val wire: String) {
    Attempt("attempt"),
    Check("check"),
    Prompt("prompt"),

    ;

    companion object {
        /**
         * Matches the wire name exactly and case-sensitively; an unknown name gives null instead
         * of throwing.
         */
        fun of(s: String): LocalKind? = entries.firstOrNull { it.wire == s }
    }
}

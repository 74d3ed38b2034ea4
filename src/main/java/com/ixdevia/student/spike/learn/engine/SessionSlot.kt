package com.ixdevia.student.spike.learn.engine

/**
 * The persistence key of one of the two concurrent session slots: the code is the
 * lower-case enum name (`"main"` / `"drawer"`).
 */
enum class SessionSlot {
    Main, Drawer;

    val code: String get() = name.lowercase()

    companion object {
        // A null or unknown code gives null. Matching is case-sensitive, so "Main" finds nothing.
        fun of(code: String?): SessionSlot? = entries.find { it.code == code }
    }
}

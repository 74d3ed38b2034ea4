/*
 * Lists the main tabs and turns a saved name back into one, reading the legacy "Today" name as
 * Book.
 */
package com.ixdevia.student.spike.app

enum class MainTab {
    Book,
    Map,
    Exam,
    ;

    companion object {
        fun named(name: String): MainTab? = when (name) {
            LEGACY_TODAY -> Book
            else -> MainTab.entries.firstOrNull { it.name == name }
        }

        private const val LEGACY_TODAY = "Today"
    }
}

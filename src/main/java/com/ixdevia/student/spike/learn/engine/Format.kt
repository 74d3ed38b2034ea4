/*
 * Format codes are lowercased names; of() returns null for unknown codes.
 */
package com.ixdevia.student.spike.learn.engine

enum class Format {
    CHOICE, MCQ, NUMERIC, STEP;

    val code: String get() = name.lowercase()

    companion object {
        fun of(code: String): Format? = entries.find { it.code == code }
    }
}

package com.ixdevia.student.spike.ask

/**
 * The ask level and an optional label for the book's AI.
 *
 * @property level the ask level.
 * @property label an optional label.
 */
data class BookAi(
    val level: AskLevel,
    val label: String?,
)

package com.ixdevia.student.spike.book

/**
 * Where the student is on the library shelf.
 */
sealed interface ShelfLevel {
    /** The subject shelf. */
    data class Subject(val subjectId: String) : ShelfLevel

    /** A subject's paper shelf. */
    data class Paper(val subjectId: String, val paperId: String) : ShelfLevel

    /** A paper's book shelf. */
    data class Book(val subjectId: String, val paperId: String, val bookId: String) : ShelfLevel

    /** One chapter inside a book. */
    data class Chapter(
        val subjectId: String,
        val paperId: String,
        val bookId: String,
        val chapterId: String,
    ) : ShelfLevel
}

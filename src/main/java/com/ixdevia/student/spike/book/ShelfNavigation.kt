package com.ixdevia.student.spike.book

/**
 * Where the shelf opens. A subject holding exactly one book across all its
 * papers opens straight on that book; any other subject opens on its subject
 * shelf.
 */
object ShelfNavigation {
    fun subjectLevel(subject: ShelfSubject): ShelfLevel {
        // singleOrNull gives null for zero books and for two or more, so both open the subject
        // shelf.
        val book = subject.papers.flatMap { paper -> paper.books.map { paper to it } }.singleOrNull()
        return if (book == null) {
            ShelfLevel.Subject(subject.subjectId)
        } else {
            ShelfLevel.Book(subject.subjectId, book.first.paperId, book.second.bookId)
        }
    }
}

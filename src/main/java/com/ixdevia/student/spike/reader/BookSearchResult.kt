package com.ixdevia.student.spike.reader

/** Search results grouped as this book, then other books, then questions. */
data class BookSearchResult(
    val thisBook: List<BookSearchHit>,
    val otherBooks: List<BookSearchHit>,
    val questions: List<BookSearchHit>,
) {
    /**
     * Counts hits across all three groups; zero when every group is empty.
     */
    val total: Int get() = thisBook.size + otherBooks.size + questions.size
}

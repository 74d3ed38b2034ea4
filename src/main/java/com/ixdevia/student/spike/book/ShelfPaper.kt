package com.ixdevia.student.spike.book

/**
 * The shelf's view of a paper: its books and chapters, plus what the phone
 * holds for the paper.
 */
data class ShelfPaper(
    val paperId: String,
    val subjectId: String,
    val name: String,
    val subjectName: String,
    val books: List<ShelfBook>,
    val chapters: List<ShelfChapter>,
    val status: PaperStatus,
    val failure: PaperFailure?,
    val installedRelease: String?,
    val targetRelease: String?,
    val allBytes: Long = 0,
    val installedBytes: Long = 0,
) {
    /** The paper is on the phone once some release is installed. */
    val onPhone: Boolean get() = installedRelease != null

    /**
     * If several books are mine, the first in list order wins; none gives null.
     */
    val myBook: ShelfBook? get() = books.firstOrNull { it.mine }

    val booksOnPhone: Int get() = books.count { it.onPhone }

    /**
     * Unknown ids give null; duplicate ids return the first match.
     */
    fun book(bookId: String): ShelfBook? = books.firstOrNull { it.bookId == bookId }
}

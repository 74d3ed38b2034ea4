package com.ixdevia.student.spike.book

/**
 * The bottom sheets a shelf / page can open. A sheet is identified by its paper plus, for the
 * remove confirm sheets, the book it is about.
 */
internal object Sheets {
    /**
     * Each kind is the first key segment. of(REMOVE_BOOK, "p1", "b2") gives "remove-book|p1|b2",
     * and of(DOWNLOAD, "p1") gives "download|p1".
     */
    const val MY_BOOK = "mybook"
    const val DOWNLOAD = "download"
    const val REMOVE_BOOK = "remove-book"
    const val REMOVE_PAPER = "remove-paper"

    /** The key for a sheet (`"<kind>|<paperId>|<bookId>"`, without a missing book id). */
    fun of(kind: String, paperId: String, bookId: String? = null): String =
        listOfNotNull(kind, paperId, bookId).joinToString("|")
}

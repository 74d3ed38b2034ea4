package com.ixdevia.student.spike.book

import com.ixdevia.student.spike.delivery.CoverRef
import com.ixdevia.student.spike.learn.bookdata.ChapterKey

/** One book on the shelf. */
data class ShelfBook(
    val bookId: String,
    val title: String,
    val authorIds: List<String>,
    val authors: List<String>,
    val editions: List<EditionOption>,
    val mine: Boolean,
    val downloadEditionId: String?,
    val installed: List<ChapterKey>,
    val removed: Boolean,
    val listed: Boolean,
    val bytesToGet: Long,
    /** Where the book's cover image lives; null when the book has no cover. */
    val cover: CoverRef? = null,
) {
    /** At least one chapter of this book is installed on the phone. */
    val onPhone: Boolean get() = installed.isNotEmpty()

    /** More than one edition: surface the choice. */
    val chooser: Boolean get() = editions.size > 1

    /** The writer line: the authors joined with ", ", or the title when
     *  that comes out blank. */
    val writer: String get() = authors.joinToString(", ").ifBlank { title }
}

package com.ixdevia.student.spike.book

import com.ixdevia.student.spike.learn.bookdata.MyBook
import com.ixdevia.student.spike.learn.store.Profile

/**
 * Pure shelf rules.
 */
object ShelfRules {
    /**
     * The "my books" rule: a book lives on the shelf once per paper;
     * re-importing the same paperId replaces the earlier entry and never
     * duplicates it, while a new paperId appends. Besides the book list, the
     * existing `{field: version}` map gets `myBooks` stamped with [now].
     */
    fun withMyBook(p: Profile, mine: MyBook, now: Long): Profile = p.copy(
        myBooks = p.myBooks.filterNot { it.paperId == mine.paperId } + mine,
        updatedAt = p.updatedAt + ("myBooks" to now),
    )

    /**
     * Shelf title for a paper whose download failed; when an earlier version
     * exists, the title says that it is still in use.
     */
    fun failureTitle(f: PaperFailure): String =
        if (f.hadPrevious) "\u09a8\u09be\u09ae\u09be\u09a8\u09cb \u09af\u09be\u09df\u09a8\u09bf \u00b7 \u0986\u0997\u09c7\u09b0 \u09b8\u0982\u09b8\u09cd\u0995\u09b0\u09a3 \u099a\u09be\u09b2\u09c1 \u0986\u099b\u09c7" else "\u09a8\u09be\u09ae\u09be\u09a8\u09cb \u09af\u09be\u09df\u09a8\u09bf"

    /** See [failureTitle] — the reason line under the title. */
    fun failureBody(f: PaperFailure): String = ShelfCopy.failureBody(f.failure)
}

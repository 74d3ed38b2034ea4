package com.ixdevia.student.spike.ask

import com.ixdevia.student.spike.learn.book.BookEngine
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.MyBook

/** The book line holding the answer to [item]; null when there is none or the lookup
 *  fails, never a crash. */
internal fun answerLine(engine: BookEngine, item: String, myBooks: List<MyBook>): LineRef? = try {
    engine.askAnswerLine(item, myBooks)
} catch (_: Throwable) { null }

package com.ixdevia.student.spike.ask

import com.ixdevia.student.spike.learn.book.BookEngine
import com.ixdevia.student.spike.learn.bookdata.MyBook

/** The label an uncovered question shows instead of the answer before it is tapped:
 *  "আমার উত্তর মিলিয়ে দেখো" when the question has practice, "বইয়ে উত্তর দেখো" when the
 *  book has an answer line for it, otherwise null (also when the lookup fails). */
internal fun answerHint(engine: BookEngine, item: String, myBooks: List<MyBook>): String? = try {
    // Practice is checked first, so a question with both practice and an answer line gets the
    // practice label.
    if (engine.askMcq(item, myBooks) != null) "আমার উত্তর মিলিয়ে দেখো"
    else if (engine.askAnswerLine(item, myBooks) != null) "বইয়ে উত্তর দেখো" else null
} catch (_: Throwable) { null }

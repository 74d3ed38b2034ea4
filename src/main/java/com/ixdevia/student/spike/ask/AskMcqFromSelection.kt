package com.ixdevia.student.spike.ask

import com.ixdevia.student.spike.learn.book.AskMcq
import com.ixdevia.student.spike.learn.book.BookEngine
import com.ixdevia.student.spike.learn.bookdata.LineRef
import com.ixdevia.student.spike.learn.bookdata.LoadedPaper
import com.ixdevia.student.spike.learn.bookdata.MyBook

/** Practice (MCQ) for the first selected line that maps to a question (or, with no
 *  selection, the first such "about" line); null when there is none, it has no
 *  practice, or the lookup fails. */
internal fun askMcqFromSelection(
    papers: List<LoadedPaper>,
    selection: List<LineRef>,
    about: List<LineRef>,
    engine: BookEngine,
    myBooks: List<MyBook>,
): AskMcq? = try {
    val map = BookAskLogic.questionLines(papers)
    // A non-empty selection replaces the about lines entirely; if no selected line maps, the
    // result is null rather than falling back.
    val item = (if (selection.isNotEmpty()) selection else about)
        .firstNotNullOfOrNull { map[it.value] }
    item?.let { engine.askMcq(it, myBooks) }
} catch (_: Throwable) { null }

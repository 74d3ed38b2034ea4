package com.ixdevia.student.spike.ui.card

/**
 * One tap on a printed card, as [PrintedTaps] resolves it: the kind of affordance plus the
 * values the current card printed for it.
 */
sealed interface PrintedTap {
    /** A chip offering the source of [itemId] in the book [bookId]. */
    data class Chip(val itemId: String, val bookId: String) : PrintedTap

    /** An answer option, by its printed [label]. */
    data class Option(val label: String) : PrintedTap

    /** Reveal the answer of [freshKey]: all of it when [parts] is null, else those parts. */
    data class Reveal(val freshKey: String, val parts: List<String>?) : PrintedTap

    /** A printed line, by its line ref (`name#id`). */
    data class Line(val ref: String) : PrintedTap

    /** A topic-panel section header, by its subtopic. */
    data class Section(val subtopicId: String) : PrintedTap

    /** The report (flag) button of [freshKey]. */
    data class Report(val freshKey: String) : PrintedTap

    /** "Open source" of [freshKey]. */
    data class Source(val freshKey: String) : PrintedTap

    /** The card-level open action of [freshKey] in a list. */
    data class Open(val freshKey: String) : PrintedTap

    /** The list's "Load more". */
    data object More : PrintedTap

    /** The Next button of a hidden solution. */
    data object SolutionNext : PrintedTap
}

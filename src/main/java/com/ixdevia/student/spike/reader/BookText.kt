package com.ixdevia.student.spike.reader

import com.ixdevia.student.spike.learn.bookdata.Line
import com.ixdevia.student.spike.learn.bookdata.Run
import com.ixdevia.student.spike.learn.text.bnCanon
import com.ixdevia.student.spike.ui.card.MathText

// The book's own words as one plain string.
object BookText {
    /**
     * Java's \s leaves out the no-break space, so it is listed too and collapses like any other
     * gap.
     */
    private val WHITESPACE = Regex("[\\s\\u00A0]+")

    // Math runs read as their display text, or the raw LaTeX if that fails.
    fun plain(lines: List<Line>): String = bnCanon(
        lines.joinToString(" ") { line ->
            line.runs.joinToString("") {
                when (it) {
                    is Run.Text -> it.text
                    is Run.Math -> runCatching { MathText.display(it.latex).text }
                        .getOrDefault(it.latex)
                    // A break becomes a space so the words on either side stay apart.
                    Run.Break -> " "
                }
            }
        }.replace(WHITESPACE, " ").trim())

    // Cap the text to `max` chars, cut back to the last whole word when that
    // keeps more than half of it.
    fun clip(text: String, max: Int): String {
        // A clipped result can be max + 1 chars long, because of the added ellipsis.
        if (text.length <= max) return text
        val head = text.take(max)
        val at = head.lastIndexOf(' ')
        // With "ab cdefgh ij" and max 10, head is "ab cdefgh " and its last space is at 9 > 5, so
        // the result is "ab cdefgh…".
        return (if (at > max / 2) head.substring(0, at) else head).trimEnd() + "…"
    }
}

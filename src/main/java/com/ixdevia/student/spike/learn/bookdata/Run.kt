package com.ixdevia.student.spike.learn.bookdata

/** A semantic text run. A `math` run carries LaTeX + a display flag. */
sealed interface Run {
    data class Text(val text: String, val bold: Boolean, val italic: Boolean, val underline: Boolean) : Run
    data class Math(val latex: String, val display: Boolean) : Run
    /**
     * Carries no data, so one shared instance serves every break.
     */
    data object Break : Run
}

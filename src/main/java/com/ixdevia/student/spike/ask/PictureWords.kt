package com.ixdevia.student.spike.ask

/**
 * Recognise a question that's really about a picture in the book.
 */
object PictureWords {

    /**
     * Words are matched as substrings of lowercased text, so "draw" also matches "drawn".
     */
    val WORDS = listOf(
        "ছবি", "এঁকে", "আঁক", "চিত্র", "লেখচিত্র", "গ্রাফ",
        "draw", "picture", "diagram", "sketch",
    )

    /**
     * True when the question, with numbered figure references removed,
     * still contains one of [WORDS].
     */
    fun asks(question: String): Boolean {
        // Numbered figure references are replaced with a space, so neighbouring words stay apart
        // and "চিত্র ৩" alone doesn't count.
        val q = question.lowercase().replace(FIGURE_REF, " ")
        return WORDS.any { q.contains(it) }
    }

    /**
     * A numbered reference to one of the book's figures (such as "চিত্র ৩"
     * or "৩ নং চিত্র"); [asks] removes it before looking for picture words.
     */
    val FIGURE_REF = Regex(
        "(?:লেখ)?চিত্র(?:ে|টি|টা)?[\\s\\-–:]*[0-9০-৯]" +
            "|[0-9০-৯]\\s*(?:নং|নম্বর)?\\s*(?:লেখ)?চিত্র",
    )
}

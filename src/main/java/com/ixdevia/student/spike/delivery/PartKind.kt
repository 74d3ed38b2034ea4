package com.ixdevia.student.spike.delivery

/** The product's part kinds, each with its string code. */
enum class PartKind(val code: String) {
    PAPER_CORE("paper-core"),
    PAPER_LINES("paper-lines"),
    BOOK_CHAPTER("book-chapter"),
    CONCEPT_LINES("concept-lines"),
    MAPS("maps"),
    LEARN_INDEX("learn-index"),
    STUDENT_OVERLAY("student-overlay"),
    CONFIG("config");

    companion object {
        /**
         * Returns null for an unknown code; codes must stay distinct, as the first match wins.
         */
        fun of(code: String): PartKind? = entries.firstOrNull { it.code == code }

        /** The part kinds that belong to a release. */
        val RELEASE_PARTS: Set<PartKind> = setOf(
            PAPER_CORE, PAPER_LINES, BOOK_CHAPTER, CONCEPT_LINES, MAPS,
        )
    }
}

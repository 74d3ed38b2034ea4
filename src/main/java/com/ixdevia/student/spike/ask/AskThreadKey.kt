package com.ixdevia.student.spike.ask

/**
 * Identity for a saved Ask thread. Three shapes: lines, an explicit question, or a topic.
 */
sealed interface AskThreadKey {
    val id: String

    val bookId: String?

    /** One or more line refs -> one thread per distinct, sorted set of refs. */
    data class Line(val refs: List<String>, override val bookId: String? = null) : AskThreadKey {
        // Refs are deduplicated and sorted, so [b, a, a] and [a, b] both give "line:a,b"; bookId
        // plays no part in the id.
        override val id: String get() = LINE + refs.distinct().sorted().joinToString(",")

        /** The refs in their original order, comma-joined. */
        val anchor: String get() = refs.joinToString(",")
    }

    /** An explicit question -> one thread per exact question text. */
    data class Question(val freshKey: String) : AskThreadKey {
        override val id: String get() = QUESTION + freshKey

        override val bookId: String? get() = null
    }

    /** Fallback keyed by topic id and book. */
    data class Topic(val topicId: String?, override val bookId: String? = null) : AskThreadKey {
        /**
         * A null topic or book gives the same id as an empty one, because both become empty text.
         */
        override val id: String get() = TOPIC + (topicId ?: "") + "@" + (bookId ?: "")
    }

    companion object {
        const val LINE = "line:"
        const val QUESTION = "q:"
        const val TOPIC = "topic:"

        fun of(anchor: String?, topicId: String?, question: String?, bookId: String?): AskThreadKey {
            // Non-empty comma-separated refs in the anchor make a line key; otherwise an
            // explicit question, then the topic.
            val refs = anchor?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
            return when {
                refs.isNotEmpty() -> Line(refs, bookId)
                // The question text is kept untrimmed, so versions that differ only in spacing
                // become separate threads.
                !question.isNullOrBlank() -> Question(question)
                else -> Topic(topicId, bookId)
            }
        }
    }
}

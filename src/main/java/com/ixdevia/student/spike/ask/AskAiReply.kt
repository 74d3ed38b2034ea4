package com.ixdevia.student.spike.ask

/**
 * The outcome of an Ask AI turn. Every case other than [Answered] is a
 * distinct reason why no grounded answer is shown.
 */
sealed interface AskAiReply {

    /**
     * Nothing was asked: no source passage and no typed question.
     */
    data object SelectFirst : AskAiReply

    /**
     * The tutor grounded an answer in the excerpt. [citations] is the
     * model's own page list.
     */
    data class Answered(
        val answer: String,
        val citations: List<String>,
        /** Where the answer derived from; "book" unless stated otherwise. */
        val origin: String = "book",
        /** SIG marker for the answer, if any. */
        val sig: String? = null,
        /** MEMO: a short note for the reader, if any. */
        val memo: String? = null,
        /** CHIP: follow-up questions offered after the answer. */
        val chips: List<String> = emptyList(),
        /** The answer is a brief one. */
        val brief: Boolean = false,
        /** The answer is given as an analogy. */
        val analogy: Boolean = false,
        /** GUARD marker, or null when no boundary applies. */
        val guard: String? = null,
        /** CHECK: a comprehension question to close the turn. */
        val check: AskCheck? = null,
        /** VERDICT on the student's reasoning, if any. */
        val verdict: String? = null,
        /** How many history turns the tutor is holding; `0` when unknown. */
        val historyKept: Int = 0,
        /** GUARD id naming the boundary, if any. */
        val guardId: String? = null,
        /** Structured drawing attached to the answer; null on plain answers. */
        val drawing: AskDrawing? = null,
        /** Outcome of the drawing request, if any. */
        val drawOutcome: String? = null,
        /** Coded markup for the visual, if any. */
        val drawCode: String? = null,
    ) : AskAiReply

    /** Nothing could be traced to the excerpt. */
    data object NotInBook : AskAiReply

    /** The tutor refused to answer. */
    data object Declined : AskAiReply

    /**
     * The tutor held a wellbeing concern. [care] grades it; anything other
     * than "mild" counts as [urgent]. [text] is the tutor's own line, if any.
     */
    data class Wellbeing(
        val care: String = "urgent",
        val text: String? = null,
    ) : AskAiReply {
        /**
         * The match is exact and case-sensitive, so "Mild", a padded " mild" or any grade not
         * listed is treated as urgent, and so is a Wellbeing built with the default care. Only the
         * literal "mild" is downgraded. The value is recomputed from care on every read and is
         * declared outside the constructor, so it plays no part in equals, hashCode or copy.
         */
        val urgent: Boolean get() = care != "mild"
    }

    /** The reply was withheld wholesale; the model's words never render. */
    data object Withheld : AskAiReply

    /** The book is switched off for asking. */
    data object BookOff : AskAiReply
}
